/*
 * Calls each public PayMethodImpl entry point in turn on one Robolectric activity, printing every
 * callback under its job label. Most calls are followed by idling the main looper, since billing
 * answers are posted there. The foreground case instead steps the looper task by task until a
 * dialog is open, then advances the clock 15 seconds. One generic Printer serves every callback
 * type.
 */
package com.yy.mobile.framework.revenue.gppay;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.yy.mobile.framework.revenuesdk.baseapi.PayCallBackBean;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;
import com.yy.mobile.framework.revenuesdk.payapi.IAcknowledgeCallback;
import com.yy.mobile.framework.revenuesdk.payapi.IPayCallback;
import com.yy.mobile.framework.revenuesdk.payapi.bean.ProductInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.SkuDetailInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The example: it does the SDK's part under Robolectric, runs each job once on the stand-in
 * store's listed products and prints what each callback receives. The stand-in answers unpaid, so
 * purchases end in the cancel code and nothing is pending. Run it with -Dtest=PayExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    /**
     * One instance for the whole run, so whatever state it keeps carries over from job to job.
     */
    private final PayMethodImpl pay = new PayMethodImpl();

    @Test
    public void run() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A JSON payload whose developerPayload and chOrderId fields PayTokenCache parses apart;
        // later jobs pass plain text instead.
        String payload = "{\"developerPayload\":\"role_7\",\"chOrderId\":\"ch-1\"}";

        pay.requestPay(act, 42, "gem_100", payload, true, print("1 requestPay gem_100"));
        idle();
        ProductInfo unknown = new ProductInfo();
        unknown.productId = "gem_999";
        // gem_999 isn't listed, so this job fails with ERROR_PURCHASES_INFO_EMPTY before any
        // onPayStart.
        pay.requestPay(act, 42, unknown, payload, true, print("1 requestPay gem_999"));
        idle();
        pay.requestSubscription(act, 42, "vip_monthly", "role_7", true, print("2 requestSubscription"));
        idle();
        pay.updateSubscription(act, 42, "vip_monthly", "vip_yearly", 1, "role_7", true, print("3 updateSubscription"));
        idle();

        pay.requestPay(act, 42, "gem_500", "role_7", false, print("4 appHasReturnToForegroud"));
        // Stepping one task at a time stops once the flow is marked paying, before its result is
        // delivered, so the foreground signal meets an open dialog.
        while (!pay.isPayingStatus()) {
            shadowOf(getMainLooper()).runOneTask();
        }
        pay.appHasReturnToForegroud();
        // After 15 seconds the job prints the PAY_DIALOG_EXIT_WITHOUT_CALLBACK failure; idling
        // also runs the flow's remaining tasks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));

        // These queries are not idled one by one; their answers print together when the next
        // idle() runs.
        pay.hasHangPayJobs(act, print("5 hasHangPayJobs"));
        pay.hasHangSubscribeJobs(act, print("5 hasHangSubscribeJobs"));
        pay.queryHistoryPurchaseBySkuType(act, "inapp", print("5 queryHistoryPurchaseBySkuType inapp"));
        // other is neither inapp nor subs, which the tests expect to fail with -1.
        pay.queryHistoryPurchaseBySkuType(act, "other", print("5 queryHistoryPurchaseBySkuType other"));
        pay.doHangJob(act, "GPA.none", new PurchaseInfo("{\"purchaseToken\":\"none\"}", ""), print("6 doHangJob"));
        idle();
        pay.clearHangPayJob(act, 0, print("7 clearHangPayJob"));
        // Returns a boolean at once, so no idle is needed; under Robolectric it is false.
        System.out.println("8 isSupported: " + pay.isSupported(act));
        // The acknowledge and history answers queue until the final idle().
        pay.acknowledgePurchase("none", print("9 acknowledgePurchase"));
        pay.queryHistoryPurchaseByProductId("gem_100", print("10 queryHistoryPurchaseByProductId"));
        // querySkuDetails isn't declared by DefaultPayMethod, which is why pay has the
        // PayMethodImpl type.
        pay.querySkuDetails(act, Arrays.asList("gem_100", "gem_500", "vip_monthly"), "inapp", print("11 querySkuDetails"));
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Generic, so type inference fits one Printer to each callback type, from IResult<String> to
     * IPayCallback<PurchaseInfo>.
     */
    private static <T> Printer<T> print(String job) {
        return new Printer<>(job);
    }

    /**
     * Implementing IAcknowledgeCallback as well lets acknowledgePurchase take print() like every
     * other job.
     */
    private static class Printer<T> implements IPayCallback<T>, IAcknowledgeCallback {
        private final String job;

        Printer(String job) {
            this.job = job;
        }

        @Override
        public void onSuccess(T result, PayCallBackBean bean) {
            System.out.println(job + " onSuccess: " + describe(result));
        }

        @Override
        public void onFail(int code, String failReason, PayCallBackBean bean) {
            System.out.println(job + " onFail: " + code + " " + failReason);
        }

        @Override
        public void onPayStart() {
            System.out.println(job + " onPayStart");
        }

        @Override
        public void onPayStatus(PurchaseStatus status, PayCallBackBean bean) {
            System.out.println(job + " onPayStatus: " + status);
        }

        @Override
        public void onAcknowledgeResult(int code, String msg) {
            System.out.println(job + " onAcknowledgeResult: " + code + " " + msg);
        }

        /**
         * A purchase becomes its data JSON, and a sku detail its sku, title and price. A list
         * becomes one indented line per item, by recursion. Anything else, null included, goes
         * through String.valueOf, so a null result prints null.
         */
        private static String describe(Object result) {
            if (result instanceof PurchaseInfo) {
                return ((PurchaseInfo) result).data;
            }
            if (result instanceof SkuDetailInfo) {
                SkuDetailInfo info = (SkuDetailInfo) result;
                return info.sku + " " + info.title + " " + info.price;
            }
            if (result instanceof List) {
                StringBuilder sb = new StringBuilder();
                for (Object item : (List<?>) result) {
                    sb.append("\n  ").append(describe(item));
                }
                return sb.toString();
            }
            return String.valueOf(result);
        }
    }
}
