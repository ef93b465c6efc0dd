/*
 * Makes blocking HTTP GET and POST calls with 30-second connect and read timeouts, and packs the
 * status code and body into an HttpResult. Both methods read the reply through getResponseResult
 * and return null instead of throwing on failure. On a connect error or timeout they also clear
 * the JVM's DNS cache through NetUtil, so the next attempt looks the host up again.
 */
package com.galnenia.amazon.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpUtil {
    /**
     * Only a 200 status has its body read; any other status gives a result with that code and a
     * null response. The body is collected in 1024-byte chunks until end of stream and decoded
     * once at the end with charSet. This keeps a multi-byte character that is split across chunks
     * intact.
     */
    private static HttpResult getResponseResult(HttpURLConnection conn, String url, String charSet) throws IOException {
        int code = conn.getResponseCode();
        String response = null;
        if (HttpURLConnection.HTTP_OK == code) {
            byte[] readBytes = new byte[1024];
            InputStream inputStream = conn.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int readBytesSize = inputStream.read(readBytes);
                if (readBytesSize != -1) {
                    byteArrayOutputStream.write(readBytes, 0, readBytesSize);
                } else {
                    response = byteArrayOutputStream.toString(charSet);
                    inputStream.close();
                    byteArrayOutputStream.close();
                    break;
                }
            }
        }
        HttpResult httpResult = new HttpResult();
        httpResult.setCode(code);
        httpResult.setResponse(response);
        return httpResult;
    }

    public static HttpResult httpGet(String url, String query, String charSet) {
        HttpURLConnection conn = null;
        HttpResult httpResult = null;
        try {
            String urlwk = url;
            // The query is appended after "?", or after "&" if the URL already has a "?"; for
            // example, "/a?x=1" plus "y=2" gives "/a?x=1&y=2".
            if (query != null && query.length() > 0) {
                if (urlwk.indexOf("?") == -1){
                    urlwk += "?" + query;
                }else{
                    urlwk += "&" + query;
                }
            }
            conn = (HttpURLConnection) new URL(urlwk).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            httpResult = getResponseResult(conn, urlwk, charSet);
        } catch (Exception e) {
            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                NetUtil.clearDNSCache();
            }
            e.printStackTrace();
            httpResult = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResult;
    }

    public static HttpResult httpPost(String url, String query, String charSet) {
        HttpURLConnection conn = null;
        HttpResult httpResult = null;
        try {
            // The Content-Length header is taken from these same bytes, so it matches what is
            // written.
            byte[] postBytes = query.getBytes();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            // The body must be fully written and closed before getResponseResult asks for the
            // status code.
            OutputStream out = conn.getOutputStream();
            out.write(postBytes);
            out.flush();
            out.close();
            httpResult = getResponseResult(conn, url, charSet);
        } catch (Exception e) {
            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                NetUtil.clearDNSCache();
            }
            e.printStackTrace();
            httpResult = null;
        } finally {
            // Disconnect runs on success and on failure alike, after the body has been copied into
            // memory.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResult;
    }
}
