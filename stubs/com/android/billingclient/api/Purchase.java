// A plain stand-in for the Play Billing service (not rebuilt): a purchase; only test code makes a paid one.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
