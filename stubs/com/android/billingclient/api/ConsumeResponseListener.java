/*
 * Stand-in for Google Play Billing (stubs/, kept out of the library jar): no registry here serves it.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
