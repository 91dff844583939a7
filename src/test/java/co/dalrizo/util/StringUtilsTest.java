/*
 * Pins down StringUtils' edge cases: defaults for null or empty values, joining, splitting with a
 * limit and a kept trailing piece, form-style query and URL coding, host extraction, and the
 * lowercase-only UUID check.
 */
package co.dalrizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void defaultsReplaceNullAndEmpty() {
        // One-argument forms default to the empty string, and the given default replaces only null
        // or empty input.
        assertEquals("", StringUtils.integerToString(null));
        assertEquals("-", StringUtils.doubleToString(null, "-"));
        assertEquals("7", StringUtils.integerToString(7, "-"));
        assertEquals("d", StringUtils.defaultIfEmpty("", "d"));
        assertEquals("", StringUtils.defaultIfEmpty(null));
        assertEquals("x", StringUtils.defaultIfEmpty("x", "d"));
    }

    @Test
    public void joinCutsOnlyTheTrailingDelimiter() {
        assertEquals("a, b", StringUtils.join(Arrays.asList("a", "b"), ", "));
        assertEquals("1|2", StringUtils.join(new Integer[] { 1, 2 }, "|"));
        // An empty collection gives an empty string, not a lone delimiter.
        assertEquals("", StringUtils.join(Collections.emptyList(), ","));
    }

    @Test
    public void splitIsLiteralKeepsTheRestAndTheTrailingPiece() {
        // A limit of 1 allows one cut, so the rest "b,c" stays in one piece.
        assertArrayEquals(new String[] { "a", "b,c" }, StringUtils.split("a,b,c", ",", 1));
        // The empty piece after a trailing delimiter is kept, unlike String.split without a limit.
        assertArrayEquals(new String[] { "a", "" }, StringUtils.split("a,", ","));
        assertArrayEquals(new String[] { "a", "b" }, StringUtils.split("a|b", "\\|"));
        assertArrayEquals(new String[] { "a.b" }, StringUtils.split("a.b", ","));
        // Null and empty input both give a zero-length array rather than one empty piece.
        assertArrayEquals(new String[0], StringUtils.split(null, ","));
        assertArrayEquals(new String[0], StringUtils.split("", ","));
    }

    @Test
    public void queryAndUrlCodingUseFormEncoding() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a b", "x&y");
        params.put("k", "v");
        // A space becomes + and & becomes %26, and the pairs follow the map's insertion order.
        assertEquals("a+b=x%26y&k=v", StringUtils.buildQuery(params));
        assertEquals("", StringUtils.buildQuery(new LinkedHashMap<String, String>()));
        // Null passes through as null, while the empty string stays empty.
        assertNull(StringUtils.urlEncode(null));
        assertEquals("", StringUtils.urlEncode(""));
        assertEquals("%E3%81%82+%3D", StringUtils.urlEncode("あ ="));
        assertEquals("あ =", StringUtils.urlDecode("%E3%81%82+%3D"));
    }

    @Test
    public void extractHostAndIsUuid() {
        // The scheme and everything from the first slash after the host are dropped, but the port
        // stays.
        assertEquals("h.example:8080", StringUtils.extractHost("https://h.example:8080/p?q=1"));
        assertEquals("h.example", StringUtils.extractHost("http://h.example"));
        // Without a scheme the input comes back unchanged, path included.
        assertEquals("h.example/p", StringUtils.extractHost("h.example/p"));
        assertNull(StringUtils.extractHost(""));

        assertTrue(StringUtils.isUuid("123e4567-e89b-12d3-a456-426614174000"));
        // Uppercase hex digits fail, so only the lowercase form counts.
        assertFalse(StringUtils.isUuid("123E4567-E89B-12D3-A456-426614174000"));
        assertFalse(StringUtils.isUuid("not-a-uuid"));
        assertFalse(StringUtils.isUuid(null));
    }
}
