/*
 * Stand-in for Google Play Billing (stubs/, kept out of the library jar): no registry here serves it.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedAccountId;
    String oldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /** The stand-in finds the old subscription by its sku and ends it at once, whatever the token and proration mode. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int prorationMode) {
            return this;
        }

        /**
         * Builds without SkuDetails; Play's build throws IllegalArgumentException when none is
         * set.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
