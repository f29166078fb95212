/*
 * Checks smaller views and app pieces: the SlidingPanel fade and its saved visibility,
 * DetachingRecyclerView dropping its adapter on detach, the app's Glide decode format, and
 * SoundboardIntentReceiver ignoring a broadcast. Each test builds its own views on a freshly
 * set-up activity and advances the main looper so animations and layout run.
 */
package com.evretec.alert.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelFadesOutAndKeepsItsVisibility() {
        // Setting R.attr.duration to 120 makes the hide animation last 120 ms; without the
        // attribute the panel uses 300, as the next test shows.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "120").build());
        // An id is needed for saveHierarchyState to store the panel's state, here under key 1,
        // which is read back below.
        panel.setId(1);
        activity.setContentView(panel);
        panel.hide();
        assertEquals(120, panel.getAnimation().getDuration());
        // Idling 500 ms runs well past the 120 ms fade, after which the panel is GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        panel.saveHierarchyState(state);
        panel.show();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Restoring the state saved while hidden sets the panel back to GONE, even though show()
        // was called just before.
        panel.restoreHierarchyState(state);
        assertEquals(View.GONE, panel.getVisibility());

        // Writing the saved state to a parcel and reading it back through CREATOR checks that the
        // visibility field survives parceling.
        Parcel parcel = Parcel.obtain();
        state.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel).visibility);

        // show() before the fade has ended stops it: the panel stays shown.
        panel.show();
        panel.hide();
        panel.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void slidingPanelTakes300WithoutTheAttribute() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        panel.hide();
        assertEquals(300, panel.getAnimation().getDuration());
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("sound " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        activity.setContentView(root);
        // Idling lets layout run while the list is attached, so the removal below is a real
        // detach.
        shadowOf(Looper.getMainLooper()).idle();
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheAppsConfiguration() {
        Glide glide = Glide.get(app);
        // Reads Glide's private decodeFormat field by reflection; PREFER_ARGB_8888 is expected
        // from the app's Glide configuration.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void soundboardReceiverDropsBroadcasts() {
        Intent intent = new Intent(app, SoundboardIntentReceiver.class);
        // Exactly one declared receiver matches, so the broadcast below does reach it.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Receiving the broadcast starts neither a service nor an activity.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
