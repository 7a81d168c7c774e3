/*
 * Turns the generic request runner into a template: run() reads the URL, timeout and form
 * parameters from subclass hooks, copies them into the inherited state, then runs the inherited
 * request loop, whose final callback is passed on to the one-argument processContent hook. The URL
 * helpers only build strings and change no request state.
 */
package com.pririria.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 處理連線的抽象類，以方便應用於 Activity 中的多個連線需求。
 * 
 * 
 */
public abstract class HxHttpRequest extends HxRequest {

    public HxHttpRequest () {

        super();
    }

    protected abstract int getConnectTimeout();

    /**
     * 將網路位址與其他資訊結合成新網路位址
     * 
     * @param hostPath
     *            http 開頭的網路位址
     * @param uriPath
     *            join 前原始的網路位置
     * @param uris
     *            要加進來表示資源的東西
     * @return 新的網路位址
     */
    public String getUriSegament(String hostPath, String uriPath,
            List<String> uris) {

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
     * 將網路位址與其他資訊結合成新網路位址
     * 
     * @param hostPath
     *            需要加進來的網路位址
     * @return 以新的網路位址
     */
    public String getUriSegament(String hostPath, List<String> uris) {

        StringBuilder sb = new StringBuilder(hostPath);

        int length = uris.size();
        int i = 0;
        while (i < length) {
            sb.append("/").append(uris.get(i));
            i++;
        }

        return sb.toString();
    }

    /**
     * 將網路位址與其他資訊結合成新網路位址
     * 
     * @param uriPath
     *            join 前原始的網路位置
     * @param paramList
     *            要加進來表示資源的東西
     * @return 新的網路位址
     */
    public String getUrlParameters(String hostPath, String uriPath,
            List<NameValuePair> paramList) {
        return hostPath + uriPath + getUrlParameters(paramList);
    }

    /**
     * 將網路位址與其他資訊結合成新網路位址
     * 
     * @param paramList
     *            要加進來表示資源的東西
     * 
     * @return 新的網路位址
     */
    public String getUrlParameters(List<NameValuePair> paramList) {
        // Names and values are both UTF-8 URL-encoded and joined with "&"; the "?" is always
        // present, so an empty list gives "?" and the pair (q, "a b") gives "?q=a+b".
        StringBuilder sb = new StringBuilder("?");
        int length = paramList.size();
        int i = 0;
        while (i < length) {
            NameValuePair temp = paramList.get(i);
            try {
                sb.append(URLEncoder.encode(temp.getName(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(temp.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            if (i + 1 < length) {
                sb.append("&");
            }
            i++;
        }
        return sb.toString();
    }

    protected abstract void processContent(String ret);

    protected abstract List<NameValuePair> getPostParameters();

    @Override
    protected void processContent(int statusCode, String ret) {

        super.processContent(statusCode, ret);
        processContent(ret);
    }

    @Override
    public void run() {
        // 將 backend 的 url 連結資訊，加入到 this 的內部欄位中
        setUrl(getUrl());
        // 將 backend 的 setConnectTimeout 連結資訊，加入到 this 的內部欄位中
        setConnectTimeout(getConnectTimeout());

        // 將在 backend 所在的 postParameters 連結到 this 內部的資訊
        List<NameValuePair> parameters = getPostParameters();
        // Parameters are copied before super.run() because the inherited loop picks GET or POST
        // and builds the body from them; a null list adds none.
        if (null != parameters) {
            for (NameValuePair pair : parameters) {
                setPostParameter(pair.getName(), pair.getValue());
            }
        }

        super.run();
    }

}
