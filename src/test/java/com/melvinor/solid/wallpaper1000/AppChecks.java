/*
 * Helpers shared by the Robolectric purchase tests. start() runs MainActivity through its start-up
 * lifecycle, and assertAdsShown checks the three signs of the premium state together.
 * assertThankYouAndRefresh checks the snackbar that a Premium purchase leaves and that its action
 * recreates the activity. stdout captures console output for tests that check log text, and result
 * and purchase build billing-library values without Google Play.
 */
package com.melvinor.solid.wallpaper1000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the purchase tests share: the app's start, billing values, and what a Premium purchase leaves. */
public final class AppChecks {

    public static final String PREMIUM = "com.melvinor.premium";
    public static final String DONATION = "com.melvinor.donation.5";

    static ActivityController<MainActivity> start() {
        // setup() runs create, start, post-create, resume and visible, so onResume has run by the
        // time a test looks at the activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // the ad view and the buy item are shown, and IS_PREMIUM is unset, or all the reverse
    static void assertAdsShown(Activity activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Reads the buy item from the options menu that Robolectric recorded for this activity.
        assertEquals(shown, shadowOf(activity).getOptionsMenu().findItem(R.id.action_buy).isVisible());
        assertEquals(!shown, activity.getSharedPreferences(activity.getPackageName() + "_PREF", Context.MODE_PRIVATE)
                .getBoolean("IS_PREMIUM", false));
    }

    // the thank-you snackbar is up, and its Refresh action recreates the activity, which starts without ads
    static void assertThankYouAndRefresh(ActivityController<MainActivity> controller) {
        // Idling the main looper runs posted work, such as showing the snackbar, before views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals("You purchased Premium. Thank You! Please refresh the app.", text.getText().toString());
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals("Refresh", action.getText().toString());
        action.performClick();
        // A second idle lets the recreation finish. controller.get() then returns the new
        // instance, which must differ from the old one and, reading the stored flag, show no ads.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertAdsShown(controller.get(), false);
    }

    static String latestToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static String stdout(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream flushes on each println, so every line reaches the buffer. The finally
        // block restores System.out even if the action throws, so later output isn't swallowed.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    public static BillingResult result(int responseCode) {
        // Only the code is set; the debug message keeps the library's default.
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    // a purchase as Google Play's billing library hands it on
    public static Purchase purchase(String sku) {
        try {
            // The library parses this JSON. The token is "token-" plus the SKU, so tests can check
            // which token a consume sends, and the signature argument is left empty.
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":1}", "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
