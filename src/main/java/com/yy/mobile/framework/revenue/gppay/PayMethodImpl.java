/*
 * Runs Google Play Billing for the revenue SDK: it connects to the billing service, looks up
 * product details, launches in-app purchase, subscription and subscription-upgrade flows, and
 * queries or consumes purchases that are still open. Most public operations first check whether
 * the shared BillingClient is ready. If it is not, they call startConnection, whose callback
 * either reports BILLING_UNAVAILABLE, a disconnect or a 60-second timeout to the caller, or runs
 * the matching internal method. Purchase flows keep the caller's IPayCallback in a field, open the
 * billing UI through startPay, and get the outcome in onPurchasesUpdated, which enriches, caches
 * and reports the first purchase and sends a trace. Outcomes arrive only through the callback
 * objects; the returned booleans and ints do not carry them.
 */
package com.yy.mobile.framework.revenue.gppay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.yy.mobile.framework.revenue.gppay.diy.IBillingClientConnectCallback;
import com.yy.mobile.framework.revenuesdk.baseapi.IResult;
import com.yy.mobile.framework.revenuesdk.baseapi.PayCallBackBean;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;
import com.yy.mobile.framework.revenuesdk.baseapi.log.RLog;
import com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace.TraceInfo;
import com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace.TraceReport;
import com.yy.mobile.framework.revenuesdk.baseapi.utils.MD5Utils;
import com.yy.mobile.framework.revenuesdk.baseapi.utils.Singleton;
import com.yy.mobile.framework.revenuesdk.baseapi.utils.ThreadPool;
import com.yy.mobile.framework.revenuesdk.payapi.IAcknowledgeCallback;
import com.yy.mobile.framework.revenuesdk.payapi.IPayCallback;
import com.yy.mobile.framework.revenuesdk.payapi.bean.ProductInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.SkuDetailInfo;
import com.yy.mobile.framework.revenuesdk.payapi.payservice.DefaultPayMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:google支付类，处理支付流程
 * （1）调用requestPay-->querySkuDetailsAsync查询，用于支付
 * （2）如果没有商品存在，进入异常处理流程：GPInAppBillingStatus.ERROR_PURCHASES_INFO_EMPTY
 * （3）如果存在就进行支付=launchBillingFlow()，如果不存在商品id，结束流程；如果存在，调用进入支付操作流程
 * （4）订单状态监听-->onPurchasesUpdated
 * （5）NOTE:游戏终止或者退出时需要判断PurchasesResult结果集(调用queryHistoryPurchaseBySkuType查询)，是否有挂单
 *
 * 具体的异常处理流程，可以查看GPInAppBillingStatus这里面枚举的行为
 */
public class PayMethodImpl extends DefaultPayMethod implements PurchasesUpdatedListener {
    private static final String TAG = "PayMethodImpl";
    //查询结果为空
    private static final int QUERY_RESULT_IS_EMPTY = 301;
    //连接billing服务时超时
    private static final long CONNECT_TIME_OUT = 60 * 1000;
    /**
     * Delay of 15,000 ms that appHasReturnToForegroud waits before it reports
     * PAY_DIALOG_EXIT_WITHOUT_CALLBACK. The 60,000 ms CONNECT_TIME_OUT above is how long
     * GpConnectTaskInfo lets startConnection run before it calls onTimeOut.
     */
    private static final long FOREGROUND_TIME_OUT = 15 * 1000;

    /**
     * Context used when the BillingClient is built and by PayTokenCache in onPurchasesUpdated.
     * Most entry points overwrite it with their caller's context before they touch the client.
     * requestPay stores the Application here, while the subscription entry points store the
     * Activity itself.
     */
    private Context application;
    /**
     * Callback of the most recent purchase, subscription or upgrade request. A new request
     * replaces it, so onPurchasesUpdated, the empty-details path, startPay and the foreground
     * timeout all report to whichever caller started last.
     */
    private IPayCallback<PurchaseInfo> payCallback;
    /**
     * Wall-clock time in milliseconds of the latest requestPay. It is copied into the
     * PayCallBackBean built on that method's connection-failure paths.
     */
    private long requestTime;
    private long responeTime;
    /*是否显示在支付状态*/
    private boolean isPayStatus = false;

    /**
     * Holds the BillingClient. create() registers this object as the PurchasesUpdatedListener, so
     * every launched flow ends in onPurchasesUpdated. It also reads the application field at the
     * moment it runs, so that field needs a value before the client is built. Pending purchases
     * are enabled on the builder.
     */
    private Singleton<BillingClient> billingClient = new Singleton<BillingClient>() {
        @Override
        protected BillingClient create() {
            //新版builder()的写法
            return BillingClient.newBuilder(application)
                    .setListener(PayMethodImpl.this)
                    .enablePendingPurchases()
                    .build();
        }
    };

