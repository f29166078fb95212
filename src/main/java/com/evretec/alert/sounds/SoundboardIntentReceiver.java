package com.evretec.alert.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the soundboard; received broadcasts are ignored.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {
    /**
     * Does nothing, so every broadcast delivered here is dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
