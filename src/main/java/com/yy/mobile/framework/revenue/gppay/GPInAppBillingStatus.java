/*
 * Maps Google Play Billing response codes, plus two codes defined here, to statuses. Each status
 * pairs the integer handed to callers in onFail with an English message. valueOf(int) turns a code
 * back into a status by scanning values() and falls back to ERROR, so every integer yields some
 * status.
 */
package com.yy.mobile.framework.revenue.gppay;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * desc:google支付的失败状态，code为回调给调用方的错误码
 */
public enum GPInAppBillingStatus {
    SERVICE_TIMEOUT(BillingResponseCode.SERVICE_TIMEOUT, "The request has reached the maximum timeout before Google Play responds"),
    FEATURE_NOT_SUPPORTED(BillingResponseCode.FEATURE_NOT_SUPPORTED, "The requested feature is not supported by Play Store on the current device"),
    SERVICE_DISCONNECTED(BillingResponseCode.SERVICE_DISCONNECTED, "The app is not connected to the Play Store service"),
    USER_CANCELED(BillingResponseCode.USER_CANCELED, "The user canceled the purchase"),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE, "The network connection is down"),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable for the Google Play version or account"),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE, "The requested product is not available for purchase"),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR, "Invalid arguments provided to the API"),
    ERROR(BillingResponseCode.ERROR, "Fatal error during the API action"),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED, "The item is already owned"),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned"),
    /**
     * 100 and 101 lie outside BillingResponseCode's range; a code equal to a library code would be
     * shadowed in valueOf by whichever constant is declared first.
     */
    ERROR_PURCHASES_INFO_EMPTY(100, "The store lists no such product, or the purchase update carries no purchase"),
    PAY_DIALOG_EXIT_WITHOUT_CALLBACK(101, "The pay dialog closed without a result");

    public final int code;
    public final String message;

    GPInAppBillingStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The status with this code; a code it doesn't know gives ERROR.
     */
    public static GPInAppBillingStatus valueOf(int code) {
        // Linear scan in declaration order; values() returns a fresh copy of the array on each
        // call.
        for (GPInAppBillingStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        // Example: valueOf(999) returns ERROR, so the caller sees the fatal-error message, not one
        // describing 999.
        return ERROR;
    }
}
