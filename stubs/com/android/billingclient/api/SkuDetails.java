// Stand-in for the Play billing library's SkuDetails (not served here): a() is the product id, c() its price.
package com.android.billingclient.api;

public class SkuDetails
{
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price)
    {
        this.sku = sku;
        this.price = price;
    }

    public String a()
    {
        return sku;
    }

    public String c()
    {
        return price;
    }

    @Override
    public String toString()
    {
        return sku + "|" + price;
    }
}
