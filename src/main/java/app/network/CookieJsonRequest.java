/*
 * Builds Volley JSON requests that send the cookie manager's cookie, a JSON content type and a
 * fixed SDK version header, and that pass response cookies back to the manager. Builder collects
 * method, URL, params, extra headers and the cookie manager, and build() attaches the manager in
 * both of its branches. cookieEnabled only chooses how results arrive: through the caller's
 * listener, or through a RequestFuture with a 60-second, no-retry policy. When the request is
 * sent, getHeaders adds its values to the request's header map. parseNetworkResponse returns the
 * body as a JSONObject with the response headers nested under "headers".
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieJsonRequest extends JsonObjectRequest {
    /**
     * Null unless build() took the non-cookie branch; there it is the same future passed in as the
     * success listener.
     */
    public RequestFuture<JSONObject> future;
    public CookieManager cookieManager;
    /**
     * Receives the builder's extra headers after construction, and getHeaders writes its fixed
     * entries into this same map on every call.
     */
    public Map<String, String> headers = new HashMap<>();

    public CookieJsonRequest(int method, String url, JSONObject params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        super(method, url, params, responseListener, errorListener);
        // Resets the map to empty, which is why build() copies its headers only after the
        // constructor returns.
        headers = new HashMap<>();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (cookieManager == null) {
            return headers;
        }
        // The cookie is read from the manager each time headers are requested, so it reflects the
        // manager's state at send time.
        headers.put("Cookie", cookieManager.getCookie());
        headers.put("Content-Type", "application/json");
        headers.put("najva-sdk-version", "1.3.3");
        return headers;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String setCookie = null;
            try {
                setCookie = response.headers.get("Set-Cookie");
            } catch (Exception ignored) {
            }
            if (cookieManager != null && setCookie != null) {
                cookieManager.setCookies(response.allHeaders);
            }
            String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            Logger.info("MetaJsonRequest", jsonString);
            JSONObject result = new JSONObject(jsonString);
            JSONObject responseHeaders = new JSONObject(response.headers);
            result.put("headers", responseHeaders);

            // parseCacheHeaders builds the cache entry from the server's cache headers, so
            // Volley's cache follows them.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Fields are public and may be set directly; each setter returns this for chaining. Extra
     * headers go straight into the headers map, since it has no setter.
     */
    public static class Builder implements RequestBuilder<CookieJsonRequest> {
        public String url;
        public int method = Request.Method.GET;
        public boolean cookieEnabled;
        /**
         * The default listeners only log, so callbacks are non-null even when the caller never
         * replaces them. build() relies on this because it calls errorListener unconditionally.
         */
        public Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.info("MetaJsonRequest", "no response listener.");
            }
        };
        public Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("MetaJsonRequest", "no error listener.");
            }
        };
        /**
         * Accumulates across setParams calls; a key given twice keeps the later value.
         */
        public Map<String, Object> params = new HashMap<>();
        public CookieManager cookieManager;
        public Map<String, String> headers = new HashMap<>();

        public CookieJsonRequest.Builder setMethod(int method) {
            this.method = method;
            return this;
        }


        public CookieJsonRequest.Builder setParams(Map<String, Object> params) {
            // Merges into the existing map instead of replacing it; HashMap.putAll throws
            // NullPointerException for a null map.
            this.params.putAll(params);
            return this;
        }

        public CookieJsonRequest.Builder setUrl(String url) {
            this.url = url;
            return this;
        }


        public CookieJsonRequest.Builder setCookieManager(CookieManager cookieManager) {
            this.cookieManager = cookieManager;
            return this;
        }

        public CookieJsonRequest.Builder setCookieEnabled(boolean cookieEnabled) {
            // True sends results to listener. False sends them to a RequestFuture. The cookie
            // manager is attached either way.
            this.cookieEnabled = cookieEnabled;
            return this;
        }


        /**
         * Builds a fresh JSONObject on each call. JSONObject.put removes the key for a null value,
         * and it throws for NaN or infinite numbers; such entries are silently left out of the
         * body.
         */
        public final JSONObject buildParams() {
            JSONObject jsonParams = new JSONObject();
            for (String key : params.keySet()) {
                try {
                    jsonParams.put(key, params.get(key));
                } catch (JSONException ignored) {
                }
            }
            return jsonParams;
        }


        @Override
        public CookieJsonRequest build() {
            CookieJsonRequest jsonRequest;
            if (cookieEnabled) {
                jsonRequest = new CookieJsonRequest(method, url, buildParams(), listener, errorListener);
                // Copied after construction because the constructor replaces the request's header
                // map with an empty one.
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    jsonRequest.headers.put(key, value);
                }
                if (cookieManager == null) {
                    Logger.debug("MetaJsonRequest", "CookieManager is null");
                }
                jsonRequest.cookieManager = cookieManager;
            } else {
                // The caller must block on jsonRequest.future; listener is not used in this
                // branch. An error completes the future as well as reaching errorListener.
                final RequestFuture<JSONObject> future = RequestFuture.newFuture();
                // Captured in a final local so the anonymous listener keeps the error listener set
                // at build time, even if the field is reassigned afterwards.
                final Response.ErrorListener errors = errorListener;
                jsonRequest = new CookieJsonRequest(method, url, buildParams(), future, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        future.onErrorResponse(error);
                        errors.onErrorResponse(error);
                    }
                });
                // 1000 * 60 = 60000 ms. With 0 retries and a backoff multiplier of 0, a slow
                // server fails after one 60-second attempt instead of being resent, so a blocked
                // caller waits at most about that long.
                int timeout = 1000 * 60;
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0f));
                jsonRequest.future = future;
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    jsonRequest.headers.put(key, value);
                }
                if (cookieManager == null) {
                    Logger.debug("MetaJsonRequest", "CookieManager is null");
                }
                jsonRequest.cookieManager = cookieManager;

            }
            return jsonRequest;
        }
    }
}
