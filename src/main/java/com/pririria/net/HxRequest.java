/*
 * Runs one HTTP request on the calling thread through HttpURLConnection, with an optional disk
 * cache lookup, retries, 302 redirect following, cookies, Basic authentication and gzip decoding.
 * Callers configure an instance through the setters, most of which chain (URL, method, form
 * parameters, headers, timeout, retries, credentials), and then call run(), directly or from
 * another thread. run() leaves the outcome in mResult or mResultByteArray, mErrorCode and
 * mIsError, then notifies the listener and the processContent hook. The live connection is shared
 * with cancel() under mLock so another thread can close it, and static helpers manage the shared
 * RequestCache.
 */
package com.pririria.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pririria.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.CharArrayBuffer;

/**
 * 用來處理 http 連線的 interface，主要是內建了非同步連線的功能。
 * 
 * 
 */
public class HxRequest implements Runnable {

    /**
     * Built-in credential pair, used instead of mAuthId and mAutkPassword once
     * setUsePriririaAuth() has been called.
     */
    private static final String AUTH_ID = "YOUR_AUTH_ID";
    private static final String AUTH_PWD = "YOUR_AUTH_PASSWORD";

    public static String TAG = "HxRequest";

    /**
     * Values for mMethod; run() sends POST for both METHOD_POST and METHOD_AUTO only when form
     * parameters exist, otherwise GET.
     */
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_AUTO = 3;

    // *****************************************************************
    // 在 HxRequest 呼叫結束後，有無錯誤發生的旗標。
    // *****************************************************************
    private boolean mIsError = false;

    /**
     * -999 means no response code was obtained. run() resets it to -999 on each attempt, then
     * stores the HTTP status, -3 for a SocketException or -2 for any other exception.
     */
    private int mErrorCode = -999;

    // *****************************************************************
    // 在 HxRequest 呼叫結束後的結果。
    // *****************************************************************
    protected String mResult = null;
    /**
     * Filled instead of mResult when mIsReturnByteArray is set, either from the cache or from a
     * 200 response.
     */
    private byte[] mResultByteArray = null;
    /**
     * Guards mConnection between run(), which opens and releases it, and cancel(), which may be
     * called from another thread.
     */
    private Object mLock = new Object();

    /**
     * Form parameters keyed by lowercased name. They become the POST body or, for METHOD_GET, the
     * query string, and their string form is part of the cache key.
     */
    private HashMap<String, String> mPostParameters =
            new HashMap<String, String>();
    // *****************************************************************
    // 有外部加入的 HTTP headers 描述。
    // *****************************************************************
    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    // *****************************************************************
    // 讓外界可以修改連結等待的時間
    // *****************************************************************
    private int mTimeout = -1;

    // *****************************************************************
    // 讓使用者可以設定有幾次的retry
    // *****************************************************************
    private int mRetryTimes = 1;
    // *****************************************************************
    // 讓 HxRequest 可以使用秀出 Log 與 秀出 StackTrace
    // *****************************************************************
    protected boolean mIsShowLog = false;
    // *****************************************************************
    // 讓 HxRequest 使用內建的 id 與 password
    // *****************************************************************
    private boolean mIsUsePriririaAuth = false;
    // *****************************************************************
    // 讓 HxRequest 在解開一個連線的文字時，但是 HTTP 沒有給 encoding 時，
    // 預設的 encoding。
    // *****************************************************************
    private String mDefaultCharset = null;

    // *****************************************************************
    // 提供給外界一個 HxRequest 在連線邊順完 processContent 事件後
    // 的空白介面可以使用。
    // *****************************************************************
    private RequestListener mListener = null;

    // *****************************************************************
    // 讓使用者決定，是否需要用自己的 UserAgent，預設是 null
    // *****************************************************************
    private String mUserAgent = null;

    // *****************************************************************
    // 讓使用者決定是否需要進行 cache 存取資料。
    // *****************************************************************
    private boolean mIsUseCache = false;
    // *****************************************************************
    // 讓 HxRequest 在回傳 mResult 時，可以回傳一個 byte[]
    // *****************************************************************
    private boolean mIsReturnByteArray = false;
    // *****************************************************************
    // 讓使用者要決定是否需要進行 cookies 的傳遞。
    // *****************************************************************
    private boolean mIsUseCookie = false;
    // *****************************************************************
    // 讓 HxRequest 是否需要預設加上那些 params。
    // *****************************************************************
    private boolean mIsUseDefaultHeader = true;
    // *****************************************************************
    // 讓外界當 HxRequest 需要使用 cookie 的方式溝通是，可以把 cookie
    // 由外界加進來
    // *****************************************************************
    List<String> mCookies = null;

