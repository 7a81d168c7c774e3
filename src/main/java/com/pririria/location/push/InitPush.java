/*
 * Holds push settings supplied by the host app through init, as an alternative to a server signup.
 * Until init runs, the urls, host and token are null, the port is 0 and isNeedSignup is true.
 */
package com.pririria.location.push;

public class InitPush {
    private static String urlCheck;
    private static String urlFeedback;
    private static String cometHost;
    private static int cometPort;    
    private static String cometToken;
    private static boolean needSignup = true;
    
    public static String getCometHost() {
        return cometHost;
    }
    public static int getCometPort() {
        return cometPort;
    }
    public static String getCometToken() {
        return cometToken;
    }
    public static String getUrlCheck() {
        return urlCheck;
    }
    public static String getUrlFeedback() {
        return urlFeedback;
    }
    
    /**
     * Calling init switches PushEngine.start and PushService.onCreate onto these values instead of
     * signup data. A later call overwrites every field.
     */
    public static void init(String urlCheck,String urlFeedback,String cometHost,int cometPort,String cometToken){
        InitPush.urlCheck = urlCheck;
        InitPush.urlFeedback = urlFeedback;
        InitPush.cometHost = cometHost;
        InitPush.cometPort = cometPort;
        InitPush.cometToken = cometToken;
        needSignup = false;
    }
    public static boolean isNeedSignup() {
        return needSignup;
    }
}
