// Stand-in for Google Play billing, which needs the Play Store: only the members the project calls.
package com.android.billingclient.api;

public class BillingFlowParams
{
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails)
    {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            return this;
        }

        // The store keeps no accounts, so the ids are not passed on.
        public Builder setObfuscatedAccountId(String accountId)
        {
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId)
        {
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(skuDetails);
        }
    }
}
