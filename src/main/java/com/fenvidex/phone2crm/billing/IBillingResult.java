package com.fenvidex.phone2crm.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Answers of Subscriptions (store) and Corporate (licence server), delivered on the main thread.
 */
public interface IBillingResult {
    /** The active subscription's purchase time, or "" when there is none. */
    void onSubscriptionResult(String execTime);

    /** method is "check_corp_key_async" (result: the key's expiry, or "") or "generate_demo_key_async" (the key, or ""). */
    void onCorporateResult(String method, String result);

    void onSubscriptionDetail(List<SkuDetails> skuDetailsList);
}
