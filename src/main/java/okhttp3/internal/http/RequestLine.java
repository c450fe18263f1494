/*
 * Builds the HTTP/1.1 request line as method, target and version. A plain-HTTP request through an
 * HTTP proxy sends the full URL; any other case sends only path and query, for example "GET /a?b=1
 * HTTP/1.1".
 */
package okhttp3.internal.http;

import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class RequestLine {
    public static String get(Request request, Proxy.Type type) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.method());
        sb.append(' ');
        if (!includeAuthorityInRequestLine(request, type)) {
            sb.append(requestPath(request.url()));
        } else {
            sb.append(request.url());
        }
        sb.append(" HTTP/1.1");
        return sb.toString();
    }

    private static boolean includeAuthorityInRequestLine(Request request, Proxy.Type type) {
        return !request.isHttps() && type == Proxy.Type.HTTP;
    }

    public static String requestPath(HttpUrl httpUrl) {
        String encodedPath = httpUrl.encodedPath();
        String encodedQuery = httpUrl.encodedQuery();
        // Null means no query, so no '?' is added. An empty query still gets one.
        if (encodedQuery == null) {
            return encodedPath;
        }
        return encodedPath + '?' + encodedQuery;
    }
}
