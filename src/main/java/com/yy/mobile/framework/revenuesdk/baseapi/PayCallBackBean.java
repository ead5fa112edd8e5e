/*
 * Mutable holder of one request's details, handed to callers beside each result; the constructor
 * stores its nine arguments as given, nulls included.
 */
package com.yy.mobile.framework.revenuesdk.baseapi;

/**
 * desc:支付回调时带给调用方的请求信息
 */
public class PayCallBackBean {
    public String orderId;
    public String productId;
    public String purchaseData;
    public long requestTime;
    public String purchaseSignature;
    public String payload;
    public String chOrderId;
    public String message;
    /**
     * PurchaseStatus declares only PAY_FAIL, so any non-null status here is PAY_FAIL.
     */
    public PurchaseStatus status;

    public PayCallBackBean(String orderId, String productId, String purchaseData, long requestTime, String purchaseSignature,
                           String payload, String chOrderId, String message, PurchaseStatus status) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.requestTime = requestTime;
        this.purchaseSignature = purchaseSignature;
        this.payload = payload;
        this.chOrderId = chOrderId;
        this.message = message;
        this.status = status;
    }
}
