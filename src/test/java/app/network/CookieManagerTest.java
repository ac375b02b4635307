/*
 * Checks that attributes are dropped, that a value may contain '=', that null is ignored, and that
 * a repeated name replaces the earlier value in its original place, giving "a=2; b=x=y".
 */
package app.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CookieManagerTest {

    @Test
    public void keepsNameAndValueOfEachCookieOnce() {
        CookieManager cookies = new CookieManager();
        assertEquals("", cookies.getCookie());

        cookies.setCookie("a=1; Path=/; HttpOnly");
        cookies.setCookie("b=x=y");
        cookies.setCookie(null);
        cookies.setCookie("a=2; Max-Age=60");
        assertEquals("a=2; b=x=y", cookies.getCookie());
    }
}
