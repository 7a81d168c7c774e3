package com.pririria.net;

/**
 * 提供 HxRequest 給予繼承類別可以處理收到網路資料後的介面宣告的回應。
 *
 *
 */
public interface RequestListener {

    /**
     * 處裡收到回應後資料處理的事件。
     *
     * @param errorCode http 返回的錯誤代碼
     * @param content 將 http 返回的值內容轉成字串。
     */
    public void processContent(int errorCode, String content);
}
