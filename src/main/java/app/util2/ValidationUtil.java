/*
 * Boolean checks on subscription ids, ICCIDs and URLs that log the rejected value and return false
 * instead of throwing.
 */
package app.util2;

import java.net.MalformedURLException;
import java.net.URL;

public class ValidationUtil {

    private static final String TAG = "ValidationUtil";


    /**
     * Zero is valid; only negative ids fail.
     */
    public static boolean isValidSubId(int subId) {
        if (subId >= 0) {
            return true;
        }

        LogUtil.warn(TAG, String.format("Invalid subId : %s", subId));
        return false;
    }

    public static boolean isValidIccid(String iccid) {
        if (iccid == null || iccid.isEmpty()) {
            LogUtil.debug(TAG, "Invalid iccid : null");
            return false;
        }

        // Only the length is checked: any 19 or 20 characters pass, letters included.
        int length = iccid.length();
        if (length != 19 && length != 20) {
            LogUtil.debug(TAG, String.format("Invalid iccid : %s", iccid));
            return false;
        }

        return true;
    }

    /**
     * Anything java.net.URL can parse passes; host and path are not checked.
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            LogUtil.info(TAG, String.format("Invalid url : %s", url));
        }

        return false;
    }
}
