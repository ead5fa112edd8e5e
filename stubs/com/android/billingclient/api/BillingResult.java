/*
 * Stand-in for Google Play Billing (stubs/, kept out of the library jar): no registry here serves it.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * Only code in this package can make one; Play's BillingResult also has a public newBuilder.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
