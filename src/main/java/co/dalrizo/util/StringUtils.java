/*
 * String helpers for number formatting with defaults, joining, splitting on a literal delimiter,
 * building URL query strings, UTF-8 URL encoding and decoding, host extraction and UUID checks.
 * Most return a default, an empty array or the input unchanged on null or empty input instead of
 * throwing.
 */
package co.dalrizo.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StringUtils {

    public static String doubleToString(Double number) {
        return doubleToString(number, "");
    }

    public static String doubleToString(Double number, String defaultStr) {
        // A null number gives the default, which is "" in the one-argument form.
        if (number == null) return defaultStr;
        return number.toString();
    }

    public static String integerToString(Integer number) {
        return integerToString(number, "");
    }

    public static String integerToString(Integer number, String defaultStr) {
        if (number == null) return defaultStr;
        return number.toString();
    }


    public static String defaultIfEmpty(String src) {
        return defaultIfEmpty(src, "");
    }

    public static String defaultIfEmpty(String src, String defaultStr) {
        if (TextUtils.isEmpty(src)) return defaultStr;
        return src;
    }

    /**
     * Appends each element's toString plus the delimiter, then cuts the last delimiter. For
     * example, [1, 2] with ", " gives "1, 2", and an empty list gives "".
     */
    public static <T> String join(List<T> list, String delim) {
        StringBuffer buffer = new StringBuffer();
        for (T o : list) {
            buffer.append(o.toString()).append(delim);
        }
        // drop the trailing delimiter
        if (buffer.length() > 0) {
            buffer.setLength(buffer.length() - delim.length());
        }
        return buffer.toString();
    }

    /**
     * Pairs follow the map's iteration order. Keys and values are UTF-8 encoded, so {a: "x y"}
     * gives "a=x+y".
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();

        int i = 0;
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = StringUtils.urlEncode(param.getKey());
            String value = StringUtils.urlEncode(param.getValue());
            if (i > 0) {
                builder.append("&");
            }
            builder.append(name).append("=").append(value);
            i++;
        }

        return builder.toString();
    }

    public static <T> String join(T s[], String delim) {
        return join(Arrays.asList(s), delim);
    }

    public static String[] split(Object src, String delim) {
        return split(src, delim, 0);
    }

    /**
     * Splits on the literal delimiter, not a regex. Empty pieces are kept: "a,,b" gives ["a", "",
     * "b"], and "a," gives ["a", ""]. Null or empty input gives an empty array.
     */
    public static String[] split(Object obj, String delim, int limit) {
        if (obj == null) return new String[0];

        String src = obj.toString();
        if (src.length() == 0) return new String[0];

        List<String> results = new ArrayList<String>();

        int index = 0;
        int old_index = 0;
        // A leading backslash is dropped because matching is literal. For example, "\\." splits on
        // ".".
        if (delim.startsWith("\\") && delim.length() >= 2) delim = delim.substring(1);
        int len = src.length();
        int delim_length = delim.length();
        while (old_index < len) {
            index = src.indexOf(delim, old_index);
            if (index < 0) break;

            String str = src.substring(old_index, index);
            results.add(str);
            old_index = index + delim_length;
            // limit counts the pieces cut before the remainder, and the remainder is still added
            // after them. So "a,b,c" with limit 2 gives ["a", "b", "c"]. A limit of zero or less
            // means no limit.
            if (limit > 0 && results.size() >= limit) break;
        }

        String str = src.substring(old_index);
        results.add(str);

        String[] answers = new String[results.size()];
        int str_count = answers.length;
        for (int i = 0; i < str_count; i++) {
            answers[i] = results.get(i);
        }

        return answers;
    }

    public static String urlEncode(String str) {
        // Null or empty input is returned as is. Spaces become "+", per URLEncoder.
        if (TextUtils.isEmpty(str)) return str;

        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static String urlDecode(String str) {
        if (TextUtils.isEmpty(str)) return str;

        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static String extractHost(String url) {
        if (TextUtils.isEmpty(url)) return null;

        int i = url.indexOf("://");
        if (i >= 0) {
            int j = url.indexOf("/", i + 3);
            return url.substring(i + 3, j > 0 ? j : url.length());
        } else {
            return url;
        }
    }

    public static boolean isUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) return false;

        try {
            UUID uuidObj = UUID.fromString(uuid);
            // Requires the parsed value to print back exactly, so uppercase or shortened forms
            // that UUID.fromString accepts still return false.
            if (uuidObj != null && uuid.equals(uuidObj.toString())) return true;
        } catch (Exception e) {
        }

        return false;
    }
}
