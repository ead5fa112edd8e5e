/*
 * Pairs purchase JSON with its signature; PayTokenCache saves both under an order id.
 */
package com.yy.mobile.framework.revenuesdk.payapi.bean;

/**
 * desc:购买信息，data为购买的json，signature为其签名
 */
public class PurchaseInfo {
    public String data;
    public String signature;

    public PurchaseInfo(String data, String signature) {
        this.data = data;
        this.signature = signature;
    }
}