    /**
     * Read by setAuthenticator unless the built-in pair is selected; both must be non-null for any
     * credentials to be sent.
     */
    private String mAuthId = null;
    private String mAutkPassword = null;

    private Context mContext = null;
    // *****************************************************************
    // 讓呼叫者決定使用 POST 或是 GET 方式進行連線
    // *****************************************************************
    private int mMethod = METHOD_AUTO;// GET=1; POST=2; AUTO=3

    /**
     * Non-null only while run() has an attempt in progress; it is disconnected and cleared in
     * run()'s finally block or by cancel().
     */
    HttpURLConnection mConnection = null;

    /**
     * Replaced by the Location header of a 302 response in run(), so after a redirect the instance
     * keeps the new URL.
     */
    private String mUrl;

    /**
     * 由外界初始化 cache 所使用的磁碟記憶體空間路徑
     * 
     * @param ctx
     *            要取得 context 底下的檔案路徑資訊。
     */
    public static void initCacheSpace(Context ctx) {
        // run() consults the cache only after this has made RequestCache.isInitialized() true;
        // otherwise cache lookups are skipped.
        RequestCache.init(ctx);
    }

    /**
     * HxRequest 由外界的環境告知否需要紀錄詳細 debug 資訊來增加 log 查看的負擔，開發中請開啟。
     * 
     * @param isShowLog
     *            true 代表需要紀錄過程, false 反之!
     */
    public HxRequest setShowLog(boolean isShowLog) {
        mIsShowLog = isShowLog;
        return this;
    }

    /**
     * 建構一個尚未設定 url 的 HxRequest。
     */
    public HxRequest() {

    }

    /**
     * HxRequest 建構的時刻，是否能預先設定將要連線的 url。
     * 
     * @param url
     *            要連線的目標。
     */
    public HxRequest(String url) {
        mUrl = url;
    }

    /**
     * HxRequest 由外界的環境告知是否需要使用 cache 機制。
     */
    public void setUseCache() {
        mIsUseCache = true;
    }

    /**
     * HxRequest 由外界環境告知是否需要傳回 byte[].
     */
    public void setRetByteArray() {
        mIsReturnByteArray = true;
    }

    /**
     * HxRequest 由外界的環境告知使用者是否需要使用 cookie 連線。
     * 
     * @param isUseCookie
     *            true 代表使用, false 反之!
     */
    public void setIsUseCookie(boolean isUseCookie) {
        mIsUseCookie = isUseCookie;
    }

    /**
     * HxRequest 由外界的環境告知使用者要使用哪種連線方式。
     * 
     * @param method
     *            可以分別用 METHOD_GET, METHOD_POST 且此為預設為 METHOD_AUTO。
     *            之後決定 mMethod 為哪一種連線方式
     */
    public void setMethod(int method) {
        mMethod = method;
    }

    /**
     * 取得 HxRequest 目前所持有的 cookies。
     * 
     * @return cookie 列表
     */
    public List<String> getCookies() {
        return mCookies;
    }

    /**
     * 由外界設定 HxRequest 連線時所使用的 cookies。
     * 
     * @param cookies
     *            cookie 列表
     */
    public void setCookies(List<String> cookies) {
        // The list is held as given and is replaced in run() by the response's Set-Cookie values.
        mCookies = cookies;
    }

    private static boolean canSendCredentials(URL origin, URL target) {
        if (null == origin || null == target || null == origin.getHost()
                || !origin.getHost().equalsIgnoreCase(target.getHost())) {
            return false;
        }
        String originProtocol = origin.getProtocol();
        String targetProtocol = target.getProtocol();
        if (originProtocol.equalsIgnoreCase(targetProtocol)) {
            int originPort = origin.getPort() == -1 ? origin.getDefaultPort()
                    : origin.getPort();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort()
                    : target.getPort();
            return originPort == targetPort;
        }
        return "https".equalsIgnoreCase(targetProtocol);
    }

