package com.evretec.alert.sounds;

/**
 * Hands on the styleable arrays that aapt makes in R.
 */
final class Attrs {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
