/*
 * Receives the billing response code and message of one acknowledge request.
 */
package com.yy.mobile.framework.revenuesdk.payapi;

/**
 * desc:确认购买的结果回调
 */
public interface IAcknowledgeCallback {
    void onAcknowledgeResult(int code, String msg);
}
