package app.net.remote;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util2.LogUtil;

/** Connectivity probe of the eSIM engine. */
public final class HttpRequest {
    /** Answers the HTTP status of a GET to the url, or -1 when it cannot be reached. */
    public interface Pinger {
        int ping(String url);
    }

    private static volatile Pinger pinger = HttpRequest::connect;

    private HttpRequest() {
    }

    /** Replaces the probe (tests; the pinged hosts are outside hosts). */
    public static void setPinger(Pinger replacement) {
        pinger = replacement;
    }

    public static int ping(String url) {
        return pinger.ping(url);
    }

    public static boolean isSuccessCode(int code) {
        return code >= 200 && code < 300;
    }

    private static int connect(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            return connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            LogUtil.error("HttpRequest", "ping failed: " + e.getMessage());
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
