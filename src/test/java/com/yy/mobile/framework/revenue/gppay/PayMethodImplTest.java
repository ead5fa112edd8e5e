/*
 * Checks PayMethodImpl against StandInStore under Robolectric. Each test resets the store and
 * builds an activity and a fresh PayMethodImpl. It then calls an entry point and idles the main
 * looper so queued billing answers reach a Recorder. StandInStore.payNextFlow makes the next
 * purchase flow pay; without it the flow ends in USER_CANCELED. Timed cases advance the looper
 * clock instead of idling, to pin the 15-second dialog wait and the 60-second connection timeout.
 */
package com.yy.mobile.framework.revenue.gppay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.StandInStore;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;
import com.yy.mobile.framework.revenuesdk.payapi.bean.ProductInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.SkuDetailInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayMethodImplTest {
    /**
     * Uid for every purchase; with isSetAccountId true, its MD5 must appear in the purchase's
     * account id field.
     */
    private static final long UID = 42;
    /** The MD5 of "42". */
    private static final String OBFUSCATED_UID = "a1d0c6e83f027327d8461063f4ac58a6";

    private Activity activity;
    private PayMethodImpl pay;

    @Before
    public void setUp() {
        // StandInStore's state is static, so it is reset first to keep purchases and canned
        // answers from leaking between tests.
        StandInStore.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pay = new PayMethodImpl();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Throws if data isn't a JSON object, which fails the test at that point.
     */
    private static JSONObject json(PurchaseInfo info) throws Exception {
        return new JSONObject(info.data);
    }

    private Recorder<PurchaseInfo> buy(String productId, String payload) {
        // payNextFlow arms only the next flow to pay.
        StandInStore.payNextFlow();
        ProductInfo product = new ProductInfo();
        product.productId = productId;
        Recorder<PurchaseInfo> callback = new Recorder<>();
        // Goes through the ProductInfo overload with isSetAccountId true.
        pay.requestPay(activity, UID, product, payload, true, callback);
        idle();
        return callback;
    }

    private Recorder<PurchaseInfo> subscribe(String productId, String payload) {
        StandInStore.payNextFlow();
        Recorder<PurchaseInfo> callback = new Recorder<>();
        // isSetAccountId is false here, which subscriptionTakesPlainTextPayloadWhole relies on.
        pay.requestSubscription(activity, UID, productId, payload, false, callback);
        idle();
        return callback;
    }

    private Recorder<List<PurchaseInfo>> pending(String skuType) {
        Recorder<List<PurchaseInfo>> result = new Recorder<>();
        // skuType is inapp, subs or, for the error case, anything else.
        pay.queryHistoryPurchaseBySkuType(activity, skuType, result);
        idle();
        return result;
    }

    @Test
    public void paidPurchaseCarriesPayloadAndIsKept() throws Exception {
        // The JSON payload is split: developerPayload and chOrderId reach the purchase data as
        // separate fields.
        Recorder<PurchaseInfo> callback = buy("gem_100", "{\"developerPayload\":\"role_7\",\"chOrderId\":\"ch-1\"}");

        assertTrue(callback.started);
        // Paying state has already ended because idle() delivered the result.
        assertFalse(pay.isPayingStatus());
        JSONObject data = json(callback.successes.get(0));
        assertEquals("gem_100", data.getString("productId"));
        assertEquals("role_7", data.getString("developerPayload"));
        assertEquals("ch-1", data.getString("chOrderId"));
        assertEquals(OBFUSCATED_UID, data.getString("obfuscatedAccountId"));
        // Reads the order-id file by its literal name to check that savePayToken ran with this
        // orderId and the same data string.
        String kept = activity.getSharedPreferences("SP_NAME_PAY_TOKEN", Context.MODE_PRIVATE)
                .getString(data.getString("orderId"), null);
        assertEquals(callback.successes.get(0).data, new JSONObject(kept).getString("data"));
        // One TraceReport log line: the flow's trace was reported exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("TraceReport").size());
    }

    @Test
    public void subscriptionTakesPlainTextPayloadWhole() throws Exception {
        // A plain-text payload becomes developerPayload whole with no chOrderId, as
        // PayTokenCache's parsers treat non-JSON input.
        JSONObject data = json(subscribe("vip_monthly", "role_7").successes.get(0));

        assertEquals("vip_monthly", data.getString("productId"));
        assertEquals("role_7", data.getString("developerPayload"));
        assertFalse(data.has("chOrderId"));
        // No account id field, because subscribe passes isSetAccountId false.
        assertFalse(data.has("obfuscatedAccountId"));
    }

    @Test
    public void updateSubscriptionReplacesTheOldOne() throws Exception {
        // vip_monthly is owned first so the update has an old subscription to replace.
        subscribe("vip_monthly", "role_7");
        StandInStore.payNextFlow();
        Recorder<PurchaseInfo> callback = new Recorder<>();
        // A fresh payNextFlow makes the upgrade flow pay; prorationMode 1 is passed as is.
        pay.updateSubscription(activity, UID, "vip_monthly", "vip_yearly", 1, "role_7", true, callback);
        idle();

        assertEquals("vip_yearly", json(callback.successes.get(0)).getString("productId"));
        List<PurchaseInfo> owned = pending(BillingClient.SkuType.SUBS).successes.get(0);
        // One owned subscription, vip_yearly: the old one was replaced, not kept beside the new
        // one.
        assertEquals(1, owned.size());
        assertEquals("vip_yearly", json(owned.get(0)).getString("productId"));
    }

    @Test
    public void dialogClosedWithoutResultFailsFifteenSecondsLater() {
        // No payNextFlow, and the looper is stepped rather than idled, so the flow is caught while
        // its dialog is open.
        Recorder<PurchaseInfo> callback = new Recorder<>();
        pay.requestPay(activity, UID, "gem_100", "role_7", false, callback);
        while (!callback.started) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(pay.isPayingStatus());

        pay.appHasReturnToForegroud();
        int exit = GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.code;
        // At 14 seconds the exit failure must not be there yet and at 15 it must, which pins the
        // wait to 15 seconds. contains is used because idling also runs the flow's own queued
        // tasks, which may add a failure of their own.
        idleFor(14);
        assertFalse(callback.failures.contains(exit));
        idleFor(1);
        assertTrue(callback.failures.contains(exit));

        // A second foreground signal after the failure must add nothing, so the wait isn't
        // re-armed once the flow is over.
        int reported = callback.failures.size();
        pay.appHasReturnToForegroud();
        idleFor(15);
        assertEquals(reported, callback.failures.size());
    }

    @Test
    public void pendingPurchasesAreListedByType() throws Exception {
        // One in-app purchase and one subscription, so each type's list must hold only its own.
        buy("gem_100", "role_7");
        subscribe("vip_monthly", "role_7");

        List<PurchaseInfo> inApp = pending(BillingClient.SkuType.INAPP).successes.get(0);
        List<PurchaseInfo> subs = pending(BillingClient.SkuType.SUBS).successes.get(0);
        assertEquals(1, inApp.size());
        assertEquals("gem_100", json(inApp.get(0)).getString("productId"));
        assertEquals(1, subs.size());
        assertEquals("vip_monthly", json(subs.get(0)).getString("productId"));
    }

    @Test
    public void doHangJobForgetsTokenAndConsumes() throws Exception {
        // As the first call, it also hands its context to the billing client that later flows use.
        Recorder<String> unreadable = new Recorder<>();
        pay.doHangJob(activity, "GPA.none", new PurchaseInfo("not json", ""), unreadable);
        idle();
        // Purchase data that isn't JSON fails with -1.
        assertEquals(Collections.singletonList(-1), unreadable.failures);

        PurchaseInfo info = buy("gem_100", "role_7").successes.get(0);
        String orderId = json(info).getString("orderId");
        Recorder<String> result = new Recorder<>();
        pay.doHangJob(activity, orderId, info, result);
        idle();

        // Success carries the purchase token; afterwards the PayTokenCache entry is gone, and the
        // in-app query fails with 301 rather than giving an empty list.
        assertEquals(json(info).getString("purchaseToken"), result.successes.get(0));
        assertNull(activity.getSharedPreferences("SP_NAME_PAY_TOKEN", Context.MODE_PRIVATE).getString(orderId, null));
        assertEquals(Collections.singletonList(301), pending(BillingClient.SkuType.INAPP).failures);

        Recorder<String> again = new Recorder<>();
        // Consuming the same purchase twice fails with ITEM_NOT_OWNED rather than succeeding
        // quietly.
        pay.doHangJob(activity, orderId, info, again);
        idle();
        assertEquals(Collections.singletonList(BillingResponseCode.ITEM_NOT_OWNED), again.failures);
    }

    @Test
    public void clearHangPayJobConsumesEveryInAppPurchase() {
        // Two in-app purchases and a subscription: type 0 consumes both in-app ones, with one
        // onSuccess each, and leaves the subscription.
        buy("gem_100", "role_7");
        buy("gem_500", "role_7");
        subscribe("vip_monthly", "role_7");
        Recorder<PurchaseInfo> cleared = new Recorder<>();
        pay.clearHangPayJob(activity, 0, cleared);
        idle();

        assertEquals(2, cleared.successes.size());
        assertEquals(Collections.singletonList(301), pending(BillingClient.SkuType.INAPP).failures);
        assertEquals(1, pending(BillingClient.SkuType.SUBS).successes.get(0).size());
        Recorder<PurchaseInfo> none = new Recorder<>();
        // With nothing left to clear, there is one onFail with -1.
        pay.clearHangPayJob(activity, 0, none);
        idle();
        assertEquals(Collections.singletonList(-1), none.failures);
    }

    @Test
    public void isSupportedAsksPlayServices() {
        // Robolectric has no Play Store, so Play services answers SERVICE_INVALID.
        assertFalse(pay.isSupported(activity));
    }

    @Test
    public void acknowledgePassesBillingAnswerOn() throws Exception {
        String token = json(buy("gem_100", "role_7").successes.get(0)).getString("purchaseToken");
        Recorder<Void> callback = new Recorder<>();
        pay.acknowledgePurchase(token, callback);
        // Both requests queue before one idle(), and the answers come in call order: OK for the
        // owned token, ITEM_NOT_OWNED for the unknown one.
        pay.acknowledgePurchase("unknown", callback);
        idle();

        assertEquals(Arrays.asList(BillingResponseCode.OK, BillingResponseCode.ITEM_NOT_OWNED), callback.acknowledged);
    }

    @Test
    public void historyFindsFirstRecordOfProduct() throws Exception {
        buy("gem_100", "role_7");
        Recorder<PurchaseInfo> found = new Recorder<>();
        Recorder<PurchaseInfo> missing = new Recorder<>();
        // Only gem_100 was bought; for gem_500 the failure code is OK rather than an error code.
        pay.queryHistoryPurchaseByProductId("gem_100", found);
        pay.queryHistoryPurchaseByProductId("gem_500", missing);
        idle();

        assertEquals("gem_100", json(found.successes.get(0)).getString("productId"));
        assertEquals(Collections.singletonList(BillingResponseCode.OK), missing.failures);
    }

    @Test
    public void skuDetailsOfListedProductsOfThatType() {
        Recorder<List<SkuDetailInfo>> result = new Recorder<>();
        // Asks for SUBS details of a subscription, an in-app product and an unknown id. Only the
        // subscription comes back, so other types and unlisted ids are dropped rather than failing
        // the query.
        pay.querySkuDetails(activity, Arrays.asList("vip_monthly", "gem_100", "unknown"), BillingClient.SkuType.SUBS, result);
        idle();

        List<SkuDetailInfo> details = result.successes.get(0);
        assertEquals(1, details.size());
        SkuDetailInfo info = details.get(0);
        assertEquals("vip_monthly", info.sku);
        assertEquals("subs", info.type);
        assertEquals("$1.99", info.price);
        // 1990000 micros is 1.99 times one million, matching the $1.99 price.
        assertEquals(1990000, info.priceAmountMicros);
        assertEquals("USD", info.priceCurrencyCode);
        assertEquals("P1M", info.subscriptionPeriod);
        assertEquals("P7D", info.freeTrialPeriod);
    }

    @Test
    public void purchasesThatDoNotPay() {
        Recorder<PurchaseInfo> unknown = new Recorder<>();
        // Unlisted gem_999 fails with 100 before any dialog, so onPayStart never fires.
        pay.requestPay(activity, UID, "gem_999", "role_7", false, unknown);
        idle();
        assertFalse(unknown.started);
        assertEquals(Collections.singletonList(GPInAppBillingStatus.ERROR_PURCHASES_INFO_EMPTY.code), unknown.failures);

        Recorder<PurchaseInfo> unpaid = new Recorder<>();
        // Listed but unpaid: the dialog opens, the flow ends with USER_CANCELED and paying state
        // is cleared.
        pay.requestPay(activity, UID, "gem_100", "role_7", false, unpaid);
        idle();
        assertTrue(unpaid.started);
        assertEquals(Collections.singletonList(BillingResponseCode.USER_CANCELED), unpaid.failures);
        assertFalse(pay.isPayingStatus());

        // With subscriptions reported unsupported, the subscription never starts, so nothing is
        // owned and the SUBS query fails with 301.
        StandInStore.setFeatureAnswer(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        Recorder<PurchaseInfo> subscription = subscribe("vip_monthly", "role_7");
        assertFalse(subscription.started);
        assertEquals(Collections.singletonList(301), pending(BillingClient.SkuType.SUBS).failures);
        // A type other than inapp or subs fails with -1.
        assertEquals(Collections.singletonList(-1), pending("other").failures);
    }

    @Test
    public void connectionErrorsEndInOnFail() {
        // Setup answers BILLING_UNAVAILABLE: the caller gets that code in onFail, the product id
        // in the bean, and one PAY_FAIL status.
        StandInStore.setConnectionAnswer(BillingResponseCode.BILLING_UNAVAILABLE);
        Recorder<PurchaseInfo> unavailable = new Recorder<>();
        pay.requestPay(activity, UID, "gem_100", "role_7", false, unavailable);
        idle();
        assertEquals(Collections.singletonList(BillingResponseCode.BILLING_UNAVAILABLE), unavailable.failures);
        assertEquals("gem_100", unavailable.failBeans.get(0).productId);
        assertEquals(Collections.singletonList(PurchaseStatus.PAY_FAIL), unavailable.statuses);

        // A dropped connection reports SERVICE_DISCONNECTED's code.
        StandInStore.setConnectionAnswer(StandInStore.DISCONNECT);
        Recorder<List<PurchaseInfo>> disconnected = new Recorder<>();
        pay.hasHangPayJobs(activity, disconnected);
        idle();
        assertEquals(Collections.singletonList(GPInAppBillingStatus.SERVICE_DISCONNECTED.code), disconnected.failures);

        // Setup never answers: nothing fails for 59 seconds and SERVICE_TIMEOUT arrives at 60,
        // pinning the connection timeout to one minute.
        StandInStore.setConnectionAnswer(StandInStore.NO_ANSWER);
        Recorder<List<SkuDetailInfo>> silent = new Recorder<>();
        pay.querySkuDetails(activity, Collections.singletonList("gem_100"), BillingClient.SkuType.INAPP, silent);
        idleFor(59);
        assertTrue(silent.failures.isEmpty());
        idleFor(1);
        assertEquals(Collections.singletonList(GPInAppBillingStatus.SERVICE_TIMEOUT.code), silent.failures);
    }
}
