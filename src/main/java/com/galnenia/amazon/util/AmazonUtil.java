/*
 * Sends a receipt to the server for registration and maps the JSON reply to a ResultCode. The
 * receipt goes into the observer's purchase list before any request. It is taken out only on a
 * definite answer, so a failed send can be repeated later. Network-type results are retried up to
 * HTTP_RETRY_COUNT times.
 */
package com.galnenia.amazon.util;

import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.ResultCode;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonUtil {
    /**
     * Maximum number of register attempts in one coinRegister call.
     */
    private static final int HTTP_RETRY_COUNT = 3;

    public AmazonUtil() {
    }

    /**
     * A listed top-level receipt_result_code decides the result at once. Any other top-level code
     * falls through to the receipt_result array, where the first entry with 10001 or 20001
     * decides. Null input, a missing key or malformed JSON all give ERROR_PURCHASE_NETWORK, which
     * coinRegister retries.
     */
    private static ResultCode checkResponse(String response) {
        if (response == null) {
            return ResultCode.ERROR_PURCHASE_NETWORK;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String result = jsonObject.getString("receipt_result_code");
            if (result.equals("10001")) {
                return ResultCode.ERROR_PURCHASE_NETWORK;
            } else if (result.equals("10002")) {
                return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
            } else if (result.equals("20001")) {
                return ResultCode.ERROR_PURCHASE_INVALID_RECEIPT;
            } else if (result.equals("20002")) {
                return ResultCode.ERROR_PURCHASE_NETWORK;
            } else if (result.equals("20003")) {
                return ResultCode.ERROR_PURCHASE_NETWORK;
            } else if (result.equals("20004")) {
                return ResultCode.ERROR_PURCHASE_NETWORK;
            } else if (result.equals("30001")) {
                return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
            } else if (result.equals("30002")) {
                return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
            } else if (result.equals("30003")) {
                return ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN;
            } else if (result.equals("40001")) {
                return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
            } else if (result.equals("40002")) {
                return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
            } else if (result.equals("40003")) {
                return ResultCode.ERROR_PURCHASE_ALREADY_ENTITLED;
            }
            JSONArray receiptResults = jsonObject.getJSONArray("receipt_result");
            for (int i = 0; i < receiptResults.length(); i++) {
                JSONObject receiptResult = receiptResults.getJSONObject(i);
                String resultCode = receiptResult.getString("result_code");
                if (resultCode.equals("10001")) {
                    return ResultCode.ERROR_PURCHASE_NETWORK;
                } else if (resultCode.equals("20001")) {
                    return ResultCode.ERROR_PURCHASE_INVALID_RECEIPT;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return ResultCode.ERROR_PURCHASE_NETWORK;
        }
        // Reached when the top-level code is unlisted and no array entry carries 10001 or 20001,
        // an empty array included.
        return ResultCode.SUCCESS;
    }

    public static ResultCode coinRegister(AmazonObserver observer, String hostApi,
            AmazonReceipt receipt) {
        // Added before the request, so the receipt is still held for a later resend if every
        // attempt fails.
        observer.getPurchaseList().add(receipt);
        for (int count = 0; count < HTTP_RETRY_COUNT; ++count) {
            HttpResult result = GalneniaUtil.coinRegisterAmazon(
                    hostApi,
                    observer.getGalneniaId(), observer.getGalneniaToken(),
                    observer.getCurrentUser(),
                    receipt.getItemTypeString(),
                    receipt.getStartDateTime(), receipt.getEndDateTime(),
                    receipt.getSku(), receipt.getPurchaseToken()
                    );
            // A null result or a non-200 status moves straight to the next attempt. After three of
            // these, the method returns ERROR_PURCHASE_NETWORK with the receipt still listed.
            if (result != null && result.getCode() == HttpURLConnection.HTTP_OK) {
                ResultCode code = checkResponse(result.getResponse());
                // Definite answers such as SUCCESS, INVALID_RECEIPT or ALREADY_ENTITLED drop the
                // receipt. Login and unknown errors return with it kept, and network errors try
                // again.
                if (code != ResultCode.ERROR_PURCHASE_NETWORK &&
                        code != ResultCode.ERROR_PURCHASE_NOT_GALNENIA_LOGIN &&
                        code != ResultCode.ERROR_PURCHASE_NOT_LOGIN &&
                        code != ResultCode.ERROR_PURCHASE_UNKNOWN) {
                    // cancel puchase backup.
                    observer.getPurchaseList().remove(receipt);
                } else if (code == ResultCode.ERROR_PURCHASE_NETWORK) {
                    // retry next interval
                    continue;
                }
                return code;
            }
        }
        return ResultCode.ERROR_PURCHASE_NETWORK;
    }
}
