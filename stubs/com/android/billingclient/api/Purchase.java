// Stand-in for Google Play billing, which needs the Play Store: only the members the project calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }

    private final String orderId;
    private final String purchaseToken;
    private final List<String> skus;
    final String type;
    boolean acknowledged;

    Purchase(String orderId, String purchaseToken, String sku, String type)
    {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = Collections.singletonList(sku);
        this.type = type;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public List<String> getSkus()
    {
        return skus;
    }

    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }
}
