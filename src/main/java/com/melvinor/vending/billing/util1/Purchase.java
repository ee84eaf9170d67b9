package com.melvinor.vending.billing.util1;

/**
 * One purchased item: its SKU and the purchase token that consuming it takes.
 */
public class Purchase {

    private final String mSku;
    private final String mToken;

    public Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Package-private: only this package reads the token, for consuming.
     */
    String getToken() {
        return mToken;
    }
}
