// Stand-in for Google Play billing, which needs the Play Store: only the members the project calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
