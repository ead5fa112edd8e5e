/*
 * Keeps purchase bookkeeping in two private SharedPreferences files. One maps SP_KEY_PAYLOAD plus
 * a product id to a payload, read by getPayLoad(Context, String). The other maps an order id to a
 * JSON object of purchase data and signature, written by savePayToken and deleted by
 * removePayToken. The static parsers treat a payload as JSON when it parses as an object, and as
 * plain text otherwise.
 */
package com.yy.mobile.framework.revenue.gppay;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:本地缓存：startPay保存的payload，以及按订单号保存的购买信息
 */
public class PayTokenCache {
    /**
     * startPay writes the payload to this file under SP_KEY_PAYLOAD + productId.
     */
    private static final String SP_NAME_PAYLOAD = "SP_NAME_TMP";
    private static final String SP_KEY_PAYLOAD = "SP_KEY_PL_";
    private static final String SP_NAME_PAY_TOKEN = "SP_NAME_PAY_TOKEN";

    /**
     * The payload that startPay saved for this product, or null when there is none.
     */
    public static String getPayLoad(Context context, String productId) {
        return context.getSharedPreferences(SP_NAME_PAYLOAD, Context.MODE_PRIVATE).getString(SP_KEY_PAYLOAD + productId, null);
    }

    /**
     * Throws JSONException when the text isn't a JSON object or has no productId.
     */
    public static String getProductId(String purchaseJson) throws JSONException {
        return new JSONObject(purchaseJson).getString("productId");
    }

    /**
     * A plain-text payload is the whole developer payload; a JSON one gives its "developerPayload".
     */
    public static String getPayLoad(String payload) {
        JSONObject obj = toJson(payload);
        // Plain text role_7 gives role_7; a JSON object without developerPayload gives null; null
        // gives null.
        return obj == null ? payload : obj.optString("developerPayload", null);
    }

    /**
     * The channel order id of a JSON payload; a plain-text payload has none.
     */
    public static String getCHOrderId(String payload) {
        JSONObject obj = toJson(payload);
        // {"chOrderId":"ch-1"} gives ch-1; plain text or null gives null.
        return obj == null ? null : obj.optString("chOrderId", null);
    }

    private static JSONObject toJson(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps the purchase's data and signature under its order id, as one JSON object.
     */
    public static void savePayToken(Context context, String orderId, PurchaseInfo info) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("data", info.data);
            obj.put("signature", info.signature);
            // commit writes to disk before returning and its result is ignored; saving the same
            // order id again replaces the entry.
            tokens(context).edit().putString(orderId, obj.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removePayToken(Context context, String orderId) {
        tokens(context).edit().remove(orderId).commit();
    }

    private static SharedPreferences tokens(Context context) {
        return context.getSharedPreferences(SP_NAME_PAY_TOKEN, Context.MODE_PRIVATE);
    }
}
