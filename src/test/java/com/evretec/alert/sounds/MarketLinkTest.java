package com.evretec.alert.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("com.evretec.alert.sounds.CUSTOM_MARKET_LINK");
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call uses up one start; null
     * means nothing was started, as after the toast fallback.
     */
    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** With the activity check on, only the given addresses can be opened. */
    private void onlyOpens(String... urls) {
        // With checking on, starting an activity that no registered ResolveInfo matches fails, so
        // every address not listed here counts as unopenable.
        shadowOf(app).checkActivities(true);
        for (String url : urls) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "browser";
            info.activityInfo.name = "browser.Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        }
    }

    @Test
    public void opensTheStorePageOfItsSublink() {
        new Market265702().runIntent(app);
        assertEquals("market://details?id=com.evretec.alert.sounds", opened());
        new Market265716().runIntent(app);
        assertEquals("market://developer?id=Evretec", opened());
    }

    @Test
    public void fallsBackToTheWebAddressThenToAToast() {
        onlyOpens("http://play.google.com/store/apps/details?id=com.evretec.alert.sounds",
                "http://play.google.com/store/apps/developer?id=Evretec",
                "https://play.google.com/store/apps/dev?id=265704");
        new Market265718().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.evretec.alert.sounds", opened());
        new Market265703().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Evretec", opened());
        new Market265704().runIntent(app);
        assertEquals("https://play.google.com/store/apps/dev?id=265704", opened());

        // Neither address is registered, so both attempts fail and the helper shows the
        // unable_to_open_market_link toast instead of starting anything.
        MarketLinkHelper.openMarketLink(app, "market://details?id=x", "http://nowhere.invalid/");
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAmazonDeviceUsesTheAmazonStore() {
        ShadowBuild.setManufacturer("Amazon");
        new Market265705().runIntent(app);
        assertEquals("amzn://apps/com.evretec.alert.sounds", opened());

        onlyOpens("http://www.amazon.com/gp/mas/dl/com.evretec.alert.sounds");
        new Market265706().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.evretec.alert.sounds", opened());

        // A developer page names no package.
        new Market265723().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCustomStoreLinkOpensThatStore() {
        // The %s is filled with details?id= and the package, which gives the expected address
        // below.
        System.setProperty("com.evretec.alert.sounds.CUSTOM_MARKET_LINK", "https://store.example/apps/%s");
        new Market265707().runIntent(app);
        assertEquals("https://store.example/apps/details?id=com.evretec.alert.sounds", opened());
    }
}
