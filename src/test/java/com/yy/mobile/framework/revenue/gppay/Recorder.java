/*
 * Appends every payment and acknowledge callback it receives to a list, in arrival order, so a
 * test can check it afterwards; onPayStart only sets a flag. Nothing clears the lists, so a new
 * flow needs a fresh Recorder.
 */
package com.yy.mobile.framework.revenue.gppay;

import com.yy.mobile.framework.revenuesdk.baseapi.PayCallBackBean;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;
import com.yy.mobile.framework.revenuesdk.payapi.IAcknowledgeCallback;
import com.yy.mobile.framework.revenuesdk.payapi.IPayCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what PayMethodImpl hands to a caller's callback.
 */
class Recorder<T> implements IPayCallback<T>, IAcknowledgeCallback {
    final List<T> successes = new ArrayList<>();
    final List<Integer> failures = new ArrayList<>();
    /**
     * Filled together with failures in onFail, so index i in both lists belongs to the same
     * failure; the reason text is not kept.
     */
    final List<PayCallBackBean> failBeans = new ArrayList<>();
    final List<PurchaseStatus> statuses = new ArrayList<>();
    final List<Integer> acknowledged = new ArrayList<>();
    /**
     * Stays true once set, so it shows only that onPayStart came at least once.
     */
    boolean started;

    @Override
    public void onSuccess(T result, PayCallBackBean bean) {
        successes.add(result);
    }

    @Override
    public void onFail(int code, String failReason, PayCallBackBean bean) {
        failures.add(code);
        failBeans.add(bean);
    }

    @Override
    public void onPayStart() {
        started = true;
    }

    @Override
    public void onPayStatus(PurchaseStatus status, PayCallBackBean bean) {
        statuses.add(status);
    }

    @Override
    public void onAcknowledgeResult(int code, String msg) {
        acknowledged.add(code);
    }
}
