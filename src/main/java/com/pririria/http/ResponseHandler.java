/*
 * Base class for connection response handlers; subclasses override onError, which by default
 * returns null.
 */
package com.pririria.http;

/**
 * 連線回應的處理者，子類別覆寫 onError 處理錯誤。
 */
public abstract class ResponseHandler {

    public ResponseHandler() {
    }

    /**
     * 連線錯誤時被呼叫，回傳處理後的內容。
     */
    public String onError(Throwable error, String content) {
        return null;
    }
}
