/*
 * Delivers a typed result or a failure code and reason, with request details.
 */
package com.yy.mobile.framework.revenuesdk.baseapi;

/**
 * desc:异步结果回调
 */
public interface IResult<T> {
    void onSuccess(T result, PayCallBackBean bean);

    void onFail(int code, String failReason, PayCallBackBean bean);
}
