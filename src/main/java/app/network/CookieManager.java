/*
 * Turns Set-Cookie values from Volley response headers into a name-to-value map, and joins that
 * map back into one Cookie request header. Both the parser and the joiner lock the instance, so
 * one manager may be used from several threads.
 */
package app.network;

import com.android.volley.Header;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that responses set, and gives them back as one Cookie header value.
 */
public class CookieManager {
    /**
     * LinkedHashMap keeps first-insertion order, and replacing a value keeps the name's place:
     * after a=1, b=2 and then a=3, the header is "a=3; b=2".
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    /**
     * Keeps the name=value of one Set-Cookie value and drops its attributes; a cookie of the same
     * name is replaced, and null is ignored.
     */
    public synchronized void setCookie(String setCookie) {
        if (setCookie == null) {
            return;
        }
        // Limit 2 stops at the first semicolon, and even an empty value yields one element, so [0]
        // never fails.
        String pair = setCookie.split(";", 2)[0];
        int equals = pair.indexOf('=');
        // A value with no '=' or an empty name is skipped. Only the first '=' splits, so "b=x=y"
        // keeps the value "x=y".
        if (equals > 0) {
            cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
    }

    /**
     * Keeps each Set-Cookie line among a response's headers; the header map holds one value a
     * name, while these keep every line.
     */
    public void setCookies(List<Header> headers) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                setCookie(header.getValue());
            }
        }
    }

    /**
     * The kept cookies as "a=1; b=2", empty when there are none.
     */
    public synchronized String getCookie() {
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return cookie.toString();
    }
}