    /**
     * Picks the built-in pair or the pair from setAuthId(), and does nothing if either part is
     * null. Otherwise it installs a process-wide default Authenticator that answers challenges
     * only for URLs passing canSendCredentials against origin. It also adds a preemptive Basic
     * Authorization header, so mConnection must already be open.
     */
    private void setAuthenticator(URL origin) {
        String httpUserName = null;
        String httpPassword = null;
        if (mIsUsePriririaAuth) {
            httpUserName = AUTH_ID;
            httpPassword = AUTH_PWD;
        } else {
            httpUserName = mAuthId;
            httpPassword = mAutkPassword;
        }
        if (httpUserName != null && httpPassword != null) {
            Authenticator.setDefault(new Authenticator() {
                @SuppressWarnings("unused")
                protected PasswordAuthentication getPasswordAuthentication() {
                    // 只交給設定時的主機，轉址到別的主機時不給
                    if (!canSendCredentials(auth_origin_, getRequestingURL())) {
                        return null;
                    }
                    return new PasswordAuthentication(auth_id_, auth_pwd_
                            .toCharArray());
                }

                private String auth_id_;
                private String auth_pwd_;
                private URL auth_origin_;

                // Called on the anonymous instance right after it is created, so its fields are
                // set before setDefault installs it.
                Authenticator init(String id, String pwd, URL origin) {
                    auth_id_ = id;
                    auth_pwd_ = pwd;
                    auth_origin_ = origin;
                    return this;
                }
            }.init(httpUserName, httpPassword, origin));

            // The header value is Base64 of "user:password" as bytes in the platform default
            // charset; trim keeps surrounding whitespace out of the header.
            String encodeString =
                    Base64
                            .encodeToString((httpUserName + ":" + httpPassword)
                                    .getBytes(), 0);
            encodeString = encodeString.trim();
            mConnection.setRequestProperty("Authorization", "Basic "
                    + encodeString);
        }
    }

    // ========================================================
    // log
    // ========================================================
    private void logD(String msg) {

        // Splits long messages into 256-character chunks: 600 characters log as 0–256, 256–512 and
        // 512–600, while a message of exactly 256 skips the loop and logs once.
        if (true == mIsShowLog) {
            int MAX_PRINT = 256;
            int msgLen = msg.length();
            if (msgLen < MAX_PRINT) {
                Log.d(TAG, msg);
            } else {
                int processCharCount = 0;
                int nextCharCount = processCharCount + MAX_PRINT;
                while (nextCharCount < msgLen) {
                    Log.d(TAG, msg.substring(processCharCount, nextCharCount));
                    processCharCount = nextCharCount;
                    nextCharCount = processCharCount + MAX_PRINT;
                }
                Log.d(TAG, msg.substring(processCharCount, msgLen));
            }
        }
    }

    // ========================================================
    // log
    // ========================================================
    private void logE(String msg, Throwable throwable) {

        // Same chunking as logD, with the throwable repeated on every chunk.
        if (true == mIsShowLog) {
            int MAX_PRINT = 256;
            int msgLen = msg.length();
            if (msgLen < MAX_PRINT) {
                Log.e(TAG, msg, throwable);
            } else {
                int processCharCount = 0;
                int nextCharCount = processCharCount + MAX_PRINT;
                while (nextCharCount < msgLen) {
                    Log.e(TAG,
                            msg.substring(processCharCount, nextCharCount),
                            throwable);
                    processCharCount = nextCharCount;
                    nextCharCount = processCharCount + MAX_PRINT;
                }
                Log.e(TAG, msg.substring(processCharCount, msgLen), throwable);
            }
        }
    }

    // ========================================================
    // postData
    // ========================================================
    private void postData(byte[] bytes, OutputStream outputStream)
            throws IOException {

        // Writes 1024-byte slices and flushes after each, so 2500 bytes go out as 1024, 1024 and
        // 452. byteLength % 1024 is used only when a slice would pass the end, which happens only
        // when that remainder is non-zero. The stream is closed at the end.
        int BATCH_POST = 1024;
        int byteLength = bytes.length;
        int dataSilceOutSize = 0;

        for (int i = 0; i < byteLength; i += BATCH_POST) {
            dataSilceOutSize =
                    ((i + BATCH_POST) > byteLength ? (byteLength % BATCH_POST)
                            : BATCH_POST);
            outputStream.write(bytes, i, dataSilceOutSize);
            outputStream.flush();
        }
        outputStream.close();
    }

    // ========================================================
    // 將 url 資訊加入
    // ========================================================
    public HxRequest setUrl(String url) {

        mUrl = url;
        return this;
    }

