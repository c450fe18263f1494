/*
 * Static helpers for reading Content-Length, deciding whether a response has a body, parsing
 * second counts, storing response cookies and scanning header strings by index.
 */
package okhttp3.internal.http;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import okio.ByteString;

public final class HttpHeaders {

    static {
        ByteString.encodeUtf8("\"\\");
        ByteString.encodeUtf8("\t ,=");
    }

    public static long contentLength(Response response) {
        return contentLength(response.headers());
    }

    public static long contentLength(Headers headers) {
        return stringToLong(headers.get("Content-Length"));
    }

    /**
     * Null or non-numeric text gives -1, for example "12abc". A negative value such as "-5" comes
     * back unchanged.
     */
    private static long stringToLong(String str) {
        if (str == null) {
            return -1;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * HEAD never has a body. 1xx, 204 and 304 count as bodyless only without Content-Length and
     * chunked encoding; a 204 with Content-Length 0 returns true.
     */
    public static boolean hasBody(Response response) {
        if (response.request().method().equals("HEAD")) {
            return false;
        }
        int code = response.code();
        if (((code >= 100 && code < 200) || code == 204 || code == 304) && contentLength(response) == -1 && !"chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
            return false;
        }
        return true;
    }

    /**
     * Clamps to the int range: "99999999999" gives Integer.MAX_VALUE and "-3" gives 0. Null,
     * non-numeric text or text beyond long range gives defaultValue.
     */
    public static int parseSeconds(String value, int defaultValue) {
        long seconds;
        try {
            seconds = Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        if (seconds > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (seconds < 0) {
            return 0;
        }
        return (int) seconds;
    }

    public static void receiveHeaders(CookieJar cookieJar, HttpUrl httpUrl, Headers headers) {
        // With NO_COOKIES, headers are not parsed at all, and an empty parse result is never
        // saved.
        if (cookieJar != CookieJar.NO_COOKIES) {
            List<Cookie> parseAll = Cookie.parseAll(httpUrl, headers);
            if (!parseAll.isEmpty()) {
                cookieJar.saveFromResponse(httpUrl, parseAll);
            }
        }
    }

    /**
     * Returns the index of the first character found in characters, or input.length() if none;
     * skipUntil("a=b", 0, "=") returns 1.
     */
    public static int skipUntil(String input, int pos, String characters) {
        while (pos < input.length() && characters.indexOf(input.charAt(pos)) == -1) {
            pos++;
        }
        return pos;
    }

    /**
     * Only spaces and tabs are skipped.
     */
    public static int skipWhitespace(String input, int pos) {
        while (pos < input.length()) {
            char charAt = input.charAt(pos);
            if (charAt != ' ' && charAt != '\t') {
                break;
            }
            pos++;
        }
        return pos;
    }
}
