/*
 * Checks with Robolectric how MarketJumper opens the store page, records the rating result, falls
 * back to a hint and opens the feedback mail. Each test first calls TestHost.start, which puts the
 * given manifest meta-data in place and initializes AppContext. The test then reads the intents
 * that the shadow application or activity recorded, or the latest dialog or toast.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import core.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketJumperTest {

    @Test
    public void gotoMarketOpensTheStorePage() {
        Application app = TestHost.start();
        // The third argument does not reach the intent: the data URI is built from the package id
        // alone, and true means an activity was started.
        assertTrue(MarketJumper.gotoMarket(app, "com.example.game", "ignored"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());

        // With no package given, the app's own package name goes into the details URI.
        assertTrue(MarketJumper.gotoMarketForComment(app));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void marketForResultStoresTheDefaultCommentOnce() {
        TestHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(MarketJumper.openMarketForResult(activity));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 119 is the value that handleCommentResult answers to below.
        assertEquals(119, started.requestCode);
        assertEquals("com.android.vending", started.intent.getPackage());

        // Any other request code returns false and leaves the COMMENT preference unset, so it
        // reads as the "" default.
        assertFalse(MarketJumper.handleCommentResult(7, 0, null));
        assertEquals("", AppContext.getPreference("COMMENT", ""));
        // Code 119 returns true even with result 0 and null data, and it stores the default
        // comment.
        assertTrue(MarketJumper.handleCommentResult(119, 0, null));
        assertEquals(ConfigIntParser.getDefaultComment(), AppContext.getPreference("COMMENT", ""));
        AppContext.setPreference("COMMENT", "5 stars");
        // A second result does not overwrite a comment that is already stored, so "5 stars" stays.
        MarketJumper.handleCommentResult(119, 0, null);
        assertEquals("5 stars", AppContext.getPreference("COMMENT", ""));

        // With a null activity the request still starts and lands on the activity set up above.
        // This shows that openMarketForResult falls back to an activity the library tracks.
        assertTrue(MarketJumper.openMarketForResult(null));
        assertEquals(119, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withoutStoreTheHintShows() {
        Application app = TestHost.start();
        // From here on, the shadow application throws when no activity resolves an intent, which
        // acts as a device without the store.
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Given an activity, the failure shows an AlertDialog with the no_market_hint text.
        assertFalse(MarketJumper.gotoMarket(activity, "com.example.game", ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.common.common.R.string.no_market_hint), shadowOf(dialog).getMessage().toString());

        // openMarketForResult reports the same failure as a toast instead of a dialog.
        assertFalse(MarketJumper.openMarketForResult(activity));
        // The main looper must idle before the latest toast can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.common.common.R.string.no_market_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chuanyinChannelOpensNothing() {
        // With this CHANNEL value, gotoMarket returns false without starting anything.
        Application app = TestHost.start("CHANNEL", "chuanyin_store");
        assertFalse(MarketJumper.gotoMarket(app, "com.example.game", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void userFeedbackOpensAMail() {
        // The FEEDBACK_EMAIL meta-data becomes the mailto: target of an ACTION_SENDTO intent.
        Application app = TestHost.start("FEEDBACK_EMAIL", "help@example.com");
        MarketJumper.openUserFeedback(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:help@example.com", intent.getDataString());
    }
}
