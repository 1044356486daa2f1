package com.fenvidex.phone2crm.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Store subscriptions through the Play Billing client. Where the store cannot be reached the
 * answer is unpaid: onSubscriptionResult("").
 */
public class Subscriptions implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "Subscriptions";
    /** The SKU ids, as the personal plan's radio buttons carry them in their tags. */
    public static final List<String> SKUS = Arrays.asList("subs_month", "subs_year");

    private final Context context;
    private final IBillingResult billingResult;
    private final BillingClient billingClient;

    public Subscriptions(Context context, IBillingResult billingResult) {
        this.context = context;
        this.billingResult = billingResult;
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /** Answers whether a subscription is active, then the SKUs' details. */
    public void checkSubscription() {
        connect(() -> {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> answer(purchases));
            billingClient.querySkuDetailsAsync(skuParams(SKUS),
                    (result, details) -> billingResult.onSubscriptionDetail(details));
        });
    }

    public void buySubscription(String sku) {
        connect(() -> billingClient.querySkuDetailsAsync(skuParams(Collections.singletonList(sku)), (result, details) -> {
            if (details == null || details.isEmpty()) {
                Log.e(LOG_TAG, "buySubscription: no details for " + sku);
                billingResult.onSubscriptionResult("");
                return;
            }
            billingClient.launchBillingFlow((Activity) context,
                    BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.d(LOG_TAG, "onPurchasesUpdated: " + result.getResponseCode());
        answer(purchases);
    }

    private static SkuDetailsParams skuParams(List<String> skus) {
        return SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
    }

    private void connect(Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onReady.run();
                } else {
                    Log.e(LOG_TAG, "billing setup: " + result.getResponseCode() + " " + result.getDebugMessage());
                    billingResult.onSubscriptionResult("");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingResult.onSubscriptionResult("");
            }
        });
    }

    private void answer(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                if (!purchase.isAcknowledged())
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> { });
                PaymentStatus.setNeedBuySubscriptStatus(false);
                billingResult.onSubscriptionResult(new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        .format(new Date(purchase.getPurchaseTime())));
                return;
            }
        }
        billingResult.onSubscriptionResult("");
    }
}
