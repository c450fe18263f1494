/*
 * Static Android helpers that read this or another package's metadata through PackageManager, mask
 * strings, format bytes as hex, issue UUIDs, and check connectivity and permissions. The only
 * shared state is cachedUuid, which getUuid fills on first use. Most failed lookups are logged
 * through LogUtil and turned into defaults such as an empty string or 0 instead of being thrown.
 */
package app.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

public class CommonUtil {



    /**
     * Returns a fresh random UUID on every call, unlike getUuid, which reuses a cached value.
     */
    public static String randomUuid() {
        return generateUuid();
    }

    /**
     * Process-wide cache filled lazily by getUuid; it stays null until the first call.
     */
    private static String cachedUuid;

    public static String getSdkVersion(Context context) {
        if (context == null) {
            return "";
        }
        String sdkVersionName = "";
        try {
            // GET_META_DATA is needed so metaData is populated; if the manifest declares no
            // meta-data the Bundle is null, and the resulting NullPointerException is caught
            // below, leaving the result empty.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                // Bundle.getString returns null when the key is absent, so this method can return
                // null rather than an empty string.
                sdkVersionName = appInfo.metaData.getString("EasyESimVersion");
            }

        } catch (Exception e) {
            LogUtil.error("CommonUtil", "getSdkVersion: " + e);

        }
        // Calls Log.i directly with LogUtil's tag, so this line is not gated by LogUtil's
        // logLevel.
        Log.i(LogUtil.getTag("CommonUtil"), "sdkVersion: " + sdkVersionName);

        return sdkVersionName;

    }

    public static String desensitize(String str) {
        if (str == null || str.isEmpty()) {
            LogUtil.info("CommonUtil", "desensitizeStr: targetStr is null");
            return "";
        }
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        // Keeps a prefix and suffix that grow with the length and masks the middle; at 12 or more
        // characters the output is always 12 long, e.g. "abcdefghijklmn" gives "abcd****klmn".
        switch (length) {
            case 1:
                return str;
            case 2:
                // Length 2 leaves the switch and reaches the final return, so "ab" becomes "a*".
                break;
            case 3:
                return "" + charArray[0] + charArray[1] + "*";
            default:
                switch (length) {
                    case 4:
                        return "" + charArray[0] + charArray[1] + "*" + charArray[charArray.length - 1];
                    case 5:
                        return "" + charArray[0] + charArray[1] + "**" + charArray[charArray.length - 1];
                    case 6:
                        return "" + charArray[0] + charArray[1] + "**" + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                    case 7:
                        return "" + charArray[0] + charArray[1] + "***" + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                    case 8:
                        return "" + charArray[0] + charArray[1] + charArray[2] + "***" + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                    case 9:
                        return "" + charArray[0] + charArray[1] + charArray[2] + "****" + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                    case 10:
                        // Example for length 10: "abcdefghij" becomes "abc****hij", keeping three
                        // characters at each end.
                        return "" + charArray[0] + charArray[1] + charArray[2] + "****" + charArray[charArray.length - 3] + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                    case 11:
                        return "" + charArray[0] + charArray[1] + charArray[2] + "****" + charArray[charArray.length - 4] + charArray[charArray.length - 3] + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                    default:
                        return "" + charArray[0] + charArray[1] + charArray[2] + charArray[3] + "****" + charArray[charArray.length - 4] + charArray[charArray.length - 3] + charArray[charArray.length - 2] + charArray[charArray.length - 1];
                }
        }
        return "" + charArray[0] + "*";
    }

    public static String toHexLiteral(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bArr.length; i++) {
            sb.append("0x");
            // Masking with 255 turns the signed byte into 0..255; without it a byte such as -1
            // would print as ffffffff.
            String hexString = Integer.toHexString(bArr[i] & 255);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString.toUpperCase());
            sb.append(", ");
        }
        // Every byte, including the last, is followed by ", ", so {10, -1} yields "0x0A, 0xFF, ";
        // an empty array yields an empty string.
        return sb.toString();
    }

    public static String getUuid() {
        // TextUtils.isEmpty treats null as empty, so the first call generates the value and later
        // calls return the same UUID for the life of the process.
        if (TextUtils.isEmpty(cachedUuid)) {
            cachedUuid = generateUuid();
        }
        return cachedUuid;
    }

    public static int getVersionCode(Context context) {
        try {
            String packageName = context.getPackageName();
            // Context must be non-null; only NameNotFoundException is caught, and 0 stands for
            // both a null PackageInfo and a failed lookup.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
            LogUtil.error("CommonUtil", "getVersionCode: PackageInfo null");
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("CommonUtil", "getVersionCode: PM package not found: " + e.getMessage());
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String packageName = context.getPackageName();
            // Same lookup as getVersionCode but returns an empty string on failure; versionName
            // itself may be null if the manifest sets none.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
            LogUtil.error("CommonUtil", "getVersionName: PackageInfo null");
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("CommonUtil", "getVersionName: PM package not found: " + e.getMessage());
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // With no active network the result is false.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            LogUtil.info("CommonUtil", "networkInfo is null");
            return false;
        }
        NetworkInfo.State state = activeNetworkInfo.getState();
        if (state != null) {
            LogUtil.info("CommonUtil", String.format("networkInfo state is %s", state.toString()));
            // Connectivity is decided by isConnected and the state is only logged, so a CONNECTING
            // network logs its state name but returns false.
            return activeNetworkInfo.isConnected();
        }
        LogUtil.info("CommonUtil", "networkInfo state is null");
        return false;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static byte[] swapNibbles(byte[] input) {
        byte[] swapped = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            byte b = input[i];
            // Extract higher nibble and lower nibble
            byte higherNibble = (byte) ((b >> 4) & 0x0F);
            byte lowerNibble = (byte) ((b & 0x0F) << 4);
            // Combine them with swapped positions
            swapped[i] = (byte) (lowerNibble | higherNibble);
        }
        return swapped;
    }


    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 (M) Context.checkSelfPermission does not exist, so the method reports false
        // there whatever the manifest grants.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (context == null) {
            return false;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getAppSignatureSha1(Context context) {
        return getPackageSignatureSha1(context, context.getPackageName());
    }

    /**
     * 获取SHA-1签名(小写十六进制)
     */
    public static String getPackageSignatureSha1(Context context, String packageName) {
        // Stays empty unless a digest is produced, so a caught failure such as an unknown package
        // or null signatures returns an empty string.
        String sig = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo piInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signs = piInfo.signatures;
            for (Signature sign : signs) {
                byte[] signBytes = sign.toByteArray();
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signBytes));
                byte[] bytesCert = cert.getEncoded();

                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                sha.update(bytesCert);
                byte[] bytesSha = sha.digest();
                StringBuilder sub = new StringBuilder();
                for (byte b : bytesSha) {
                    // The %02x format renders each byte, negative ones included, as exactly two
                    // lowercase digits, giving 40 characters for SHA-1.
                    sub.append(String.format("%02x", b));
                }
                sig = sub.toString();
                // A 20-byte digest never gives an empty string, so the loop in practice stops
                // after the first signature.
                if (!TextUtils.isEmpty(sig)) {
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.error("CommonUtil", "initData: " + e.getMessage());
            return sig;
        }
        return sig;
    }

}
