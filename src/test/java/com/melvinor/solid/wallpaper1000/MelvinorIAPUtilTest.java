/*
 * Robolectric tests of the MelvinorIAPUtil that MainActivity creates. Each test starts the app
 * afresh and expects the start-up log to contain BILLING_UNAVAILABLE, since no Play service
 * answers. Tests then call the helper's exposed listener fields directly, or swap in a Mockito
 * BillingClient whose answers call back at once. They check the ad state, the console output and
 * the snackbar.
 */
package com.melvinor.solid.wallpaper1000;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.melvinor.solid.wallpaper1000.AppChecks.DONATION;
import static com.melvinor.solid.wallpaper1000.AppChecks.PREMIUM;
import static com.melvinor.solid.wallpaper1000.AppChecks.assertAdsShown;
import static com.melvinor.solid.wallpaper1000.AppChecks.purchase;
import static com.melvinor.solid.wallpaper1000.AppChecks.result;
import static com.melvinor.solid.wallpaper1000.AppChecks.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MelvinorIAPUtilTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MelvinorIAPUtil util;

    @Before
    public void startApp() {
        // The start must run inside stdout, because the setup result is printed while the activity
        // starts. The captured log is the assertion message, so a failure shows it.
        String log = stdout(() -> controller = AppChecks.start());
        assertTrue(log, log.contains("===== BILLING_UNAVAILABLE"));
        activity = controller.get();
        util = activity.iapUtil;
    }

    @Test
    public void setupFailureKeepsAdsAndItemAlreadyOwnedRemovesThem() {
        // The BILLING_UNAVAILABLE answer from start-up must leave the ads in place.
        assertAdsShown(activity, true);
        // ITEM_ALREADY_OWNED as a setup answer is expected to count as owning Premium.
        util.billingClientStateListener.onBillingSetupFinished(result(ITEM_ALREADY_OWNED));
        assertAdsShown(activity, false);
    }

    @Test
    public void setupOkLoadsPremiumDetailsThatTheBuyItemLaunches() throws Exception {
        BillingClient client = mock(BillingClient.class);
        // The client is swapped after start-up, so the OK setup below talks to the mock. doAnswer
        // calls back inline, so the details arrive before the menu click.
        util.billingClient = client;
        SkuDetails premium = new SkuDetails("{\"productId\":\"" + PREMIUM + "\",\"type\":\"inapp\"}");
        doAnswer(call -> {
            // The details query must ask for the Premium SKU alone.
            assertEquals(List.of(PREMIUM), call.<SkuDetailsParams>getArgument(0).getSkusList());
            call.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(result(OK), List.of(premium));
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
        util.billingClientStateListener.onBillingSetupFinished(result(OK));
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        // same(activity) checks that the flow is launched from this very activity instance.
        verify(client).launchBillingFlow(same(activity), any());
    }

    @Test
    public void buyItemWithoutDetailsLaunchesNothing() {
        // Without a successful setup no details are loaded. The click should only log that the
        // details map is empty and must not start a purchase.
        String log = stdout(() -> shadowOf(activity).clickMenuItem(R.id.action_buy));
        assertTrue(log, log.contains("mSkuDetailsMap is empty"));
        assertFalse(log, log.contains("Real purchase initiated"));
    }

    @Test
    public void premiumPurchaseRemovesAdsAndRefreshRecreates() {
        // Fed straight to the listener, as if Play had reported a Premium purchase.
        util.purchasesUpdatedListener.onPurchasesUpdated(result(OK), List.of(purchase(PREMIUM)));
        assertAdsShown(activity, false);
        AppChecks.assertThankYouAndRefresh(controller);
    }

    @Test
    public void otherPurchaseUpdatesChangeNothing() {
        PurchasesUpdatedListener listener = util.purchasesUpdatedListener;
        String log = stdout(() -> {
            // This block covers three cases: a purchase of another SKU, an OK update with a null
            // list, and a user cancel. The latter two must each leave their log line, and none may
            // change the ads.
            listener.onPurchasesUpdated(result(OK), List.of(purchase(DONATION)));
            listener.onPurchasesUpdated(result(OK), null);
            listener.onPurchasesUpdated(result(USER_CANCELED), null);
        });
        assertTrue(log, log.contains("Null Purchase List"));
        assertTrue(log, log.contains("User canceled"));
        assertAdsShown(activity, true);
    }

    @Test
    public void buyPremiumTestActsAsPremiumPurchase() {
        // buyPremiumTest is expected to take the same path as a real Premium purchase, ending in
        // the thank-you snackbar.
        util.buyPremiumTest();
        assertAdsShown(activity, false);
        AppChecks.assertThankYouAndRefresh(controller);
    }

    @Test
    public void resumeRestoresOwnedPremium() {
        BillingClient client = mock(BillingClient.class);
        util.billingClient = client;
        doAnswer(call -> {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(OK), List.of(purchase(PREMIUM)));
            return null;
        }).when(client).queryPurchasesAsync(eq(BillingClient.SkuType.INAPP), any());
        // Pausing and resuming runs onResume again, which asks the helper to restore purchases;
        // the mock answers with an owned Premium purchase.
        controller.pause().resume();
        assertAdsShown(activity, false);
    }

    @Test
    public void snackBarStaysUntilItsActionDismissesItAndRunsTheListener() {
        boolean[] clicked = {false};
        // The empty action text is expected to fall back to "OK", with a blue background and red
        // text.
        MelvinorIAPUtil.showSnackBar(activity, "Saved", Color.BLUE, Color.RED, "", v -> clicked[0] = true);
        // Ten seconds runs well past any timed snackbar length, so a snackbar still present shows
        // that it waits for its action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals(Color.RED, text.getCurrentTextColor());
        // The background is read from the snackbar layout two levels above the text view.
        assertEquals(Color.BLUE, ((ColorDrawable) ((View) text.getParent().getParent()).getBackground()).getColor());
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals("OK", action.getText().toString());
        action.performClick();
        // One second lets the dismissal finish, after which the text view is gone and the listener
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(clicked[0]);
        assertNull(activity.findViewById(R.id.snackbar_text));
    }
}
