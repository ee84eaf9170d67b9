package com.melvinor.vending.billing.util1;

import com.android.billingclient.api.BillingClient;

/**
 * The result of an IabHelper operation: the billing library's response code and its message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Only OK counts as success. Every other code, ITEM_ALREADY_OWNED included, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
