/*
 * Receives one billing connection's outcome: a setup code, a disconnect or a timeout.
 */
package com.yy.mobile.framework.revenue.gppay.diy;

/**
 * desc:连接google billing服务的结果，每次连接只回调其中一个
 */
public interface IBillingClientConnectCallback {
    void onSetupFinished(int responseCode);

    void onDisconnected();

    void onTimeOut();
}
