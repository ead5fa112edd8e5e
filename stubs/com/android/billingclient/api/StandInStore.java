/*
 * Stand-in for Google Play Billing (stubs/, kept out of the library jar): no registry here serves it.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store behind the stand-in client, for this process: the products on sale (listing.json),
 * and the owned purchases and purchase history of each sku type. It answers unpaid; its public
 * methods are for tests alone, and no main code or example calls them.
 */
public final class StandInStore {
    /** A connection answer: the service disconnects instead of finishing its setup. */
    public static final int DISCONNECT = Integer.MIN_VALUE;
    /** A connection answer: none at all. */
    public static final int NO_ANSWER = Integer.MAX_VALUE;

    static int connectionAnswer = BillingClient.BillingResponseCode.OK;
    static int featureAnswer = BillingClient.BillingResponseCode.OK;
    private static boolean payNextFlow;
    private static int orders;
    private static List<SkuDetails> listing;
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<Purchase>> history = new HashMap<>();

    private StandInStore() {
    }

    /** Makes the next billing flow pay for its product. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** A response code for startConnection to answer with, or DISCONNECT, or NO_ANSWER. */
    public static void setConnectionAnswer(int answer) {
        connectionAnswer = answer;
    }

    public static void setFeatureAnswer(int code) {
        featureAnswer = code;
    }

    /** Empties the store and restores its default answers. */
    public static void reset() {
        connectionAnswer = BillingClient.BillingResponseCode.OK;
        featureAnswer = BillingClient.BillingResponseCode.OK;
        payNextFlow = false;
        orders = 0;
        owned.clear();
        history.clear();
    }

    static synchronized List<SkuDetails> listing() {
        if (listing == null) {
            try (InputStream in = StandInStore.class.getResourceAsStream("listing.json")) {
                JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
                listing = new ArrayList<>();
                for (int i = 0; i < products.length(); i++) {
                    listing.add(new SkuDetails(products.getJSONObject(i).toString()));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("unreadable listing.json", e);
            }
        }
        return listing;
    }

    static boolean takePaidFlow() {
        boolean paid = payNextFlow;
        payNextFlow = false;
        return paid;
    }

    /** The owned purchase of this sku, of either type, or null. */
    static Purchase owner(String sku) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (sku.equals(purchase.json.optString("productId"))) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** A new purchase of the flow's product, now owned and in its type's history; an old sku given to the flow is owned no more. */
    static Purchase buy(String packageName, BillingFlowParams params) {
        String type = params.skuDetails.getType();
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orders))
                    .put("packageName", packageName)
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .putOpt("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("acknowledged", false);
            Purchase purchase = signed(json.toString());
            if (params.oldSku != null) {
                purchases(owned, type).remove(owner(params.oldSku));
            }
            purchases(owned, type).add(purchase);
            purchases(history, type).add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the owned purchase with this token acknowledged; false when none is owned. */
    static boolean acknowledge(String token) {
        try {
            for (List<Purchase> purchases : owned.values()) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i).getPurchaseToken().equals(token)) {
                        purchases.set(i, signed(new JSONObject(purchases.get(i).getOriginalJson()).put("acknowledged", true).toString()));
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Removes the owned purchase with this token; false when none is owned. */
    static boolean consume(String token) {
        for (List<Purchase> purchases : owned.values()) {
            if (purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(token))) {
                return true;
            }
        }
        return false;
    }

    static List<Purchase> owned(String type) {
        return new ArrayList<>(purchases(owned, type));
    }

    static List<PurchaseHistoryRecord> history(String type) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : purchases(history, type)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    private static List<Purchase> purchases(Map<String, List<Purchase>> byType, String type) {
        return byType.computeIfAbsent(type, key -> new ArrayList<>());
    }

    /** A purchase of this data with the store's signature: the Base64 of the data's SHA-256 digest. */
    private static Purchase signed(String json) throws JSONException {
        try {
            // Play signs this JSON with an RSA key instead, so checking one of these signatures
            // against an app's Play public key rejects it, where Play's own signatures pass.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
