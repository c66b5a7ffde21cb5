// Stand-in for the Play billing library's Purchase (not served here): a() is the product id, b() the token.
package com.android.billingclient.api;

public class Purchase
{
    private final String sku;
    private final String token;

    Purchase(String sku, String token)
    {
        this.sku = sku;
        this.token = token;
    }

    public String a()
    {
        return sku;
    }

    public String b()
    {
        return token;
    }

    @Override
    public String toString()
    {
        return sku + ":" + token;
    }
}
