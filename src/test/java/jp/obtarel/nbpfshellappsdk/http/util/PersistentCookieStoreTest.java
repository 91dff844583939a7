/*
 * Checks that cookies a PersistentCookieStore writes come back from a new instance built on the
 * same Context, and only for the cookie's own host. describe() turns cookies into sorted
 * "name=value@domain" strings, marked persistent when max-age is positive, so the stored order
 * does not matter. The second test shows that a cookie with max-age zero is dropped, both when it
 * is added and when it is set later on a cookie that get returned.
 */
package jp.obtarel.nbpfshellappsdk.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final URI site = URI.create("http://example.com/");

    private static List<String> describe(List<HttpCookie> cookies) {
        List<String> result = new ArrayList<>();
        for (HttpCookie cookie : cookies) {
            result.add(cookie.getName() + "=" + cookie.getValue() + "@" + cookie.getDomain() + (cookie.getMaxAge() > 0 ? " persistent" : ""));
        }
        Collections.sort(result); // prefs keep no order
        return result;
    }

    @Test
    public void storedCookiesComeBackFromANewInstanceForTheirHostOnly() {
        PersistentCookieStore store = new PersistentCookieStore(context);
        HttpCookie remembered = new HttpCookie("pref", "dark");
        remembered.setMaxAge(3600);
        // The cookie is added without a domain, yet the expected result shows example.com, so the
        // store must take the domain from the URI.
        store.add(site, new HttpCookie("sid", "abc"));
        store.add(site, remembered);

        PersistentCookieStore reloaded = new PersistentCookieStore(context);
        assertEquals(List.of("pref=dark@example.com persistent", "sid=abc@example.com"), describe(reloaded.get(URI.create("http://example.com/game"))));
        assertTrue(reloaded.get(URI.create("http://other.test/")).isEmpty());
    }

    @Test
    public void expiredCookiesAreDroppedForGood() {
        PersistentCookieStore store = new PersistentCookieStore(context);
        HttpCookie gone = new HttpCookie("old", "x");
        gone.setMaxAge(0);
        HttpCookie kept = new HttpCookie("sid", "abc");
        kept.setMaxAge(3600);
        store.addCookies(site, List.of(gone, kept));
        assertEquals(List.of("sid=abc@example.com persistent"), describe(store.get(site)));

        // The test depends on get returning the stored cookie objects themselves. Changing this
        // one must be seen by the next get and by a new instance.
        store.get(site).get(0).setMaxAge(0); // as CookieUtils.expireCookies does
        assertTrue(store.get(site).isEmpty());
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
    }
}
