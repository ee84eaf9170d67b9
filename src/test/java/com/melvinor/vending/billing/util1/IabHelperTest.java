/*
 * Tests IabHelper against a Mockito BillingClient whose answers call back synchronously, so each
 * asynchronous call completes before the next line. connect() skips a real connection by setting
 * the client and the setup flag directly. Only the first test runs startSetup, against
 * Robolectric's environment with no Play service.
 */
package com.melvinor.vending.billing.util1;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.melvinor.solid.wallpaper1000.AppChecks.DONATION;
import static com.melvinor.solid.wallpaper1000.AppChecks.PREMIUM;
import static com.melvinor.solid.wallpaper1000.AppChecks.purchase;
import static com.melvinor.solid.wallpaper1000.AppChecks.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    private Activity activity;
    private IabHelper helper;
    private BillingClient client;

    @Before
    public void createHelper() {
        // get() without lifecycle calls suffices, since the helper only needs a Context and an
        // Activity to launch from.
        activity = Robolectric.buildActivity(Activity.class).get();
        helper = new IabHelper(activity, "any key");
        client = mock(BillingClient.class);
    }

    // as if Google Play had answered the setup with OK
    private void connect() {
        helper.mBillingClient = client;
        helper.mSetupDone = true;
    }

    @Test
    public void setupWithoutPlayStoreFailsAndRefusesOperations() {
        IabResult[] setup = new IabResult[1];
        // The test expects the failure to arrive before startSetup returns. mSetupDone then stays
        // false, so the query throws.
        helper.startSetup(result -> setup[0] = result);
        assertTrue(setup[0].isFailure());
        assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync((result, inventory) -> { }));
    }

    @Test
    public void purchaseFlowReportsTheItemOnceOrTheFailure() throws Exception {
        connect();
        List<SkuDetails> found = new ArrayList<>();
        doAnswer(call -> {
            call.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(result(OK), found);
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
        when(client.launchBillingFlow(any(), any())).thenReturn(result(OK));
        List<String> reports = new ArrayList<>();
        IabHelper.OnIabPurchaseFinishedListener listener =
                (result, purchase) -> reports.add(result.isSuccess() ? purchase.getSku() : "failed");

        // found is still empty, so the OK reply becomes ITEM_UNAVAILABLE, the listener records
        // "failed", and no flow is launched.
        helper.launchPurchaseFlow(activity, PREMIUM, "inapp", 10001, listener, "PREMIUM_BUY");
        verify(client, never()).launchBillingFlow(any(), any());
        // The answer reads this same list, so adding details here changes the next reply.
        found.add(new SkuDetails("{\"productId\":\"" + PREMIUM + "\",\"type\":\"inapp\"}"));
        helper.launchPurchaseFlow(activity, PREMIUM, "inapp", 10001, listener, "PREMIUM_BUY");
        verify(client).launchBillingFlow(same(activity), any());
        // Two identical OK updates: the first reports PREMIUM and clears the listener, and the
        // second finds none, so only one entry is added.
        helper.mPurchasesUpdatedListener.onPurchasesUpdated(result(OK), List.of(purchase(PREMIUM)));
        helper.mPurchasesUpdatedListener.onPurchasesUpdated(result(OK), List.of(purchase(PREMIUM)));
        // The third launch stores the listener again, and the cancel reports "failed", giving
        // failed, PREMIUM, failed.
        helper.launchPurchaseFlow(activity, PREMIUM, "inapp", 10001, listener, "PREMIUM_BUY");
        helper.mPurchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED), null);
        assertEquals(List.of("failed", PREMIUM, "failed"), reports);
    }

    @Test
    public void inventoryHoldsOwnedItemsAndConsumingUsesTheirToken() {
        connect();
        doAnswer(call -> {
            call.<PurchasesResponseListener>getArgument(1)
                    .onQueryPurchasesResponse(result(OK), List.of(purchase(PREMIUM), purchase(DONATION)));
            return null;
        }).when(client).queryPurchasesAsync(eq(BillingClient.SkuType.INAPP), any());
        Inventory[] owned = new Inventory[1];
        helper.queryInventoryAsync((result, inventory) -> owned[0] = inventory);
        assertTrue(owned[0].hasPurchase(PREMIUM));
        // DONATION is the ".5" SKU, so a different donation SKU must be absent.
        assertFalse(owned[0].hasPurchase("com.melvinor.donation.1"));

        doAnswer(call -> {
            String token = call.<ConsumeParams>getArgument(0).getPurchaseToken();
            // AppChecks.purchase builds tokens as "token-" plus the SKU, so this checks that the
            // consume sends DONATION's own token.
            assertEquals("token-" + DONATION, token);
            call.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(OK), token);
            return null;
        }).when(client).consumeAsync(any(), any());
        Purchase[] consumed = new Purchase[1];
        helper.consumeAsync(owned[0].getPurchase(DONATION), (purchase, result) -> consumed[0] = purchase);
        // The callback must receive the very Purchase object taken from the inventory.
        assertSame(owned[0].getPurchase(DONATION), consumed[0]);
    }
}
