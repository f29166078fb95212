package com.evretec.alert.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps what the last connectivity broadcast said. Until the first one arrives the network is
 * assumed to be available, so a download is tried and fails on its own if there is none. Android 7
 * and later deliver that broadcast to no receiver declared in a manifest, so there it stays so.
 */
@SuppressWarnings("deprecation")
public class NetworkChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        available = info != null && info.isConnected();
    }
}
