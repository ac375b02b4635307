/*
 * Sends real requests through Volley's queue to a local echo server. It checks that
 * CookieJsonRequest, with a listener or with a future, and CookieStringRequest send the manager's
 * cookies and body. It also checks that both Set-Cookie lines of each response end up in the
 * manager. The server echoes the Cookie header and body it received as JSON, so each assertion
 * reads what actually arrived.
 */
package app.network;

import static app.TestSupport.await;
import static app.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.TestSupport;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieRequestTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with its own manager.
     */
    private final CookieManager cookies = new CookieManager();
    private HttpServer server;

    /**
     * The server answers with the Cookie header and the body it got, and sets two cookies.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(exchange -> {
            JSONObject echo = new JSONObject();
            try {
                // getFirst gives null when no Cookie header arrived. JSONObject.put with null
                // removes the key, so getString on it would then throw.
                echo.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
                echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // Two separate Set-Cookie lines are sent, so the test shows that both survive,
            // although a header map keeps only one value per name.
            exchange.getResponseHeaders().add("Set-Cookie", "session=new; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Set-Cookie", "lang=fa");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The first request sends session=old. The response's session=new must replace it in
        // place, ahead of lang, giving "session=new; lang=fa".
        cookies.setCookie("session=old");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void jsonRequestWithListenerSendsAndKeepsCookies() throws Exception {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        CookieJsonRequest.Builder builder = new CookieJsonRequest.Builder()
                .setMethod(Request.Method.POST)
                .setUrl(url(server, "/json"))
                .setParams(Collections.singletonMap("id", 7))
                .setCookieManager(cookies)
                .setCookieEnabled(true);
        builder.listener = result::set;
        VolleySingleton.getInstance(context).addToRequestQueue(builder.build());

        assertTrue(await(() -> result.get() != null, 10));
        // The request carries the cookie as it stood before the reply; the manager changes only
        // once the response arrives.
        assertEquals("session=old", result.get().getString("cookie"));
        assertEquals(7, new JSONObject(result.get().getString("body")).getInt("id"));
        // The result also carries the response headers under "headers", checked here through the
        // Content-Type charset.
        assertTrue(result.get().getJSONObject("headers").toString().contains("charset=utf-8"));
        assertEquals("session=new; lang=fa", cookies.getCookie());
    }

    @Test
    public void jsonRequestWithFutureSendsAndKeepsCookies() throws Exception {
        CookieJsonRequest request = new CookieJsonRequest.Builder()
                .setMethod(Request.Method.POST)
                .setUrl(url(server, "/json"))
                .setCookieManager(cookies)
                .build();
        VolleySingleton.getInstance(context).addToRequestQueue(request);

        // Without a listener, the request's future is completed instead, and isDone is polled
        // while the looper runs.
        assertTrue(await(request.future::isDone, 10));
        assertEquals("session=old", request.future.get().getString("cookie"));
        assertEquals("session=new; lang=fa", cookies.getCookie());

        // With the server stopped the next request cannot connect, yet its future must still
        // complete.
        server.stop(0);
        // This request sets neither a method nor a cookie manager, so it relies on the builder's
        // defaults.
        CookieJsonRequest failed = new CookieJsonRequest.Builder().setUrl(url(server, "/json")).build();
        VolleySingleton.getInstance(context).addToRequestQueue(failed);
        assertTrue(await(failed.future::isDone, 10));
    }

    @Test
    public void stringRequestSendsParamsAndKeepsEveryCookie() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        CookieStringRequest request = new CookieStringRequest(Request.Method.POST, url(server, "/form"), result::set, null);
        // params is filled after construction but before queueing, because Volley reads it when it
        // makes the body.
        request.params.put("name", "a b");
        request.cookieManager = cookies;
        VolleySingleton.getInstance(context).addToRequestQueue(request);

        assertTrue(await(() -> result.get() != null, 10));
        JSONObject echo = new JSONObject(result.get());
        assertEquals("session=old", echo.getString("cookie"));
        // Form encoding turns the space into '+', so "a b" arrives as name=a+b.
        assertTrue(echo.getString("body").startsWith("name=a+b"));
        assertEquals("session=new; lang=fa", cookies.getCookie());
    }
}
