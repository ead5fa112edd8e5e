/*
 * Abstract contract for one payment channel, which PayMethodImpl implements. It covers starting
 * purchases, subscriptions and upgrades, listing and consuming pending purchases, acknowledging
 * tokens and reading history. Asynchronous outcomes reach the caller through IResult, IPayCallback
 * or IAcknowledgeCallback.
 */
package com.yy.mobile.framework.revenuesdk.payapi.payservice;

import android.app.Activity;
import android.content.Context;

import com.yy.mobile.framework.revenuesdk.baseapi.IResult;
import com.yy.mobile.framework.revenuesdk.payapi.IAcknowledgeCallback;
import com.yy.mobile.framework.revenuesdk.payapi.IPayCallback;
import com.yy.mobile.framework.revenuesdk.payapi.bean.ProductInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;

import java.util.List;

/**
 * desc:一种支付方式，SDK创建它并调用这些方法
 */
public abstract class DefaultPayMethod {
    /**
     * The SDK's foreground signal; in PayMethodImplTest it starts a 15-second wait that ends in
     * PAY_DIALOG_EXIT_WITHOUT_CALLBACK if the dialog never answered.
     */
    public abstract void appHasReturnToForegroud();

    public abstract boolean hasHangPayJobs(Context act, IResult<List<PurchaseInfo>> iResult);

    public abstract boolean hasHangSubscribeJobs(Context act, IResult<List<PurchaseInfo>> iResult);

    public abstract boolean queryHistoryPurchaseBySkuType(Context act, String skuType, IResult<List<PurchaseInfo>> iResult);

    /**
     * Takes the order id beside the purchase so the matching PayTokenCache entry can be dropped;
     * tests expect the purchase token as the success result.
     */
    public abstract boolean doHangJob(Context context, String orderId, PurchaseInfo info, IResult<String> result);

    public abstract boolean isSupported(Context context);

    public abstract void requestPay(Activity act, long uid, ProductInfo productInfo, String payload, boolean isSetAccountId,
                                    IPayCallback<PurchaseInfo> callback);

    /**
     * Same as the overload above, but takes a bare product id instead of a ProductInfo.
     */
    public abstract void requestPay(Activity act, long uid, String productId, String payload, boolean isSetAccountId,
                                    IPayCallback<PurchaseInfo> callback);

    public abstract void requestSubscription(Activity act, long uid, String productId, String payload, boolean isSetAccountId,
                                             IPayCallback<PurchaseInfo> callback);

    public abstract void acknowledgePurchase(String purchaseToken, IAcknowledgeCallback callback);

    public abstract void updateSubscription(Activity act, long uid, String oldProductId, String newProductId, int prorationMode,
                                            String payload, boolean isSetAccountId, IPayCallback<PurchaseInfo> callback);

    public abstract boolean queryHistoryPurchaseByProductId(String product, IResult<PurchaseInfo> iResult);

    public abstract boolean isPayingStatus();

    /**
     * type picks which purchases to clear; tests pass 0 and see each in-app purchase consumed,
     * with one onSuccess apiece.
     */
    public abstract void clearHangPayJob(Context act, int type, IResult<PurchaseInfo> iResult);
}
