package com.pririria.net;

import com.pririria.util.PriririaUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 方便直接執行 HxRequest 類別的同步處理類別。
 * 
 * 
 */
public class HxSyncHttpRequest {

    /**
     * 組合網址的介面
     *
     * @param hostPath 相對應的網址網域
     * @param uriPath 網址內的指定 URI 路徑
     * @param uris 網址中，資源被代表的部分
     * @return 將混合後的 URI 資訊回傳
     */
    public static String gerUriSegament(String hostPath, String uriPath, List<String> uris) {

        StringBuilder sb = new StringBuilder(hostPath);

        sb.append(uriPath).append("/");

        int length = uris.size();
        int i = 0;
        while (i < length) {
            sb.append(uris.get(i)).append("/");
            i++;
        }

        return sb.toString();
    }

    /**
     * 以 get 方式連線
     *
     * @param url 送出 url 位址
     * @return http 返回字串
     */
    public static String httpGet(String url) {

        return httpGet(url, null, null);
    }

    /**
     * 以連線認證進行 get 連線
     *
     * @param url 送出 url 位址
     * @param idKey 驗證取得 key
     * @param idSecret 驗證取得 secret
     * @return http 返回字串
     */
    public static String httpGet(String url, final String idKey, final String idSecret) {

        return httpPost(url, idKey, idSecret, null, 15000, 3);
    }

    /**
     * 以連線認證進行 post 連線
     *
     * @param url 送出 url 位址
     * @param idKey 驗證取得 key
     * @param idSecret 驗證取得 secret
     * @param postDatas post 參數 nameValuePair
     * @return http 與使用者資訊的返回字串
     */
    public static String httpPost(String url, final String idKey, final String idSecret, List<NameValuePair> postDatas) {

        return httpPost(url, idKey, idSecret, postDatas, 15000, 3);
    }

    /**
     * 產生單次連線不需要使用者連線認證的 post 連線
     *
     * @param url 送出 url 位址
     * @param postDatas post 參數 nameValuePair
     * @return http 與使用者資訊的返回字串
     */
    public static String httpPost(String url, List<NameValuePair> postDatas) {

        return httpPost(url, null, null, postDatas);
    }

    /**
     * 以連線認證進行 post 連線
     *
     * @param url 送出 url 位址
     * @param idKey 驗證取得 key
     * @param idSecret 驗證取得 secret
     * @param postDatas post 參數 nameValuePair
     * @param connTimeOut 外界指定連線時限
     * @param retryTimes 錯誤狀況下的重試機制
     * @return http 與使用者資訊的返回字串
     */
    public static String httpPost(String url, final String idKey, final String idSecret, List<NameValuePair> postDatas, int connTimeOut, int retryTimes) {

        HxRequest request = new HxRequest(url);
        request.setShowLog(PriririaUtil.IS_SHOW_LOG);
        request.setAuthId(idKey, idSecret);
        request.setConnectTimeout(connTimeOut);
        request.setRetryTimes(retryTimes);

        if (null != postDatas) {
            for (NameValuePair data : postDatas) {
                request.setPostParameter(data.getName(), data.getValue());
            }
        }
        request.run();
        return request.getResult();
    }

    /**
     * 使用內建連線認證的 get
     *
     * @param url 送出 url 位址
     * @return 返回字串
     */
    public static String hxHttpGet(String url) {

        return hxHttpPost(url, null);
    }

    /**
     * 使用內建連線認證的 post。
     *
     * @param url 送出 url 位址
     * @param postDatas post 參數 nameValuePair
     * @return 返回字串
     */
    public static String hxHttpPost(String url, List<NameValuePair> postDatas) {

        return hxHttpPost(url, postDatas, 15000, 3);
    }

    /**
     * 使用內建連線認證的 post。
     *
     * @param url 送出 url 位址
     * @param postDatas post 參數 nameValuePair
     * @param connTimeOut 外界指定連線時限
     * @param retryTimes 錯誤狀況下的重試機制
     * @return 返回字串
     */
    public static String hxHttpPost(String url, List<NameValuePair> postDatas, int connTimeOut, int retryTimes) {

        HxRequest request = new HxRequest(url);
        request.setShowLog(PriririaUtil.IS_SHOW_LOG);
        request.setUsePriririaAuth();
        request.setConnectTimeout(connTimeOut);
        request.setRetryTimes(retryTimes);

        if (null != postDatas) {
            for (NameValuePair data : postDatas) {
                request.setPostParameter(data.getName(), data.getValue());
            }
        }
        request.run();
        return request.getResult();
    }
}
