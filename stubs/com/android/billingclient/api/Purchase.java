// Stand-in for Google Play billing's purchase record.
package com.android.billingclient.api;

public class Purchase {
    private final String productId;
    private final String purchaseToken;

    /**
     * This stub takes the product ID and token directly, whereas the library's constructor parses
     * the purchase JSON along with a signature.
     */
    public Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() { return productId; }

    public String getPurchaseToken() { return purchaseToken; }
}
