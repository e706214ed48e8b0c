// Stand-in for Google Play billing, which needs the Play Store: only the members the project calls.
package com.android.billingclient.api;

public class SkuDetails
{
    private final String sku;
    final String type;

    SkuDetails(String sku, String type)
    {
        this.sku = sku;
        this.type = type;
    }

    public String getSku()
    {
        return sku;
    }
}
