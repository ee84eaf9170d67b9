/*
 * Robolectric tests of MelvinorIAPUtil_3, built on a started MainActivity and given the activity's
 * options menu. Tests call its listener fields with hand-made IabResult, Inventory and Purchase
 * values. They check isPremium, the ad state, the toast text and the thank-you snackbar.
 */
package com.melvinor.solid.wallpaper1000;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.melvinor.solid.wallpaper1000.AppChecks.DONATION;
import static com.melvinor.solid.wallpaper1000.AppChecks.PREMIUM;
import static com.melvinor.solid.wallpaper1000.AppChecks.assertAdsShown;
import static com.melvinor.solid.wallpaper1000.AppChecks.latestToastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvinor.vending.billing.util1.IabResult;
import com.melvinor.vending.billing.util1.Inventory;
import com.melvinor.vending.billing.util1.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MelvinorIAPUtil_3Test {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MelvinorIAPUtil_3 util;

    @Before
    public void createOnTheApp() {
        controller = AppChecks.start();
        activity = controller.get();
        util = new MelvinorIAPUtil_3(activity, "any key");
        // assertAdsShown reads the buy item from this same recorded menu.
        util.setMenu(shadowOf(activity).getOptionsMenu());
    }

    @Test
    public void creationSetsUpBillingAndOwnedPremiumRemovesAds() {
        // On a normal install a helper object must exist after construction, and nothing is
        // premium yet.
        assertNotNull(util.getmHelper());
        assertFalse(util.isPremium());
        assertAdsShown(activity, true);

        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(PREMIUM, "token"));
        // A failed query must not grant Premium even when the inventory holds it; only the OK
        // result below does.
        util.mReceivedInventoryListener.onQueryInventoryFinished(new IabResult(ERROR, "failed"), inventory);
        assertFalse(util.isPremium());
        util.mReceivedInventoryListener.onQueryInventoryFinished(new IabResult(OK, "ok"), inventory);
        assertTrue(util.isPremium());
        assertAdsShown(activity, false);
    }

    @Test
    public void amazonInstallSetsUpNoBillingAndCannotBuy() {
        // Another store's package is recorded as the installer. The helper is then expected to set
        // up no billing and to answer a buy with a toast.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        MelvinorIAPUtil_3 amazon = new MelvinorIAPUtil_3(activity, "any key");
        assertNull(amazon.getmHelper());
        amazon.buyPremium();
        assertEquals("Please try later", latestToastText());
    }

    @Test
    public void buyPremiumBeforeSetupAsksToTryLater() {
        // Setup hasn't succeeded here, so buying must show the toast rather than throw.
        util.buyPremium();
        assertEquals("Please try later", latestToastText());
    }

    @Test
    public void premiumPurchaseRemovesAdsAndRefreshRecreatesWhileFailureChangesNothing() {
        // A cancel with a null purchase must leave the ads.
        util.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(USER_CANCELED, "canceled"), null);
        assertAdsShown(activity, true);
        util.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(OK, "ok"), new Purchase(PREMIUM, "token"));
        assertAdsShown(activity, false);
        AppChecks.assertThankYouAndRefresh(controller);
    }

    @Test
    public void consumedDonationThanks() {
        Purchase donation = new Purchase(DONATION, "token");
        util.mConsumeFinishedListener.onConsumeFinished(donation, new IabResult(ERROR, "failed"));
        // Robolectric clears toasts between tests, so null means the failed consume showed none.
        assertNull(ShadowToast.getLatestToast());
        util.mConsumeFinishedListener.onConsumeFinished(donation, new IabResult(OK, "ok"));
        assertEquals("Thank you for your donation!", latestToastText());
    }

    @Test
    public void buyPremiumTestActsAsPremiumPurchase() {
        // buyPremiumTest is expected to act like a Premium purchase, down to the refresh.
        util.buyPremiumTest();
        assertAdsShown(activity, false);
        AppChecks.assertThankYouAndRefresh(controller);
    }
}
