/*
 * Tests HxRequest, HxSyncHttpRequest and the URL helpers of HxHttpRequest against the local
 * server. Its echo route replies with the method, the parameters it received, any Basic auth
 * header and a running count of the calls it has served, so each assertion reads the request's
 * effect from the text that comes back.
 */
package com.pririria.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HxRequestTest {
    @Rule public StubServerRule server = new StubServerRule();

    private static final String ECHO = StubServer.url("/net/echo");

    @Test
    public void postsFormAndGetsQueryReadingBodyAndErrorCode() {
        // setPostParameter returns the request, so calls can be chained; with no setMethod call
        // the request goes out as POST.
        HxRequest post = new HxRequest(ECHO).setPostParameter("name", "a b");
        post.run();
        assertEquals(200, post.getErrorCode());
        assertTrue(post.getResult(), post.getResult().startsWith("POST {name=a b}"));

        // After METHOD_GET is set, the same parameters still reach the server, now on a GET.
        HxRequest get = new HxRequest(ECHO).setPostParameter("q", "1");
        get.setMethod(HxRequest.METHOD_GET);
        get.run();
        assertTrue(get.getResult(), get.getResult().startsWith("GET {q=1}"));

        HxRequest missing = new HxRequest(StubServer.url("/net/missing"));
        missing.run();
        // On a 404 the status is kept as the error code, hasError becomes true and the body is
        // dropped, so getResult is null.
        assertEquals(404, missing.getErrorCode());
        assertTrue(missing.hasError());
        assertNull(missing.getResult());
    }

    @Test
    public void redirectToAnotherHostGetsNoCredentials() {
        // The redirect target is on another host; because no credentials are sent there, that
        // route answers 401 and the request ends with no result.
        HxRequest request = new HxRequest(StubServer.url("/net/redirect?to=http://config.example/net/auth"))
                .setAuthId("id", "secret");
        request.run();
        assertEquals(401, request.getErrorCode());
        assertNull(request.getResult());
    }

    @Test
    public void redirectLoopEndsInAnError() throws Exception {
        // http and https redirect to each other without end
        HxRequest request = new HxRequest(StubServer.url("/net/redirect"));
        // Runs on its own thread so a request that never stops following redirects fails the test
        // after 30 s instead of hanging it.
        Thread thread = new Thread(request);
        thread.start();
        thread.join(30000);
        assertFalse("still following redirects", thread.isAlive());
        // When the loop gives up, the last 302 remains as the error code.
        assertEquals(302, request.getErrorCode());
        assertTrue(request.hasError());
    }

    @Test
    public void cacheAnswersRepeatedRequestUntilCleared() {
        // Sets up the cache space from the application context before any cached request is made.
        HxRequest.initCacheSpace(RuntimeEnvironment.getApplication());
        String[] results = new String[3];
        for (int i = 0; i < 3; i++) {
            // The cache is cleared only before the third request.
            if (i == 2) HxRequest.clearCache();
            HxRequest request = new HxRequest(ECHO).setPostParameter("k", "v");
            request.setUseCache();
            request.run();
            results[i] = request.getResult();
        }
        // Worked: the first request reaches the server (calls=1), the second is answered from the
        // cache with identical text, and after the cache is cleared the third reaches the server
        // again (calls=2).
        assertTrue(results[0], results[0].endsWith("calls=1"));
        assertEquals(results[0], results[1]);
        assertTrue(results[2], results[2].endsWith("calls=2"));
    }

    @Test
    public void syncPostSendsParametersAndCredentials() {
        // A static call that returns the response body directly instead of storing it on a request
        // object.
        String result = HxSyncHttpRequest.httpPost(ECHO, "id", "secret",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("mac", "00:11")));
        // "aWQ6c2VjcmV0" is Base64 of "id:secret"
        assertEquals("POST {mac=00:11} auth=Basic aWQ6c2VjcmV0 calls=1", result);
    }

    /**
     * A minimal subclass with empty hooks, used only for its URL-building methods; nothing is sent
     * through it.
     */
    private final HxHttpRequest builder = new HxHttpRequest() {
        protected int getConnectTimeout() { return 0; }
        protected void processContent(String ret) { }
        protected List<NameValuePair> getPostParameters() { return null; }
    };

    @Test
    public void urlBuildersTakeEmptyLists() {
        List<String> none = Collections.emptyList();
        List<NameValuePair> noParams = Collections.emptyList();
        // With an empty segment list the path still gets a trailing slash, while the two-argument
        // form returns the base unchanged.
        assertEquals("http://api.example/a/", builder.getUriSegament("http://api.example", "/a", none));
        assertEquals("http://api.example", builder.getUriSegament("http://api.example", none));
        assertEquals("http://api.example/a/", HxSyncHttpRequest.gerUriSegament("http://api.example", "/a", none));
        // An empty parameter list still leaves the "?" in place.
        assertEquals("http://api.example/a?", builder.getUrlParameters("http://api.example", "/a", noParams));
        assertEquals("?", builder.getUrlParameters(noParams));
    }

    @Test
    public void urlParametersAreEncoded() {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("q", "a b&c=\u00fc"), new BasicNameValuePair("n", "1"));
        // Worked: in "a b&c=ü" the space becomes +, & becomes %26, = becomes %3D and ü becomes its
        // UTF-8 bytes %C3%BC; the pairs are joined with & in list order.
        assertEquals("?q=a+b%26c%3D%C3%BC&n=1", builder.getUrlParameters(params));
        assertEquals("http://api.example/a?q=a+b%26c%3D%C3%BC&n=1",
                builder.getUrlParameters("http://api.example", "/a", params));
    }
}