    /**
     * desc:支付结果的监听，
     * 官网说明：
     * responseCode：返回代码（成功或错误代码）。
     * debugMessage：返回提供其他诊断信息的消息。
     * purchases：包含用户订阅或购买信息的对象列表。如果 responseCode 不是 Response.Ok，则这一参数为空。
     *
     * @param billingResult
     * @param list
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // With no registered callback the update is dropped whole: isPayStatus is not cleared and
        // no trace report is sent.
        if (payCallback == null) {
            return;
        }
        int responseCode = billingResult.getResponseCode();
        RLog.info(TAG, "onPurchasesUpdated responseCode = %d", responseCode);
        //看看返回码,针对不同的情况做出回调，支付成功，支付失败，支付失败异常处理等等的，见GPInAppBillingStatus
        int result = -1;
        // There are three outcomes. OK with at least one purchase is a success. OK with a null or
        // empty list fails with ERROR_PURCHASES_INFO_EMPTY. Any other code is mapped through
        // GPInAppBillingStatus.valueOf to a failure. result is set to 0 for success or 1 for
        // failure, for the trace report below.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            isPayStatus = false;
            // Only the first purchase in the list is turned into a PurchaseInfo and reported.
            if (list != null && list.size() > 0) {
                //填充完成返回的数据
                PurchaseInfo purchaseInfo = new PurchaseInfo(list.get(0).getOriginalJson(), list.get(0).getSignature());
                // Rebuilds the purchase JSON with extra fields. PayTokenCache looks up a cached
                // payload keyed from this purchase's JSON. The developerPayload taken from it is
                // always added, and chOrderId is added only when it is non-empty. The signature is
                // copied from the Google Play purchase, so it still belongs to the original JSON,
                // not to the rebuilt string.
                try {
                    //新增developerPayload
                    String payLoad = PayTokenCache.getPayLoad(application, PayTokenCache.getProductId(purchaseInfo.data));
                    String developerPayload = PayTokenCache.getPayLoad(payLoad);

                    JSONObject obj = new JSONObject(purchaseInfo.data);
                    obj.put("developerPayload", developerPayload);
                    String chOrderId = PayTokenCache.getCHOrderId(payLoad);
                    if (chOrderId != null && !chOrderId.isEmpty()) {
                        obj.put("chOrderId", chOrderId);
                    }
                    purchaseInfo = new PurchaseInfo(obj.toString(), list.get(0).getSignature());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //在本地保存一份
                PayTokenCache.savePayToken(application, list.get(0).getOrderId(), purchaseInfo);
                RLog.info(TAG, String.format(Locale.ENGLISH, "onPurchasesUpdate -- PurchaseInfo：data =%s , sign =%s",
                        purchaseInfo.data, purchaseInfo.signature));
                payCallback.onSuccess(purchaseInfo, null);
                result = 0;
            } else {
                payCallback.onFail(GPInAppBillingStatus.ERROR_PURCHASES_INFO_EMPTY.getCode(), GPInAppBillingStatus.ERROR_PURCHASES_INFO_EMPTY.getMessage(), null);
                result = 1;
            }
        } else {
            isPayStatus = false;
            GPInAppBillingStatus payStatus = GPInAppBillingStatus.valueOf(responseCode);
            // The mapped status supplies both the code and the message passed to onFail, so
            // callers see GPInAppBillingStatus values rather than raw billing codes.
            payCallback.onFail(payStatus.getCode(), payStatus.getMessage(), null);
            result = 1;
        }

        // 上报计算
        if (result != -1) {
            // Completion time is measured from the cached trace's app time to now. Any exception
            // thrown while fetching, filling or sending the trace is logged and swallowed; by then
            // the pay callback has already been called.
            try {
                TraceInfo traceInfo = TraceReport.getInstance().getCacheInfo("TRACE_FOR_PAY_PAGE");
                traceInfo.setCompletetime(System.currentTimeMillis() - traceInfo.getApptime());
                // result 0 is reported as Success and 1 as Fail, and the raw billing response code
                // goes into returncode.
                traceInfo.setResult(result == 0 ? "Success" : "Fail");
                traceInfo.setReturncode(String.valueOf(responseCode));

                TraceReport.getInstance().doReport(traceInfo);
            } catch (Exception ex) {
                RLog.error(TAG, "TraceReport onPurchasesUpdated error.", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * 应用回到前台时，如果仍处于支付状态，延时后回调支付弹窗无回调退出的失败
     */
    @Override
    public void appHasReturnToForegroud() {
        //判断是否有拉取支付的行为
        RLog.info(TAG, "appHasReturnToForegroud isPayStatus = " + isPayStatus);
        // Acts only when startPay has marked a payment as active and no onPurchasesUpdated with a
        // registered callback has cleared the flag yet.
        if (isPayStatus) {
            if (payCallback == null) {
                return;
            }
            // The runnable reads payCallback when it runs, 15 seconds later, so it reports to
            // whatever callback is current at that moment. It is posted through ThreadPool's
            // main-thread handler.
            Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    RLog.info(TAG, "appHasReturnToForegroud onFail = %d" + GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.code);
                    payCallback.onFail(GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.code, GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.message, null);

                }
            };
            ThreadPool.getDefault().mainThreadIO().postDelay(timeoutTask, FOREGROUND_TIME_OUT);
        }
    }

    /**
     * Looks for in-app purchases that have not been consumed, connecting first if needed. Only
     * BILLING_UNAVAILABLE counts as a setup failure; any other setup code still runs the query.
     * The answer goes through iResult, and the returned true says nothing about the outcome.
     */
    @Override
    public boolean hasHangPayJobs(@org.jetbrains.annotations.Nullable final Context act, @org.jetbrains.annotations.Nullable final IResult<List<PurchaseInfo>> iResult) {
        RLog.info(TAG, "---hasHangPayJobs---");
        application = act;
        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    // Every connect callback in this class follows the same rules: a
                    // BILLING_UNAVAILABLE setup code fails, a disconnect reports
                    // SERVICE_DISCONNECTED, and GpConnectTaskInfo's timeout reports
                    // SERVICE_TIMEOUT.
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        hasHangJobInternal(act, BillingClient.SkuType.INAPP, iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //已连接，直接查询
            hasHangJobInternal(act, BillingClient.SkuType.INAPP, iResult);
        }
        return true;
    }

    /**
     * Subscription version of hasHangPayJobs. The connection handling is the same, but the query
     * asks for purchases of type SUBS.
     */
    @Override
    public boolean hasHangSubscribeJobs(@org.jetbrains.annotations.Nullable final Context act, @org.jetbrains.annotations.Nullable final IResult<List<PurchaseInfo>> iResult) {
        RLog.info(TAG, "---hasHangSubscribeJobs---");

        application = act;
        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        hasHangJobInternal(act, BillingClient.SkuType.SUBS, iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //已连接，直接查询
            hasHangJobInternal(act, BillingClient.SkuType.SUBS, iResult);
        }
        return true;
    }

    /**
     * Chooses the in-app or subscription query by exact string match on the SKU type constant. Any
     * other type fails at once with code -1. It returns false on every path; the delegated methods
     * deliver their result through iResult.
     */
    @Override
    public boolean queryHistoryPurchaseBySkuType(@android.support.annotation.NonNull Context act, String skuType, IResult<List<PurchaseInfo>> iResult) {
        if (skuType.equals(BillingClient.SkuType.INAPP)) {
            hasHangPayJobs(act, iResult);
        } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
            hasHangSubscribeJobs(act, iResult);
        } else {
            iResult.onFail(-1, "no support skutype", null);
        }
        return false;
    }

    /**
     * desc:IResult<String>,这个String就是token的意思
     * @param context
     * @param orderId 用于移除本地缓存的支付token
     * @param info
     * @param result
     * @return
     */
    @Override
    public boolean doHangJob(Context context, String orderId, @android.support.annotation.NonNull final PurchaseInfo info, final IResult<String> result) {
        // The cached pay token for orderId is removed first, before the connection check, so it is
        // gone whether or not the later consume succeeds.
        PayTokenCache.removePayToken(context, orderId);
        application = context;
        //校验和google连接是否正常
        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        result.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        // Runs on any setup code except BILLING_UNAVAILABLE, including codes other
                        // than OK.
                        doHangJobInternal(info, result);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    result.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    result.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //已连接，直接消耗
            doHangJobInternal(info, result);
        }

        return true;
    }

    @Override
    public boolean isSupported(Context context) {
        // Billing counts as supported only when Google Play services reports SUCCESS. Any other
        // availability status returns false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int ret = googleAPI.isGooglePlayServicesAvailable(context);
        return ret == ConnectionResult.SUCCESS;
    }

    @Override
    public void requestPay(final Activity act, final long uid, ProductInfo productInfo, final String payload, boolean isSetAccountId, final IPayCallback<PurchaseInfo> callback) {
        // Only the product id is taken from ProductInfo; everything else is handled by the String
        // overload.
        requestPay(act, uid, productInfo.productId, payload, isSetAccountId, callback);
    }

    @Override
    public void requestPay(final Activity act, final long uid, final String productId, final String payload, final boolean isSetAccountId, final IPayCallback<PurchaseInfo> callback) {
        // A null callback ends the request silently, because every outcome of the purchase flow is
        // reported through it.
        if (callback == null) {
            return;
        }
        // requestTime and payCallback are stored before connecting, because the connect callbacks
        // and onPurchasesUpdated read them later.
        requestTime = System.currentTimeMillis();
        payCallback = callback;
        // Stores the Application context rather than the Activity. The Activity itself is still
        // passed down to launchBillingFlow, which needs it to show the billing UI.
        application = act.getApplication();
        RLog.info(TAG, String.format(Locale.ENGLISH, "---requestPay uid = %d,productId = %s, payload = %s ,requestTime = %s ---", uid, productId, payload, requestTime));

        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    // Each failure path of the in-app purchase builds a PayCallBackBean with the
                    // product id, request time, payload and status PAY_FAIL, then calls onFail
                    // followed by onPayStatus. The subscription and upgrade entry points only call
                    // onFail, with a null bean.
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        PayCallBackBean payCallBackBean = new PayCallBackBean(null, productId, null, requestTime, null, payload, null, null, PurchaseStatus.PAY_FAIL);
                        callback.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, payCallBackBean);
                        callback.onPayStatus(PurchaseStatus.PAY_FAIL, payCallBackBean);
                    } else {
                        requestPayInternal(act, productId, payload, uid, isSetAccountId);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    PayCallBackBean payCallBackBean = new PayCallBackBean(null, productId, null, requestTime, null, payload, null, null, PurchaseStatus.PAY_FAIL);
                    callback.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), payCallBackBean);
                    callback.onPayStatus(PurchaseStatus.PAY_FAIL, payCallBackBean);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    PayCallBackBean payCallBackBean = new PayCallBackBean(null, productId, null, requestTime, null, payload, null, null, PurchaseStatus.PAY_FAIL);
                    callback.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, payCallBackBean);
                    callback.onPayStatus(PurchaseStatus.PAY_FAIL, payCallBackBean);
                }
            });
        } else {
            //正式提起支付的行为
            requestPayInternal(act, productId, payload, uid, isSetAccountId);
        }
    }

    @Override
    public void requestSubscription(final Activity act, final long uid, final String productId, final String payload, final boolean isSetAccountId, final IPayCallback<PurchaseInfo> callback) {
        if (callback == null) {
            return;
        }
        payCallback = callback;
        // Unlike requestPay, this stores the Activity itself as application and records no
        // requestTime.
        application = act;
        RLog.info(TAG, String.format(Locale.ENGLISH, "---requestSubscription uid = %d,productId = %s, payload = %s---", uid, productId, payload));

        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        callback.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        requestPaySubscription(act, productId, payload, uid, isSetAccountId);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    callback.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    callback.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //正式提起支付的行为
            requestPaySubscription(act, productId, payload, uid, isSetAccountId);
        }
    }

    /**
     * Acknowledges a purchase by its token. The listener passes the raw billing response code and
     * debug message to the callback, without mapping them through GPInAppBillingStatus.
     */
    @Override
    public void acknowledgePurchase(String purchaseToken, final IAcknowledgeCallback callback) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.get().acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                callback.onAcknowledgeResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });
    }

    @Override
    public void updateSubscription(final Activity act, final long uid, final String oldProductId, final String newProductId,
                                   final int prorationMode, final String payload,
                                   final boolean isSetAccountId, final IPayCallback<PurchaseInfo> callback) {
        if (callback == null) {
            return;
        }
        payCallback = callback;
        // Like requestSubscription, this replaces the shared callback and context before
        // connecting, so the upgrade's result also arrives through onPurchasesUpdated.
        application = act;
        RLog.info(TAG, String.format(Locale.ENGLISH, "---updateSubscription uid = %d,oldProductId = %s, newProductId = %s," +
                "prorationMode = %d,payload = %s---", uid, oldProductId, newProductId, prorationMode, payload));

        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        callback.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        // newProductId is passed first and becomes requestUpdateSubscription's
                        // productId parameter, which is the SKU that gets queried and bought.
                        // oldProductId is the subscription being replaced.
                        requestUpdateSubscription(act, newProductId, oldProductId, uid, prorationMode,
                                payload, isSetAccountId);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    callback.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    callback.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //正式提起支付的行为
            requestUpdateSubscription(act, newProductId, oldProductId, uid, prorationMode, payload, isSetAccountId);
        }
    }

    /**
     * Finds an in-app purchase in the purchase history by product id, using the same
     * connect-then-query rules. It returns true either way and answers through iResult.
     */
    @Override
    public boolean queryHistoryPurchaseByProductId(final String product, final IResult<PurchaseInfo> iResult) {
        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        queryHistoryPurchaseByProductIdInternal(product, iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //已连接，直接查询
            queryHistoryPurchaseByProductIdInternal(product, iResult);
        }
        return true;
    }

    private void queryHistoryPurchaseByProductIdInternal(final String product, final IResult<PurchaseInfo> iResult) {
        // Walks the history records in the order the library returns them and reports the first
        // one whose SKU equals product. The return keeps iResult from being called a second time.
        billingClient.get().queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (response, purchasesList) -> {
            if (response.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                for (PurchaseHistoryRecord purchase : purchasesList) {
                    if (product.equals(purchase.getSku())) {
                        iResult.onSuccess(new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()), null);
                        return;
                    }
                }
            }
            // Reached when the query failed, the list was null or no record matched. In the
            // no-match case the code passed is the OK response code itself, with the message
            // "query fail!".
            iResult.onFail(response.getResponseCode(), "query fail!", null);
        });
    }

    /**
     * Fetches store details for a list of SKUs of one type and converts them to SkuDetailInfo. A
     * null iResult ends the call at once. It returns false on every path and delivers results only
     * through iResult.
     */
    public boolean querySkuDetails(final Context act, final List<String> skusList, final String skuType,
                                   @Nullable final IResult<List<SkuDetailInfo>> iResult) {
        if (iResult == null) {
            return false;
        }
        application = act;
        //校验和google连接是否正常
        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        querySkuDetailsInternal(skusList, skuType, iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            querySkuDetailsInternal(skusList, skuType, iResult);
        }
        return false;
    }

    /**
     * 查询谷歌在线商店的商品信息，并转换为SkuDetailInfo回调
     *
     * @param skusList
     * @param skuType
     * @param iResult
     */
    private void querySkuDetailsInternal(List<String> skusList, String skuType, final IResult<List<SkuDetailInfo>> iResult) {
        SkuDetailsParams skuDetailsParams = getSkuDetailsParams(skusList, skuType);
        // Created outside the listener and filled inside it. The listener reports it once, after
        // the whole response has been copied.
        final List<SkuDetailInfo> skuInfoList = new ArrayList<>();
        //查询商品详情
        billingClient.get().querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
            // Null entries in the response are skipped. An OK response with no entries still gives
            // onSuccess, with an empty list.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails details : skuDetailsList) {
                    if (details != null) {
                        SkuDetailInfo info = new SkuDetailInfo();
                        // Copies each SkuDetails field one to one. Micros fields keep the
                        // library's unit of millionths, so a price of 0.99 arrives as 990000 in
                        // priceAmountMicros.
                        info.description = details.getDescription();
                        info.freeTrialPeriod = details.getFreeTrialPeriod();
                        info.introductoryPrice = details.getIntroductoryPrice();
                        info.introductoryPriceAmountMicros = details.getIntroductoryPriceAmountMicros();
                        info.introductoryPriceCycles = details.getIntroductoryPriceCycles();
                        info.price = details.getPrice();
                        info.priceAmountMicros = details.getPriceAmountMicros();
                        info.priceCurrencyCode = details.getPriceCurrencyCode();
                        info.sku = details.getSku();
                        info.subscriptionPeriod = details.getSubscriptionPeriod();
                        info.title = details.getTitle();
                        info.type = details.getType();
                        skuInfoList.add(info);
                    }
                }
                iResult.onSuccess(skuInfoList, null);
            } else {
                // Failure carries the billing response code with a fixed message, and no partial
                // list is passed.
                iResult.onFail(billingResult.getResponseCode(), "querySkuDetails fail!", null);
            }
        });
    }

    /**
     * @param skusList 用于请求的商品名称集合
     * @param skuType  具体类型可查看BillingClient.SkuType
     * @return
     */
    private SkuDetailsParams getSkuDetailsParams(List<String> skusList, String skuType) {
        return SkuDetailsParams.newBuilder()
                .setSkusList(skusList)
                .setType(skuType)
                .build();
    }

    @Override
    public boolean isPayingStatus() {
        // True from the moment startPay launches a flow until onPurchasesUpdated runs with a
        // registered callback.
        return isPayStatus;
    }

    /**
     * desc:执行支付行为，查询商品，满足拉起支付的条件
     *
     * @param act
     * @param productId        商品id
     * @param payload          开发者存储的数据,一般是role_id
     * @param uid              用户id
     * @param isSetAccountId
     * @return
     */
    private int requestPayInternal(final Activity act, final String productId, final String payload, final long uid, final boolean isSetAccountId) {
        // Queries details for exactly one in-app SKU, because launchBillingFlow needs a SkuDetails
        // object rather than a product id string. The 0 returned below is produced before the
        // asynchronous query finishes.
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams skuDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
        billingClient.get().querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK response with no entries means no details came back for productId. The
                    // shared callback gets ERROR_PURCHASES_INFO_EMPTY and no billing UI is opened.
                    if (list.size() == 0) {
                        RLog.error(TAG, "onSkuDetailsResponse skuDetails is empty!!!");
                        if (payCallback != null) {
                            payCallback.onFail(GPInAppBillingStatus.ERROR_PURCHASES_INFO_EMPTY.getCode(), GPInAppBillingStatus.ERROR_PURCHASES_INFO_EMPTY.getMessage(), null);
                        }
                        return;
                    }
                    // Uses the first details entry; with a single SKU requested, that is the entry
                    // for productId.
                    BillingFlowParams flowParams = getBillingFlowParams(productId, payload, uid, isSetAccountId, list.get(0));
                    startPay(act, flowParams, payload, productId);
                }
            }
        });
        return 0;
    }

    /**
     * desc:执行支付流程
     *
     * @param act
     * @param flowParams 具体的参数
     * @param payload    扩展参数,如果存在，服务有效
     * @param productId
     */
    private int startPay(Activity act, BillingFlowParams flowParams, String payload, String productId) {
        // Saves the payload in the private SharedPreferences file SP_NAME_TMP under SP_KEY_PL_
        // plus the product id; product coin_100, for example, is stored under SP_KEY_PL_coin_100.
        // Each product has one slot, so a later payment for the same product overwrites it.
        // commit() writes synchronously, so the value is stored before the billing UI opens. If
        // saving fails, the error is logged and the payment still launches.
        try {
            String SP_NAME_PAYLOAD = "SP_NAME_TMP";
            String SP_KEY_PAYLOAD = "SP_KEY_PL_" + productId;
            SharedPreferences sp = act.getSharedPreferences(SP_NAME_PAYLOAD, Context.MODE_PRIVATE);
            sp.edit().putString(SP_KEY_PAYLOAD, payload).commit();
            RLog.info(TAG, "savePay: (" + SP_KEY_PAYLOAD + ")" + payload);
        } catch (Exception e) {
            RLog.error(TAG, String.format(Locale.ENGLISH, "---startPay save error = %s", e.toString()));
            e.printStackTrace();
        }
        // launchBillingFlow's response code is returned, but onPayStart and isPayStatus = true
        // follow whatever that code is. The flag stays true until onPurchasesUpdated clears it.
        int code = billingClient.get().launchBillingFlow(act, flowParams).getResponseCode();
        payCallback.onPayStart();
        isPayStatus = true;
        return code;
    }

    /**
     * desc:获取一个BillingFlowParams对象，开发者提供支付所需的必要参数,需要注意skuType跟skuDetailsParams设置的需要一致(服务器设置的商品类型)
     *
     * @param productId      商品id
     * @param payload        拓展内容
     * @param uid
     * @param isSetAccountId
     * @param skuDetails
     * @return
     */
    private BillingFlowParams getBillingFlowParams(String productId, String payload, long uid, boolean isSetAccountId, SkuDetails skuDetails) {
        //obfuscatedAccountId
        //设置账号id，打码的参数为uid的md5码
        String MD5Uid = MD5Utils.md5(String.valueOf(uid));

        BillingFlowParams flowParams;
        if (isSetAccountId) {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(MD5Uid)
                    .build();
        } else {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
        }
        return flowParams;
    }

    /**
     * 该流程就是订阅支付的流程
     * @param act
     * @param productId 商品id
     * @param payload 开发者存储的数据,一般是role_id
     *  @param uid 用户id
     * @param isSetAccountId
     * @return
     */
    private int requestPaySubscription(final Activity act, final String productId, final String payload, final long uid, final boolean isSetAccountId) {
        // Subscription support is checked synchronously first. If it is unsupported, the method
        // logs the debug message and returns that response code without querying or launching
        // anything.
        final BillingResult r = billingClient.get().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int resCode = r.getResponseCode();
        if (resCode != BillingClient.BillingResponseCode.OK) {
            RLog.info(TAG, String.format(Locale.ENGLISH, "requestPaySubscription %s", r.getDebugMessage()));
            return resCode;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams skuDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.SUBS)
                        .build();
        billingClient.get().querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Uses the first details entry for the single SUBS SKU requested. startPay
                    // then stores the payload and launches the flow exactly as for in-app
                    // purchases.
                    BillingFlowParams flowParams = getPaySubscriptionBillingFlowParams(productId, payload, uid, isSetAccountId, list.get(0));
                    //内置了sharePreference存储payload的行为
                    startPay(act, flowParams, payload, productId);
                }
            }
        });
        return 0;
    }

    private BillingFlowParams getPaySubscriptionBillingFlowParams(String productId, String payload, long uid, boolean isSetAccountId, SkuDetails skuDetails) {
        String MD5Uid = MD5Utils.md5(String.valueOf(uid));
        BillingFlowParams flowParams;
        if (isSetAccountId) {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(MD5Uid)
                    .build();
        } else {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
        }
        return flowParams;
    }

    /**
     * desc:商品更新
     *
     * @param act            Activity
     * @param productId      新的商品productId
     * @param oldProductId   旧的商品productId
     * @param uid            uid
     * @param prorationMode  更新模式
     * @param payload        客户自定义的数据，一般是role_id
     * @param isSetAccountId 是否需要设置用户账号uid
     * @return
     */
    private int requestUpdateSubscription(final Activity act, final String productId, final String oldProductId, final long uid, final int prorationMode,
                                          final String payload, final boolean isSetAccountId) {
        // Same subscription feature check as requestPaySubscription. The SKU queried here is the
        // new product, so startPay saves the payload under the new product id.
        final BillingResult r = billingClient.get().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int resCode = r.getResponseCode();
        if (resCode != BillingClient.BillingResponseCode.OK) {
            RLog.info(TAG, String.format(Locale.ENGLISH, "requestUpdateSubscription %s", r.getDebugMessage()));
            return resCode;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams skuDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.SUBS)
                        .build();
        billingClient.get().querySkuDetailsAsync(skuDetailsParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                BillingFlowParams flowParams = getUpdateSubscriptionBillingFlowParams(productId, oldProductId,
                        payload, uid, prorationMode, isSetAccountId,
                        list.get(0));
                startPay(act, flowParams, payload, productId);
            }
        });
        return 0;
    }

    /**
     * Adds the SKU being replaced and the caller's prorationMode, passed through unchanged, to the
     * usual SkuDetails and optional MD5 account id. The old subscription is identified only by
     * oldProductId here.
     */
    private BillingFlowParams getUpdateSubscriptionBillingFlowParams(String productId, String oldProductId,
                                                                     String payload, long uid, int prorationMode,
                                                                     boolean isSetAccountId, SkuDetails skuDetails) {
        String MD5Uid = MD5Utils.md5(String.valueOf(uid));
        BillingFlowParams flowParams;
        if (isSetAccountId) {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setOldSku(oldProductId, "")
                    .setReplaceSkusProrationMode(prorationMode)
                    .setObfuscatedAccountId(MD5Uid)
                    .build();
        } else {
            flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setOldSku(oldProductId, "")
                    .setReplaceSkusProrationMode(prorationMode)
                    .build();
        }
        return flowParams;
    }

    /**
     * desc:挂单进行消耗掉
     *
     * @param info
     * @param result
     */
    private void doHangJobInternal(PurchaseInfo info, final IResult<String> result) {
        try {
            // The stored JSON and signature are parsed back into a Purchase only to get the
            // purchase token for consumeAsync. Malformed JSON throws, lands in the catch below and
            // is reported as code -1.
            Purchase purchase = new Purchase(info.data, info.signature);
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.get().consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                RLog.info(TAG, String.format(Locale.ENGLISH, "onConsumeResponse responseCode = %d,purchaseToken=%s", billingResult.getResponseCode(), purchaseToken));
                // result may be null; the consume still runs, and only the log records its
                // outcome. On OK the consumed token goes to onSuccess; otherwise the billing
                // response code goes to onFail.
                if (result != null) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        RLog.info(TAG, String.format(Locale.ENGLISH, "onConsumeResponse---onSuccess responseCode = %d, purchaseToken=%s", billingResult.getResponseCode(), purchaseToken));
                        result.onSuccess(purchaseToken, null);
                    } else {
                        RLog.error(TAG, String.format(Locale.ENGLISH, "onConsumeResponse---onFail responseCode = %d, purchaseToken=%s", billingResult.getResponseCode(), purchaseToken));
                        result.onFail(billingResult.getResponseCode(), "consume fail", null);
                    }
                }
            });
        } catch (Exception e) {
            RLog.error(TAG, "onPaySuccess errorMsg = " + e.getMessage());
            if (result != null) {
                result.onFail(-1, "consume fail! Exception:" + e.getMessage(), null);
            }
        }
    }

    /**
     * desc:查询是否有挂单（未消耗的购买）
     *
     * @param skuType {@link com.android.billingclient.api.BillingClient.SkuType#INAPP} or {@link com.android.billingclient.api.BillingClient.SkuType#SUBS}
     * @param iResult
     */
    private boolean hasHangJobInternal(Context context, String skuType, IResult<List<PurchaseInfo>> iResult) {
        // queryPurchases returns its result synchronously, so iResult is called on the calling
        // thread before this method returns.
        Purchase.PurchasesResult result = billingClient.get().queryPurchases(skuType);
        return onHasHangJobInternal(context, result, iResult);
    }

    private boolean onHasHangJobInternal(Context context, Purchase.PurchasesResult result, IResult<List<PurchaseInfo>> iResult) {
        // There are three outcomes. OK with purchases gives onSuccess with one PurchaseInfo per
        // purchase, in list order; two open purchases, for example, give a list of two. OK with a
        // null or empty list gives onFail with QUERY_RESULT_IS_EMPTY (301). Any other code goes to
        // onFail unchanged. The method returns true for both OK cases and false otherwise.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> list = result.getPurchasesList();
            if (list != null && list.size() != 0) {
                List<PurchaseInfo> resultList = new ArrayList<>();
                for (Purchase purchase : list) {
                    String data = purchase.getOriginalJson();
                    String sign = purchase.getSignature();
                    resultList.add(new PurchaseInfo(data, sign));
                }
                RLog.info(TAG, "resultList size: " + resultList.size());
                iResult.onSuccess(resultList, null);
            } else {
                iResult.onFail(QUERY_RESULT_IS_EMPTY, " List size=0", null);
            }
            return true;
        }
        iResult.onFail(result.getResponseCode(), "query fail!", null);
        return false;
    }


    /**
     * Consumes all open in-app purchases after the usual connect-if-needed step, with the same
     * setup-failure, disconnect and timeout reporting as the other entry points.
     */
    @Override
    public void clearHangPayJob(Context act, int type, final IResult<PurchaseInfo> iResult) {
        //先打通通信链路
        application = act;
        if (!isReady()) {
            //先进行连接验证
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode == GPInAppBillingStatus.BILLING_UNAVAILABLE.code) {
                        //付费流程不可用
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.message, null);
                    } else {
                        clearAllHangPayJobInternal(iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.code, GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(), null);
                }

                @Override
                public void onTimeOut() {
                    // too much time on connecting to google play
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.code, GPInAppBillingStatus.SERVICE_TIMEOUT.message, null);
                }
            });
        } else {
            //已连接，直接清理
            clearAllHangPayJobInternal(iResult);
        }
    }

    private void clearAllHangPayJobInternal(final IResult<PurchaseInfo> iResult) {
        // Only INAPP purchases are queried. A non-OK code, or a null or empty list (reported with
        // -1), fails the request before anything is consumed.
        Purchase.PurchasesResult result = billingClient.get().queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            iResult.onFail(result.getResponseCode(), "BillingResponse not ok", null);
            return;
        }

        List<Purchase> purchaseList = result.getPurchasesList();
        if (purchaseList == null || purchaseList.isEmpty()) {
            iResult.onFail(-1, "no unConsume pay", null);
            return;
        }
        try {
            // Each open purchase is rebuilt and consumed separately. Every consume response
            // triggers its own onSuccess carrying that purchase, so three open purchases produce
            // three onSuccess calls; the billing response code is only logged.
            for (Purchase pendingPurchase : purchaseList) {
                final Purchase purchase = new Purchase(pendingPurchase.getOriginalJson(), pendingPurchase.getSignature());
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.get().consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                    RLog.info(TAG, String.format(Locale.ENGLISH, "onConsumeResponse responseCode = %d,purchaseToken=%s", billingResult.getResponseCode(), purchaseToken));
                    iResult.onSuccess(new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()), null);
                });
            }
        } catch (Exception e) {
            RLog.error(TAG, "onPaySuccess errorMsg = " + e.getMessage());
        }
    }

    /**
     * Tells whether the shared client currently has a live connection to the billing service;
     * every connect-then-act entry point branches on this result.
     */
    private boolean isReady() {
        return billingClient.get().isReady();
    }

    private void startConnection(final IBillingClientConnectCallback callback) {
        // The timeout is armed before startConnection is called. Both listener callbacks cancel it
        // first, so onTimeOut fires only if neither a setup result nor a disconnect arrives within
        // 60 seconds.
        final GpConnectTaskInfo gpConnectTaskInfo = new GpConnectTaskInfo(callback);
        //建立通道连接
        billingClient.get().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                gpConnectTaskInfo.release();
                callback.onSetupFinished(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                gpConnectTaskInfo.release();
                callback.onDisconnected();
            }
        });
    }

    /**
     * 连接时的超时检测
     */
    private static class GpConnectTaskInfo {
        /**
         * Arms a 60-second timer when created that calls the connect callback's onTimeOut;
         * release() removes the timer. As a static nested class it holds only the callback, not
         * the PayMethodImpl instance.
         */
        IBillingClientConnectCallback callback;

        GpConnectTaskInfo(IBillingClientConnectCallback cb) {
            callback = cb;
            // timeoutTask is a field initializer, and Java runs field initializers before the
            // constructor body, so the Runnable already exists when it is posted here.
            ThreadPool.getDefault().mainThreadIO().postDelay(timeoutTask, CONNECT_TIME_OUT);
        }

        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                callback.onTimeOut();
            }
        };

        void release() {
            // Removes the pending timeout by the same Runnable instance that was posted, which is
            // why timeoutTask is kept as a field.
            ThreadPool.getDefault().mainThreadIO().removeCallback(timeoutTask);
        }
    }

}
