package com.evretec.alert.sounds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links for the MarketXXX classes.
 */
final class MarketLinkHelper {

    /**
     * A device made by Amazon uses the Amazon store.
     */
    static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A setting of the build: the system property com.evretec.alert.sounds.CUSTOM_MARKET_LINK, the
     * custom store's link with %s for the sublink, sends store links there when it is not empty.
     */
    static boolean usesCustomMarket() {
        return System.getProperty("com.evretec.alert.sounds.CUSTOM_MARKET_LINK", "").length() > 0;
    }

    /**
     * The package that a details?id=... sublink names, "" when it names none.
     */
    static String getAmazonPackageName(String sublink) {
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        String packageName = Uri.parse("market://" + sublink).getQueryParameter("id");
        return packageName == null ? "" : packageName;
    }

    /**
     * The custom store's link for the sublink, "" when the build names no custom store.
     */
    static String getCustomMarketLink(Context context, String sublink) {
        String link = System.getProperty("com.evretec.alert.sounds.CUSTOM_MARKET_LINK", "");
        return link.length() == 0 ? "" : String.format(link, sublink);
    }

    static void openMarketLink(Context context, String url, String fallbackUrl) {
        if (!open(context, url) && !open(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String url) {
        // A new task, so that any Context can start it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
