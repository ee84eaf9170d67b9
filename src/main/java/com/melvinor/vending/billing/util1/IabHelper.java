/*
 * Wraps Google Play's BillingClient behind callback interfaces of the older in-app billing style.
 * startSetup builds the client and connects, and queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync then forward to it, turning library results into IabResult, Purchase and Inventory
 * values. mSetupDone is the shared gate: it turns true only when setup answers OK and false again
 * on disconnect, and those three operations throw IllegalStateException while it is false. A
 * purchase first looks up the SKU's details and then parks its listener in mPurchaseListener. The
 * library's purchase update later hands the outcome to that listener.
 */
package com.melvinor.vending.billing.util1;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing helper that does its work through Google Play's billing library (BillingClient).
 * Every operation but setup throws IllegalStateException until setup has succeeded.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";

    private final Context mContext;
    /**
     * Package-private, like mSetupDone and mPurchasesUpdatedListener. IabHelperTest sets the
     * client and the flag directly.
     */
    BillingClient mBillingClient;
    boolean mSetupDone;
    private boolean mDebugLog;
    /**
     * Listener of the one purchase flow awaiting an outcome. It is set only after details are
     * found and cleared when an update arrives, and a second launch before that update replaces
     * it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    // the public key is taken as callers hand it; purchases are not verified against it
    public IabHelper(Context ctx, String base64EncodedPublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Each call builds a new client. The billing library refuses to build a client without
        // enablePendingPurchases.
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IabResult result = toResult(billingResult);
                // Any code other than OK leaves setup undone. For example, BILLING_UNAVAILABLE
                // when no Play service answers makes later operations throw.
                mSetupDone = result.isSuccess();
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects; operations throw until startSetup runs again.
                mSetupDone = false;
                logDebug("Billing service disconnected");
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Only in-app products are queried. The listener gets the library's code, success or not,
        // with an inventory built from the list that came back.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                Inventory inventory = new Inventory();
                // toPurchases yields one entry per SKU, so the inventory is keyed by SKU even when
                // a purchase covers several.
                for (Purchase purchase : toPurchases(purchases)) {
                    inventory.addPurchase(purchase);
                }
                listener.onQueryInventoryFinished(toResult(billingResult), inventory);
            }
        });
    }

    // requestCode and extraData have no counterpart in the billing library
    public void launchPurchaseFlow(final Activity act, final String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                IabResult result = toResult(billingResult);
                // An OK reply without details is turned into ITEM_UNAVAILABLE, so the caller gets
                // a failure and no flow is launched; an unknown SKU gives a null or empty list.
                if (result.isSuccess() && (skuDetailsList == null || skuDetailsList.isEmpty())) {
                    result = new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "No details for " + sku);
                }
                if (result.isFailure()) {
                    listener.onIabPurchaseFinished(result, null);
                    return;
                }
                // Storing the listener only now means a failed lookup never leaves one behind for
                // a later update to call.
                mPurchaseListener = listener;
                // Only the first details entry is used, since the query named a single SKU.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                BillingResult launchResult = mBillingClient.launchBillingFlow(act, flowParams);
                logDebug("Purchase flow launched: " + toResult(launchResult));
                if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // A launch that fails at once goes through the same update path, so the stored
                    // listener gets the failure and is cleared.
                    mPurchasesUpdatedListener.onPurchasesUpdated(launchResult, null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        // Consuming sends only the purchase token; the SKU plays no part.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The caller's own Purchase object is handed back, not one rebuilt from
                // purchaseToken.
                listener.onConsumeFinished(purchase, toResult(billingResult));
            }
        });
    }

    // the billing library reports a finished purchase flow here; it goes to the flow's listener once
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
            // Read-and-clear makes delivery one-shot. A second update for the same flow finds null
            // and is only logged, so two OK updates report the item once.
            OnIabPurchaseFinishedListener listener = mPurchaseListener;
            mPurchaseListener = null;
            IabResult result = toResult(billingResult);
            logDebug("Purchase finished: " + result);
            if (listener == null) {
                return;
            }
            // On failure the purchase list is ignored and the listener gets a null Purchase.
            if (result.isFailure()) {
                listener.onIabPurchaseFinished(result, null);
                return;
            }
            // The listener is called once per SKU with the same result; one purchase covering two
            // SKUs gives two calls.
            for (Purchase purchase : toPurchases(purchases)) {
                listener.onIabPurchaseFinished(result, purchase);
            }
        }
    };

    /**
     * Flattens library purchases into one Purchase per SKU, sharing that purchase's token. An
     * empty list gives an empty result.
     */
    private static List<Purchase> toPurchases(List<com.android.billingclient.api.Purchase> purchases) {
        List<Purchase> list = new ArrayList<>();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            for (String sku : purchase.getSkus()) {
                list.add(new Purchase(sku, purchase.getPurchaseToken()));
            }
        }
        return list;
    }

    private static IabResult toResult(BillingResult billingResult) {
        // Keeps the numeric code, so IabResult.isSuccess compares it with BillingResponseCode.OK.
        return new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        // Logs to logcat only after enableDebugLogging(true); it is off by default.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
