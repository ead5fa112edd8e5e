/*
 * Sole state PAY_FAIL, which tests see through onPayStatus when billing setup fails.
 */
package com.yy.mobile.framework.revenuesdk.baseapi;

/**
 * desc:支付状态
 */
public enum PurchaseStatus {
    PAY_FAIL
}
