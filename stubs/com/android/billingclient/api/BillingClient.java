// Stand-in for the Play billing library's BillingClient (not served here; billing is a service that is
// not rebuilt). One in-memory store shared by every client, as one account; each listener is answered
// later on the main Looper. The catalog is PRICES; purchases are unpaid unless paid is set.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient
{
    public static final Map<String, String> PRICES = new HashMap<>();
    public static boolean paid;
    private static final Map<String, Purchase> owned = new HashMap<>(); // token -> purchase
    private static final Map<String, Purchase> history = new LinkedHashMap<>(); // id -> latest purchase

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener)
    {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the
        // library, which binds to the Play service and can fail or disconnect.
        handler.post(() -> { ready = true; stateListener.onBillingSetupFinished(0); });
    }

    public boolean isReady()
    {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener)
    {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
        {
            if (PRICES.containsKey(sku))
                details.add(new SkuDetails(sku, PRICES.get(sku)));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(0, details));
    }

    /**
     * No purchase screen is shown, unlike the library. The paid flag and the owned store decide
     * the outcome.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        String sku = params.skuDetails.a();
        int code = paid ? 0 : 1; // 1: the user cancelled
        for (Purchase purchase : owned.values())
        {
            if (purchase.a().equals(sku))
                code = 7; // already owned
        }
        List<Purchase> purchases = null;
        if (code == 0)
        {
            Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
            owned.put(purchase.b(), purchase);
            history.put(sku, purchase);
            purchases = Collections.singletonList(purchase);
        }
        final int responseCode = code;
        final List<Purchase> answer = purchases;
        handler.post(() -> listener.onPurchasesUpdated(responseCode, answer));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener)
    {
        final List<Purchase> purchases = new ArrayList<>(history.values());
        handler.post(() -> responseListener.onPurchaseHistoryResponse(0, purchases));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener)
    {
        final int code = owned.remove(purchaseToken) != null ? 0 : 8;
        handler.post(() -> responseListener.onConsumeResponse(code, purchaseToken));
    }
}
