// Stand-in for the Play billing library's listener of the same name (not served here).
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(int responseCode, String purchaseToken);
}
