package com.galnenia.amazon.util;

/**
 * The status code of one HTTP call and, for HTTP 200, its body; otherwise the body is null.
 */
public class HttpResult {
    private int code;
    private String response;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