    // ========================================================
    // 將 url and 組合的 GET/POST 資訊取得後傳出
    // ========================================================
    public String getUrl() {

        // For METHOD_GET the form parameters follow a "?", even when there are none, which leaves
        // the URL ending in "?". POST and AUTO return the stored URL unchanged, and run() calls
        // this on every attempt.
        if (METHOD_GET == mMethod) {
            return String.format("%s?%s", mUrl, getPostString());
        } else {
            return mUrl;
        }
    }

    // ========================================================
    // 將 UserAgent 字串內容加入
    // ========================================================
    public void setUserAgent(String userAgent) {

        mUserAgent = userAgent;
    }

    // ========================================================
    // 將 InputStream 內容取出成 String 後回傳
    // ========================================================
    private String readInputStream(InputStream inputStream) throws IOException {

        // The content length only sizes the initial buffer; when it is unknown (-1), 4096 is used
        // and the buffer grows as needed.
        int contentLength = mConnection.getContentLength();
        if (contentLength < 0) {
            contentLength = 1024 * 4;
        }

        String contentType = mConnection.getContentType();
        String charSet = null;
        if (null != contentType) {
            // Takes the charset from the Content-Type parameters, so "text/html;
            // charset=ISO-8859-1" gives "ISO-8859-1". If it is absent or empty, mDefaultCharset is
            // used, then UTF-8.
            String[] setValues = contentType.split(";");
            for (String value : setValues) {
                value = value.trim();
                if (value.toLowerCase().startsWith("charset=")) {
                    charSet = value.substring("charset=".length());
                }
            }
        }
        if (null == charSet || "".equals(charSet)) {
            charSet = mDefaultCharset;
        }
        if (null == charSet) {
            charSet = "UTF-8";
        }

        Reader reader = new InputStreamReader(inputStream, charSet);

        final CharArrayBuffer buffer = new CharArrayBuffer(contentLength);
        char[] tmp = new char[1024];
        int l;
        while ((l = reader.read(tmp)) != -1) {
            buffer.append(tmp, 0, l);
        }
        // Both the reader and the underlying stream are closed here, so the caller must not reuse
        // the stream.
        reader.close();
        inputStream.close();
        return buffer.toString();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    // ========================================================
    // 提供直接設定 GET 連線參數的字串，其直接將所有 get data 轉成 get 連線的字串。
    // ========================================================
    public String getPostString() {

        // Builds name=value pairs joined by "&" in the HashMap's iteration order. Names are only
        // trimmed, values are UTF-8 URL-encoded, and entries with a null name or value are left
        // out. {q: "a b"} gives "q=a+b", and no parameters give an empty string.
        StringBuilder dataSliceOut = new StringBuilder();
        for (Map.Entry<String, String> parameter : mPostParameters.entrySet()) {
            String key = parameter.getKey();
            String value = parameter.getValue();
            if (key != null && value != null) {
                try {
                    dataSliceOut.append(key.trim()).append("=").append(
                            URLEncoder.encode(value, "UTF-8").trim()).append(
                            "&");
                } catch (UnsupportedEncodingException e) {
                    logE(mUrl + " PostEncodeError: " + mPostParameters, e);
                }
            }
        }
        // Every appended pair ends with "&", so the last one is removed here.
        int delStartPoint = dataSliceOut.lastIndexOf("&");
        if (-1 != delStartPoint) {
            dataSliceOut.deleteCharAt(delStartPoint);
        }
        return dataSliceOut.toString().trim();
    }

    // ========================================================
    // 提供直接設定要 POST 連線的使用者參數。
    // ========================================================
    public HxRequest setPostParameter(String key, String value) {

        // Names are lowercased, so names differing only in case replace each other, and run()
        // finds "accept-charset" and "content-type" whatever case the caller used. A null key
        // throws NullPointerException.
        mPostParameters.put(key.toLowerCase(), value);
        return this;
    }

    // ========================================================
    // 提供外界給予的要連線，等待回應的時間
    // ========================================================
    public HxRequest setConnectTimeout(int timeout) {

        mTimeout = timeout;
        return this;
    }

    // ========================================================
    // 提供外界要在連線不通或異常斷線能讓 retry 幾次的機制
    // ========================================================
    public HxRequest setRetryTimes(int times) {

        mRetryTimes = times;
        // Values below 1 are raised to 1, so run() always makes at least one attempt.
        if (mRetryTimes < 1) {
            mRetryTimes = 1;
        }
        return this;
    }

    // ========================================================
    // 提供設定 Content parser 過程中預設編碼
    // (使用者可以透過此介面設定 HTTP Header中編碼資訊為空的狀況下預設編碼)
    // ========================================================
    public HxRequest setDefaultCharset(String charset) {

        mDefaultCharset = charset;
        return this;
    }

    // ========================================================
    // 提供設定額外的 Header 參數，(key:value)
    // ========================================================
    public HxRequest setHeader(String key, String value) {

        // Applied after the default headers in run(), so an entry here replaces a default header
        // of the same name.
        mHeaders.put(key, value);
        return this;
    }

    // ========================================================
    // 提供設定驗證 id 與 pwd 設定
    // ========================================================
    public HxRequest setAuthId(String authId, String password) {

        mAuthId = authId;
        mAutkPassword = password;
        return this;
    }

    // ========================================================
    // 提供設定 HxRequest 是否需要使用內建的 Auth ID 與 Password
    // ========================================================
    public HxRequest setUsePriririaAuth() {

        mIsUsePriririaAuth = true;
        return this;
    }

    // ========================================================
    // 提供設定 HxRequest 處理好 HTTP content 後，去回應給繼承者的處理事件
    // ========================================================
    public HxRequest setListener(RequestListener listener) {

        mListener = listener;
        return this;
    }

    /**
     * 由外界決定是否要 HxRequest 要預設自動加入那些參數。
     * 
     * @param isUseDefaultHeader
     *            true: 自動加入 accept-charset 與 content-type, false: 什麼都不用作!
     */
    public void setUseDefaultHeaders(boolean isUseDefaultHeader) {

        mIsUseDefaultHeader = isUseDefaultHeader;
    }

    /**
     * 由外界環境決定是否真的取消非同步 request 的過程。
     */
    public synchronized void cancel() {

        // Closes the connection run() is using. Because mConnection is then null, run()'s next use
        // of it throws NullPointerException, which its generic catch records as -2.
        synchronized (mLock) {
            if (null != mConnection) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * 由外界環境要求 HxRequest 清除 cache 裡面的資料。
     */
    public static void clearCache() {

        RequestCache.getInstance().clear();
    }

    /**
     * 由外界環境的決定要把那些 cache 的檔案從清單與磁碟裡面消除。
     * 
     * @param key
     *            被 cache 紀錄的 key 欄位
     */
    public static void removeCacheOnkey(String key) {

        RequestCache.getInstance().remove(key);
    }

    /**
     * 由外界環境要求是否要把那些 cache 的檔案從清單與磁碟裡面消除。
     * 
     * @param overTimeInMs
     *            被 cache 紀錄的檔案的過期時間。
     */
    public static void removeCacheOverTimeout(long overTimeInMs) {

        RequestCache.getInstance().removeOlderThan(overTimeInMs);
    }

    /**
     * 提供給子代處理 http 回應結果。
     * 
     * @param statusCode
     *            http response 的錯誤代碼
     * @param ret
     *            http response 的解開後結果
     */
    protected void processContent(int statusCode, String ret) {
    }

    /**
     * 取得錯誤代碼。
     * 
     * @return 回傳 http 返回的錯誤代碼
     */
    public int getErrorCode() {

        return mErrorCode;
    }

    /**
     * 給外界知道 HxRequest 目前在執行結束之後，是否有錯誤發生
     * 
     * @return true 代表有網路發生錯誤, false 反之
     */
    public boolean hasError() {

        return mIsError;
    }

    /**
     * 給外界知道 HxRequest 目前在執行結束之後，有沒有回傳值。
     * 
     * @return 若為 null 代表有網路發生錯誤, 反之則為 http 解完之後的字串。
     */
    public String getResult() {

        return mResult;
    }

    /**
     * 給外界知道 HxRequest 目前在執行結束之後，有沒有回傳值。
     * 
     * @return 若為 null 代表有網路發生錯誤, 反之則為 http 解完之後的 byte array。
     */
    public byte[] getResultByteArray() {

        return mResultByteArray;
    }

    @Override
    public void run() {

        // count counts attempts against mRetryTimes and redirectCount counts 302 responses across
        // attempts; authOrigin keeps the first URL so credentials go only to matching URLs.
        int count = 0;
        String result = null;
        String cacheFinalKey = null;
        URL authOrigin = null;
        int redirectCount = 0;

        while (count++ < mRetryTimes) {
            // Each attempt starts clean, so the final values describe only the last attempt.
            mErrorCode = -999;
            mIsError = false;

            if (true == mIsUseCache) {
                // The key comes from the current URL plus the parameter map's string form. A hit
                // breaks out before any network access, leaving mErrorCode at -999 and mIsError
                // false.
                cacheFinalKey = RequestUtil.cacheKey(mUrl + mPostParameters);
                if (true == RequestCache.getInstance()
                        .isInitialized()
                        && true == RequestCache.getInstance().makeDir(
                                RequestCache.init(RequestCache.context) + "/cache")) {
                    if (null != cacheFinalKey) {
                        // In byte-array mode a hit fills mResultByteArray and leaves result null;
                        // in text mode a blank cached string counts as a miss.
                        if (true == mIsReturnByteArray) {
                            mResultByteArray =
                                    RequestCache.getInstance().getBytes(cacheFinalKey);
                            if (null != mResultByteArray) {
                                break;
                            }
                        } else {
                            result =
                                    RequestCache.getInstance().getString(
                                            cacheFinalKey);
                            if (null != result
                                    && false == "".equals(result.trim())) {
                                break;
                            }
                        }
                    }
                }
            }

            try {
                String urlStr;
                URL url = null;
                urlStr = getUrl();
                url = new URL(urlStr);
                // Set only on the first attempt, so after a redirect credentials are still checked
                // against the original URL.
                if (null == authOrigin) {
                    authOrigin = url;
                }

                synchronized (mLock) {
                    mConnection = (HttpURLConnection) url.openConnection();
                }

                mConnection.setUseCaches(false);
                logD(urlStr + " PostParameters: " + mPostParameters);

                // -1 means not configured; otherwise the same value bounds both connecting and
                // reading.
                if (mTimeout != -1) {
                    // 連線等待最長時間
                    mConnection.setConnectTimeout(mTimeout);
                    // 讀取資料等待最長時間。
                    mConnection.setReadTimeout(mTimeout);
                }

                boolean isUsePost;

                // 提供給外界是以 GET 還是 POST 的方式進行連線
                if (METHOD_GET == mMethod) {
                    isUsePost = false;
                } else {
                    if (null != mPostParameters && mPostParameters.size() > 0) {
                        isUsePost = true;
                    } else {
                        isUsePost = false;
                    }
                }

                if (true == isUsePost) {
                    mConnection.setDoOutput(true);
                    mConnection.setRequestMethod("POST");
                } else {
                    // 回應明確宣告連結方式
                    mConnection.setRequestMethod("GET");
                }

                // 連線仍在原本的主機上時，先將透過此 http 連線的 user name 與 password 都填入 Authenticator
                if (canSendCredentials(authOrigin, url)) {
                    // Runs only while the current URL still matches the first one by
                    // canSendCredentials, so it is skipped, for example, after a redirect to
                    // another host.
                    setAuthenticator(authOrigin);
                }

                // A form parameter named accept-charset or content-type suppresses the matching
                // default header below.
                boolean isPutEncodeData =
                        !mPostParameters.containsKey("accept-charset");
                boolean isPutConentType =
                        !mPostParameters.containsKey("content-type");

                // 設定使用者是否有自訂意的 Agent 字串
                if (null != mUserAgent) {
                    mConnection.setRequestProperty("User-Agent", mUserAgent);
                }

                // 是否需要使用收送資料編碼方式。(預設 UTF-8)
                if (true == mIsUseDefaultHeader) {
                    // 再次讓 UrlConnection 的申明編碼方式
                    if (true == isPutEncodeData) {
                        mConnection.setRequestProperty("Accept-Charset",
                                "UTF-8");
                    }
                    if (true == isPutConentType) {
                        mConnection
                                .setRequestProperty("Content-Type",
                                        "application/x-www-form-urlencoded;charset=UTF-8");
                    }
                }

                if (true == mIsUseCookie) {
                    // 將外界要求用 cookie 方式連線，在此加入。
                    if (null != mCookies) {
                        // Only the part before the first ";" is sent, so "sid=1; Path=/" becomes
                        // "sid=1" and the Set-Cookie attributes are dropped.
                        for (String cookie : mCookies) {
                            mConnection.addRequestProperty("Cookie", cookie
                                    .split(";", 2)[0]);
                        }
                    }
                }

                // gzip is requested only above API level 7 (ECLAIR_MR1); the response is unpacked
                // below when the server reports a gzip Content-Encoding.
                if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1) {
                    mConnection.setRequestProperty("Accept-Encoding", "gzip");
                }
                // 使用者自己的 header parameters
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    mConnection.setRequestProperty(header.getKey(), header.getValue());
                }

                if (true == isUsePost) {
                    // The body must be written before getResponseCode(), which completes the
                    // request. Content-Length is the UTF-8 byte count of getPostString().
                    byte[] rawData = getPostString().getBytes("UTF-8");
                    mConnection.setRequestProperty("Content-Length", String
                            .valueOf(rawData.length));
                    OutputStream os =
                            new BufferedOutputStream(mConnection
                                    .getOutputStream());
                    postData(rawData, os);
                }

                mErrorCode = mConnection.getResponseCode();
                switch (mErrorCode) {
                    case HttpURLConnection.HTTP_OK: {
                        // With cookies on, the stored list is replaced by this response's
                        // Set-Cookie values, or by null when there are none.
                        if (mIsUseCookie) {
                            mCookies =
                                    mConnection.getHeaderFields().get(
                                            "Set-Cookie");
                        }
                        InputStream is =
                                new BufferedInputStream(mConnection
                                        .getInputStream());
                        if ("gzip"
                                .equalsIgnoreCase(mConnection
                                        .getContentEncoding())) {
                            logD("use gzip");
                            is = new GZIPInputStream(is);
                        }

                        // ********************************************
                        // 當只要回傳 byte array 時，就不要編碼成字串了。
                        // ********************************************
                        if (true == mIsReturnByteArray) {
                            // Byte-array mode skips text decoding and leaves result null, so
                            // mResult and both callbacks get null content.
                            mResultByteArray = RequestUtil.readAll(is);
                            logD(urlStr + " Response:: byte length = " + 
                            		mResultByteArray.length);
                            if (cacheFinalKey != null) {
                                RequestCache.getInstance().put(cacheFinalKey, mResultByteArray);
                            }
                        } else {
                            result = readInputStream(is);
                            if (cacheFinalKey != null) {
                                RequestCache.getInstance().put(cacheFinalKey, result);
                            }
                            logD(urlStr + " Response:: " + result);
                        }
                        mIsError = false;
                        break;
                    }

                    // Only 302 is followed. The Location becomes the new URL, the response cookies
                    // are stored and cookie sending is turned on. mIsError stays true, so a
                    // redirect on the final attempt ends as an error. The first 20 redirects give
                    // their attempt back, so with mRetryTimes 1 the chain can still reach its
                    // target through 20 redirects. The continue still runs the finally block.
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        mUrl = mConnection.getHeaderField("Location");
                        mCookies =
                                mConnection.getHeaderFields().get("Set-Cookie");
                        mIsUseCookie = true;
                        // 轉址後重新連線，前 20 次轉址不計入重試次數；最後仍是轉址時算作錯誤
                        mIsError = true;
                        if (++redirectCount <= 20) {
                            count--;
                        }
                        continue;

                    // Any other status, including 301, makes this attempt an error, and the loop
                    // retries while attempts remain.
                    default:
                        mIsError = true;
                        if (mIsShowLog)
                            Log.e(TAG, urlStr + " StatusCode:"
                                    + String.valueOf(mErrorCode));
                        break;
                }

                if (!mIsError) {
                    break;
                }
            } catch (SocketException e) {
                if (mIsShowLog) {
                    e.printStackTrace();
                }
                mErrorCode = -3;
                mIsError = true;
                logE("run Exception : " + mUrl + " : ", e);
            } catch (Exception e) {
                if (mIsShowLog) {
                    e.printStackTrace();
                }
                mErrorCode = -2;
                mIsError = true;
                logE("run Exception : " + mUrl + " : ", e);
            } finally {
                // Runs after every network attempt, including the redirect continue, so no
                // connection outlives its attempt.
                synchronized (mLock) {
                    if (null != mConnection) {
                        mConnection.disconnect();
                        mConnection = null;
                    }
                }
            }
        }

        // result is set only by a 200 text response or a text cache hit, so failures and
        // byte-array mode leave mResult null.
        mResult = result;

        // The listener is called before the overridable processContent hook; both receive the last
        // attempt's code.
        if (null != mListener) {
            mListener.processContent(mErrorCode, result);
        }

        processContent(mErrorCode, result);
    }
}
