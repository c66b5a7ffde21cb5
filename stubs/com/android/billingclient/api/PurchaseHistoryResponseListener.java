// Stand-in for the Play billing library's listener of the same name (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener
{
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases);
}
