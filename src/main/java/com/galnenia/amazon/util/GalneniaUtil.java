/*
 * Builds form-encoded POST requests for the auth and receipt-registration endpoints and sends them
 * through HttpUtil.httpPost. Each method returns that call's HttpResult, which is null on failure.
 * checkAuth and getAsoId use hostAuth, getAuthAmazon uses hostApi, and coinRegisterAmazon uses the
 * host its caller passes. The setters replace the two static hosts for all later calls.
 */
package com.galnenia.amazon.util;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GalneniaUtil {
    private static final String CHAR_SET = "UTF-8"; 
    private static final String HOST_API = "https://api.game-publisher.example";
    private static final String HOST_AUTH = "https://auth.game-publisher.example";
    /**
     * Process-wide host settings, shared by every static method and changed only through the
     * setters.
     */
    private static String hostApi = HOST_API;
    private static String hostAuth = HOST_AUTH;

    private static final String URI_CHECK_AUTH = "/checkAuth";
    private static final String URI_COIN_REGISTER_AMAZON = "/api/coinRegisterAmazon";
    private static final String URI_GET_ASO_ID = "/getAsoid";
    private static final String URI_GET_AUTH_AMAZON = "/getAuthAmazon";

    public static HttpResult checkAuth(String at) {
        String url = createUrl(hostAuth, URI_CHECK_AUTH);
        String query = "";
        query += "at=" + URLEncoder.encode(at);
        return HttpUtil.httpPost(url, query, CHAR_SET);
    }

    public static HttpResult coinRegisterAmazon(
            String hostApi,
            String galneniaId,
            String galneniaToken,
            String userId,
            String itemType,
            long startDate,
            long endDate,
            String sku,
            String purchaseToken
            ) {
        // The hostApi parameter shadows the static field, so setHostApi has no effect on this
        // request.
        String url = createUrl(hostApi, URI_COIN_REGISTER_AMAZON);
        JSONObject receipt = new JSONObject();
        String receiptData = "";
        try {
            receipt.put("itemType", itemType);
            // Non-positive times become JSON null, matching AmazonReceipt's use of 0 for a missing
            // date.
            receipt.put("startDate", startDate > 0 ? startDate : JSONObject.NULL);
            receipt.put("endDate", endDate > 0 ? endDate : JSONObject.NULL);
            receipt.put("sku", sku);
            receipt.put("purchaseToken", purchaseToken);
            // If a put throws, receiptData stays empty and the request is still sent with that
            // empty value.
            receiptData = receipt.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String query = "";
        query += "platform_code=android";
        query += "&galnenia_id=" + URLEncoder.encode(galneniaId);
        query += "&galnenia_token=" + URLEncoder.encode(galneniaToken);
        query += "&user_id=" + URLEncoder.encode(userId);
        query += "&receipt_data=" + URLEncoder.encode(receiptData);
        return HttpUtil.httpPost(url, query, GalneniaUtil.CHAR_SET);
    }

    private static String createUrl(String hostApi, String uri) {
        String host = hostApi;
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        String path = uri;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return host + path;
    }

    public static HttpResult getAsoId(String at) {
        String url = createUrl(hostAuth, URI_GET_ASO_ID);
        String query = "";
        query += "at=" + URLEncoder.encode(at);
        return HttpUtil.httpPost(url, query, CHAR_SET);
    }

    public static HttpResult getAuthAmazon(String aih) {
        String url = createUrl(hostApi, URI_GET_AUTH_AMAZON);
        String query = "";
        query += "aih=" + URLEncoder.encode(aih);
        return HttpUtil.httpPost(url, query, CHAR_SET);
    }

    public static void setHostApi(String host) {
        hostApi = host;
    }

    public static void setHostAuth(String host) {
        hostAuth = host;
    }
}
