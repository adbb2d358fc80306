// Stand-in for Google Play billing, which the registries here do not serve; see BillingClient.
package com.android.billingclient.api;

public interface RewardResponseListener {
    void onRewardResponse(BillingResult billingResult);
}
