/*
 * Carries the product id that one requestPay overload reads.
 */
package com.yy.mobile.framework.revenuesdk.payapi.bean;

/**
 * desc:商品信息
 */
public class ProductInfo {
    public String productId;
}
