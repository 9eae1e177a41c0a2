// Stand-in for Google Play billing (the store, not served here): its store answers every purchase as unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    /** What the store answers to a purchase: a Purchase when paid, null when not. */
    public interface Store {
        Purchase buy(String productId);
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public static Store store = productId -> null;

    private final PurchasesUpdatedListener listener;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void launchBillingFlow(Activity activity, String productId) {
        Purchase purchase = store.buy(productId);
        if (purchase == null) listener.onPurchasesUpdated(BILLING_UNAVAILABLE, null);
        else listener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
    }
}
