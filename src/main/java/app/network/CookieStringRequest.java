/*
 * Sends Volley string requests whose headers carry the cookie manager's cookie and a fixed SDK
 * version header. The params map is returned from getParams as form parameters.
 * parseNetworkResponse hands cookies to the manager before StringRequest decodes the body.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class CookieStringRequest extends StringRequest {
    public RequestFuture<String> future;
    public Map<String, String> params = new HashMap<>();
    public Map<String, String> headers = new HashMap<>();
    public CookieManager cookieManager;

    public CookieStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        Logger.debug("MetaRequest", "url: " + url);
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (cookieManager == null) {
            return super.getHeaders();
        }
        headers.put("Cookie", cookieManager.getCookie());
        headers.put("najva-sdk-version", "1.3.3");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        Logger.debug("Request", params.toString());
        return params;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            Map<String, String> responseHeaders = response.headers;
            String setCookie = responseHeaders.get("Set-Cookie");
            if (cookieManager != null) {
                cookieManager.setCookie(setCookie);
            }
        } catch (Exception ignored) {
        }
        if (cookieManager != null) {
            cookieManager.setCookies(response.allHeaders);
        }
        return super.parseNetworkResponse(response);
    }
}
