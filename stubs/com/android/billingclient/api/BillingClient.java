/*
 * Stand-in for Google Play Billing (stubs/, kept out of the library jar): no registry here serves it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The client of the in-process store that {@link StandInStore} holds. Like Play, it answers its
 * listeners later on the main looper; queryPurchases answers at once.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener, and without enablePendingPurchases, which does nothing here;
         * Play's build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Stand-in store answered " + code);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int answer = StandInStore.connectionAnswer;
        if (answer == StandInStore.NO_ANSWER) {
            return;
        }
        main.post(() -> {
            if (answer == StandInStore.DISCONNECT) {
                ready = false;
                stateListener.onBillingServiceDisconnected();
            } else {
                ready = answer == BillingResponseCode.OK;
                stateListener.onBillingSetupFinished(result(answer));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        // The feature named is ignored: every feature gets the code a test set with
        // setFeatureAnswer, while Play checks the feature named.
        return result(StandInStore.featureAnswer);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        // Answers from the listing even before setup finishes or after a disconnect; Play answers
        // SERVICE_DISCONNECTED, with no list, to a client that is not ready.
        main.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : StandInStore.listing()) {
                if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                    found.add(details);
                }
            }
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    /**
     * Returns OK at once and answers the purchases listener later: unpaid (USER_CANCELED) unless a
     * test has made this flow pay, ITEM_ALREADY_OWNED for a product that is owned.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        main.post(() -> {
            String sku = params.skuDetails.getSku();
            if (StandInStore.owner(sku) != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            } else if (StandInStore.takePaidFlow()) {
                Purchase purchase = StandInStore.buy(context.getPackageName(), params);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(StandInStore.acknowledge(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(result(StandInStore.consume(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Always OK, ready or not; Play returns SERVICE_DISCONNECTED, with no purchases, from a
        // client that is not ready.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), StandInStore.owned(skuType));
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener responseListener) {
        main.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), StandInStore.history(skuType)));
    }
}
