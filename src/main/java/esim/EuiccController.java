/*
 * Runs eSIM profile download, deletion and switching for a client app through the platform
 * EuiccManager. Each public operation first runs a chain of checks, and most failures report one
 * numeric code to the caller's callback and return at once. An accepted request runs on
 * CallbackDispatcher and is sent with a package-scoped broadcast PendingIntent, whose result
 * EuiccResultReceiver routes back through registerResultCallback to the matching callback type. A
 * successful download is reported only after SimStateChangeReceiver sees the SIM load, and the new
 * subscription is then configured for data, with retries until it is the default data
 * subscription. The constructor fills the context, manager and helper fields only on P and later,
 * so with a null context or an older release they stay null and isEsimSupported returns false.
 */
package esim;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;
import android.util.Log;

import app.net.remote.RemoteConsole;
import app.util2.CommonUtil;
import app.util2.LogUtil;
import util.SettingsStore;
import app.util2.TelephonyUtil;
import app.util2.ValidationUtil;

import euicc.EuiccResultReceiver;
import euicc.SimStateChangeReceiver;

import callbacks.EuiccResultCallback;
import callbacks.SimStateListener;

import config.AppCredentials;

import dispatch.CallbackDispatcher;
import callback.ActionCallback;

import callback.DeleteCallback;
import callback.DownloadCallback;
import callback.EidCallback;
import callback.EnableCallback;
import callback.ResultCallback;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class EuiccController {
    private static final String TAG = "AndroidEuiccController";
    /**
     * Package name the running app must have for isPackageValid to pass; compared with
     * Context.getPackageName().
     */
    private static final String CLIENT_PACKAGE = "com.example.esimclient";
    /**
     * Compared character for character with the string isPackageValid builds from the app's
     * signature, separators and trailing comma and space included, so the formatting of
     * CommonUtil.toHexLiteral must match it exactly.
     */
    private static final String SIGNATURE_DIGEST = "0x66, 0x43, 0x23, 0x26, 0x83, 0x23, 0x66, 0x53, 0x36, 0x13, 0x66, 0x66, 0x03, 0x73, 0x56, 0x83, 0x36, 0x73, 0x73, 0x63, 0x03, 0x63, 0x73, 0x53, 0x33, 0x33, 0x56, 0x26, 0x23, 0x56, 0x73, 0x03, 0x66, 0x03, 0x46, 0x56, 0x63, 0x53, 0x56, 0x03, ";

    /**
     * Application context, set only by the constructor on P and later; while it is null
     * isEsimSupported returns false.
     */
    private Context context;
    private EuiccManager euiccManager;
    private TelephonyManager telephonyManager;
    /**
     * Receives the result broadcasts for download, delete and switch requests; register is called
     * before each request is scheduled and attach binds the callback for that request's
     * PendingIntent.
     */
    private EuiccResultReceiver euiccHelper;
    /**
     * Watches for a SIM to finish loading after a successful download so the new subscription can
     * be configured.
     */
    private SimStateChangeReceiver simStateHelper;
    /**
     * Set from RemoteConsole at construction; startDownload uses it to send the ac and order id
     * before each download request.
     */
    private RemoteConsole activationStore;
    /**
     * Receives the APN setting written for a newly configured subscription.
     */
    private SettingsStore settingsStore;

    /**
     * Makes subId the default data subscription, turns on data and data roaming for it, sets its
     * operator brand name and stores an APN configuration for it, in that order.
     */
    private void configureSubscription(int slotId, int subId) {
        TelephonyUtil.setDefaultDataSubId(context, subId);
        TelephonyUtil.setDataRoamingEnabled(context, subId, true);
        TelephonyUtil.setDataEnabled(context, subId, true);
        TelephonyUtil.setOperatorBrandName(context, subId, "ExampleBrand");

        String apn = "apn";
        String mccmnc = "mccmnc";
        settingsStore.setApnConfig(apn, mccmnc, subId);
    }

    /**
     * Binds callback to the result broadcast of pendingIntent and dispatches on its runtime type:
     * a download result of 0 is held back, other download results and all enable and delete
     * results go straight to the caller, and any other ResultCallback subtype receives nothing.
     */
    private void registerResultCallback(final Activity activity, PendingIntent pendingIntent, final ResultCallback callback) {
        euiccHelper.attach(activity, pendingIntent, new EuiccResultCallback() {
            @Override
            public void onResult(int result) {
                if (callback == null) {
                    LogUtil.error(TAG, "setEuiccReceiverCallback onCall: callback == null");
                } else if (callback instanceof DownloadCallback) {
                    // Instead of reporting 0 now, the callback is handed to retryOnSubIdChange,
                    // which reports 0 when the SIM-loaded listener fires.
                    if (result == 0) {
                        retryOnSubIdChange((DownloadCallback) callback);
                    } else {
                        ((DownloadCallback) callback).onResult(result);
                    }
                } else if (callback instanceof EnableCallback) {
                    ((EnableCallback) callback).onResult(result);
                } else if (callback instanceof DeleteCallback) {
                    ((DeleteCallback) callback).onResult(result);
                }
            }
        });
    }

    /**
     * Registers the SIM state receiver; when a SIM finishes loading it reports 0 to the download
     * callback, then configures the loaded subscription either at once, if it is already the
     * default data subscription, or from a scheduled task that polls until it becomes one.
     */
    private void retryOnSubIdChange(final DownloadCallback callback) {
        simStateHelper.register(context);
        simStateHelper.setListener(new SimStateListener() {
            @Override
            public void onSimLoaded(final int slotId, final int subId, String iccid) {
                if (callback == null) {
                    LogUtil.error(TAG, "simStateChangeReceiver onCall: callback == null");
                } else {
                    // Success is reported before configuration, so the caller is told even if the
                    // default data subscription never switches within the retry window.
                    callback.onResult(0);

                    // Example: loaded subId 3 while the default data subId is still 1 takes the
                    // else branch; the task then keeps running until getDefaultDataSubId returns 3
                    // or the run limit is reached.
                    if (TelephonyUtil.getDefaultDataSubId() == subId) {
                        LogUtil.debug(TAG, "default data subId is current eSIM");
                        configureSubscription(slotId, subId);
                    } else {
                        ActionCallback taskCallback = new ActionCallback() {
                            @Override
                            public boolean execute() {
                                // Read again on each run because the default data subscription can
                                // change between runs.
                                int defaultSubId = TelephonyUtil.getDefaultDataSubId();
                                if (defaultSubId == subId) {
                                    configureSubscription(slotId, subId);
                                    return true;
                                } else {
                                    LogUtil.debug(TAG, String.format(Locale.ENGLISH,
                                            "current eSIM subId is: %d, but default data subId is: %d, so retry again",
                                            subId, defaultSubId));
                                    return false;
                                }
                            }
                        };

                        // First run after 5000 ms, then every 5000 ms, at most 10 runs in all, until
                        // execute returns true.
                        long delay = 5000L;
                        CallbackDispatcher.getInstance().schedule(taskCallback,
                                10,
                                delay,
                                delay);
                    }
                }
            }
        });
    }

    // Only the configured client package signed with the expected certificate may use the controller
    private boolean isPackageValid() {
        // With both constants empty every package passes; otherwise the package name must match
        // and the computed signature string must equal SIGNATURE_DIGEST.
        if (TextUtils.isEmpty(CLIENT_PACKAGE) && TextUtils.isEmpty(SIGNATURE_DIGEST)) {
            return true;
        } else if (TextUtils.equals(CLIENT_PACKAGE, context.getPackageName())) {
            // The SHA-1 signature string is turned into UTF-8 bytes, passed through
            // CommonUtil.swapNibbles and rendered by CommonUtil.toHexLiteral before the
            // comparison.
            byte[] signatureBytes = CommonUtil.getAppSignatureSha1(context).getBytes(StandardCharsets.UTF_8);
            byte[] swappedBytes = CommonUtil.swapNibbles(signatureBytes);

            String signatureHex = CommonUtil.toHexLiteral(swappedBytes);

            if (TextUtils.equals(signatureHex, SIGNATURE_DIGEST)) {
                return true;
            }
        }
        // A different package name falls through to here without the signature being read.
        return false;
    }

    /**
     * Runs the download checks in a fixed order and reports only the first failure, so the order
     * decides which code the caller sees; for example, on a release before P with an invalid ac
     * the caller gets 14002, not 14005. Returns true only when every check passes.
     */
    private boolean checkDownloadPreconditions(Activity activity, String ac, DownloadCallback callback) {
        if (activity == null) {
            LogUtil.debug(TAG, "downloadProfile: activity == null");
            callback.onResult(14004);
            return false;
        }

        if (callback == null) {
            LogUtil.debug(TAG, "downloadProfile: callback == null");
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "downloadProfile: not support eSIM before Build.VERSION_CODES.P");
            callback.onResult(14002);
            return false;
        }

        // The package check comes before ac validation, so a wrong package gets 14009 whatever ac
        // holds.
        if (!isPackageValid()) {
            callback.onResult(14009);
            return false;
        }

        if (!isValidActivationCode(ac)) {
            LogUtil.debug(TAG, "downloadProfile: ac is invalid");
            callback.onResult(14005);
            return false;
        }

        if (!isEsimSupported()) {
            LogUtil.debug(TAG, "downloadProfile: !isESIMSupported()");
            callback.onResult(14001);
            return false;
        }

        // A missing network is reported as 10000 before the card and permission checks run.
        if (!CommonUtil.isNetworkConnected(activity)) {
            LogUtil.debug(TAG, "downloadProfile: network unavailable");
            callback.onResult(10000);
            return false;
        }

        // getCardIdForDefaultEuicc exists from Q (API 29), so on P this card check is skipped and
        // P devices go straight to the permission check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardIdForDefaultEuicc = telephonyManager.getCardIdForDefaultEuicc();
            LogUtil.debug(TAG, "downloadProfile cardIdForDefaultEuicc: " + cardIdForDefaultEuicc);
            // An uninitialized or unsupported card id blocks the download; which code is reported
            // depends only on whether Build.BRAND, lowercased, equals the string compared below.
            if (cardIdForDefaultEuicc == TelephonyManager.UNINITIALIZED_CARD_ID || cardIdForDefaultEuicc == TelephonyManager.UNSUPPORTED_CARD_ID) {
                int errorCode;
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                    LogUtil.debug(TAG, "downloadProfile: euicc is broken");
                    errorCode = 12001;
                } else {
                    LogUtil.debug(TAG, "downloadProfile: euicc is disableed");
                    errorCode = 10003;
                }

                callback.onResult(errorCode);
                return false;
            }
        }

        // READ_PHONE_STATE is checked last, after the card query above has already run.
        if (!CommonUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.debug(TAG, "downloadProfile: no READ_PHONE_STATE permission");
            callback.onResult(14003);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the package manager resolves at least one service for the EuiccService
     * action with the flags chosen below; a null context, a release before P and a null result
     * list all give false.
     */
    private boolean hasEuiccService(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "hasEuiccService: not support eSIM before Build.VERSION_CODES.P");
            return false;
        }

        int flags;
        // The Q+ branch passes MATCH_DIRECT_BOOT_AUTO. Earlier releases use MATCH_SYSTEM_ONLY, so only
        // system-installed EuiccService providers count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            flags = PackageManager.MATCH_DIRECT_BOOT_AUTO;
        } else {
            flags = PackageManager.MATCH_SYSTEM_ONLY | PackageManager.GET_RESOLVED_FILTER;
        }

        Intent intent = new Intent("android.service.euicc.EuiccService");
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentServices(intent, flags);
        if (resolves == null) {
            return false;
        }

        LogUtil.debug(TAG, "hasEuiccService: " + resolves.size());
        return !resolves.isEmpty();
    }

    // Expected form: [LPA:]1$<SM-DP+ address>$[<activation code>]
    private boolean isValidActivationCode(String ac) {
        // A null ac is rejected before any parsing.
        if (ac == null) {
            return false;
        }

        String headPrefix = "LPA:";
        // replace removes every occurrence of the prefix, not only the leading one, and the
        // trimmed string is kept only when the prefix is present; otherwise ac is parsed
        // untrimmed.
        if (ac.trim().startsWith(headPrefix)) {
            ac = ac.trim().replace(headPrefix, "");
        }

        String regex = "\\$";
        // String.split drops trailing empty strings, so "1$host$" yields only two segments; this
        // is why the two-segment case is accepted only when ac ends with '$'.
        String[] segArray = ac.split(regex);
        if (segArray.length < 2) {
            return false;
        } else if (segArray.length == 2 && '$' != ac.charAt(ac.length() - 1)) {
            return false;
        }

        String generation = null;
        String smdpAddr = null;
        // Two segments here means a trailing '$', so the third field counts as empty rather than
        // absent; with three or more segments it is read from the third one, and any segments
        // after it are ignored.
        String activationCode = segArray.length == 2 ? "" : null;

        for (int i = 0; i < segArray.length; ++i) {
            switch (i) {
                case 0:
                    generation = segArray[i];
                    break;
                case 1:
                    smdpAddr = segArray[i];
                    break;
                case 2:
                    activationCode = segArray[i];
                    break;
            }
        }

        // Example: "LPA:1$host$CODE" becomes "1$host$CODE", with segments 1, host and CODE, and
        // passes; "2$host$CODE" fails on the first field and "1$$CODE" fails on the empty address.
        return "1".equals(generation) && smdpAddr != null && !smdpAddr.isEmpty() && activationCode != null;
    }

    /**
     * Registers the result receiver, then on CallbackDispatcher sends the ac and order id to the
     * activation store, builds the subscription from ac and calls downloadSubscription with
     * bSwitch as the switch-after-download flag.
     */
    private void startDownload(final Activity activity, final String ac, final String orderId,
                               final boolean bSwitch, final DownloadCallback callback) {
        LogUtil.debug(TAG, String.format(Locale.ENGLISH, "downloadProfile ac[%s, %b]",
                CommonUtil.desensitize(ac), bSwitch));

        euiccHelper.register(context);

        ActionCallback taskCallback = new ActionCallback() {
            @Override
            public boolean execute() {
                if (activationStore != null) {
                    if (null != orderId && orderId.length() > 0) {
                        activationStore.requestCheckAc(ac, orderId);
                    }
                }

                DownloadableSubscription subscription =
                        DownloadableSubscription.forActivationCode(ac);

                // setPackage limits delivery of the result broadcast to the activity's own
                // package.
                Intent intent = new Intent("download_profile");
                intent.setPackage(activity.getPackageName());
                // The uptime-based request code gives requests made in different milliseconds
                // their own PendingIntent instead of updating an earlier one; FLAG_MUTABLE lets
                // the system add result extras when it sends the intent.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), intent,
                                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // The callback is attached before the request is sent, so a result broadcast that
                // arrives right after the request already finds it.
                registerResultCallback(activity, pendingIntent, callback);
                LogUtil.debug(TAG, "downloadSubscription start");
                euiccManager.downloadSubscription(subscription, bSwitch, pendingIntent);
                return true;
            }

            @Override
            public void onSuccess() {
                LogUtil.debug(TAG, "downloadSubscription start success");
            }

            @Override
            public void onException(Exception exception) {
                LogUtil.debug(TAG, "downloadSubscription onException: " + exception.getMessage());
                // Reached when the dispatcher reports an exception from execute; the caller gets
                // 14008 and no request result will follow.
                callback.onResult(14008);
            }
        };
        CallbackDispatcher.getInstance().execute(taskCallback);
    }

    /**
     * True only on P or later when the package manager reports the eUICC telephony feature; a null
     * context gives false.
     */
    private boolean hasEuiccSystemFeature(Context context) {
        if (null == context) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "hasEuiccSystemFeature: not support eSIM before Build.VERSION_CODES.P");
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC);
    }

    /**
     * Public entry for downloads: checks the order id and the credentials stored by
     * setAppCredentials, then the shared preconditions, and only then starts the download.
     */
    public void downloadProfile(Activity activity, String ac, String orderId, boolean bSwitch, DownloadCallback callback) {
        if (orderId == null || orderId.isEmpty()) {
            LogUtil.debug(TAG, "downloadProfile: orderId == null");
            callback.onResult(14006);
            return;
        }
        // AppCredentials fields are static, so they hold whatever the last setAppCredentials call
        // stored, whichever controller instance made it.
        String appId = AppCredentials.appId;
        String clientId = AppCredentials.clientId;
        if (appId == null || appId.isEmpty() || clientId == null || clientId.isEmpty()) {
            LogUtil.debug(TAG, "downloadProfile: clientId is null");
            callback.onResult(14000);
            return;
        }

        if (!checkDownloadPreconditions(activity, ac, callback)) {
            return;
        }

        startDownload(activity, ac, orderId, bSwitch, callback);
    }

    /**
     * Runs the same checks as a download except network, permission and ac, resolves iccid to a
     * subscription id and asks EuiccManager to delete it, with the result delivered through
     * registerResultCallback.
     */
    public void deleteProfile(final Activity activity, String iccid, final DeleteCallback callback) {
        if (callback == null) {
            LogUtil.debug(TAG, "deleteProfile: callback == null");
            return;
        } else if (activity == null) {
            LogUtil.debug(TAG, "deleteProfile: activity == null");
            callback.onResult(14004);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "deleteProfile: not support eSIM before Build.VERSION_CODES.P");
            callback.onResult(14002);
            return;
        }

        if (!isPackageValid()) {
            callback.onResult(14009);
            return;
        }

        // ICCID format is checked before eSIM support, so a malformed ICCID gets 14007 even on a
        // device without eSIM.
        if (!ValidationUtil.isValidIccid(iccid)) {
            callback.onResult(14007);
            return;
        } else if (!isEsimSupported()) {
            LogUtil.debug(TAG, "deleteProfile: !isESIMSupported()");
            callback.onResult(14001);
            return;
        }

        // Same card id check as for downloads, run only from Q, where the query exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardIdForDefaultEuicc = telephonyManager.getCardIdForDefaultEuicc();
            LogUtil.debug(TAG, "deleteProfile cardIdForDefaultEuicc: " + cardIdForDefaultEuicc);
            if (cardIdForDefaultEuicc == TelephonyManager.UNINITIALIZED_CARD_ID ||
                    cardIdForDefaultEuicc == TelephonyManager.UNSUPPORTED_CARD_ID) {
                int errorCode;
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                    LogUtil.debug(TAG, "deleteProfile: euicc is broken");
                    errorCode = 12001;
                } else {
                    LogUtil.debug(TAG, "deleteProfile: euicc is disableed");
                    errorCode = 10003;
                }

                callback.onResult(errorCode);
                return;
            }
        }

        LogUtil.debug(TAG, String.format(Locale.ENGLISH, "deleteProfile[%s]", CommonUtil.desensitize(iccid)));

        // If the id resolved from iccid fails isValidSubId, nothing is sent and the caller gets
        // 10005.
        final int subId = TelephonyUtil.getSubIdByIccid(context, iccid);
        if (ValidationUtil.isValidSubId(subId)) {
            // Registered before the task is scheduled, so the receiver is listening when the task
            // sends the request.
            euiccHelper.register(context);
            ActionCallback taskCallback = new ActionCallback() {
                @Override
                public boolean execute() {
                    Intent intent = new Intent("delete_profile");
                    intent.setPackage(activity.getPackageName());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                            (int) SystemClock.uptimeMillis(), intent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    registerResultCallback(activity, pendingIntent, callback);

                    LogUtil.debug(TAG, "deleteSubscription start");
                    euiccManager.deleteSubscription(subId, pendingIntent);
                    return true;
                }

                @Override
                public void onSuccess() {
                    LogUtil.debug(TAG, "deleteSubscription start success");
                }

                @Override
                public void onException(Exception exception) {
                    LogUtil.debug(TAG, "deleteSubscription onException: " + exception.getMessage());
                    callback.onResult(14008);
                }
            };
            CallbackDispatcher.getInstance().execute(taskCallback);
        } else {
            callback.onResult(10005);
        }
    }

    /**
     * Switches to the embedded profile with the given ICCID after the same checks as
     * deleteProfile, reporting 0 at once when that profile is already the enabled embedded
     * subscription.
     */
    public void enableProfile(final Activity activity, String iccid, final EnableCallback callback) {
        if (callback == null) {
            LogUtil.debug(TAG, "enableProfile: callback == null");
            return;
        } else if (activity == null) {
            LogUtil.debug(TAG, "enableProfile: activity == null");
            callback.onResult(14004);
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "enableProfile: not support eSIM before Build.VERSION_CODES.P");
            callback.onResult(14002);
            return;
        }

        if (!isPackageValid()) {
            callback.onResult(14009);
            return;
        }

        if (!ValidationUtil.isValidIccid(iccid)) {
            callback.onResult(14007);
            return;
        } else if (!isEsimSupported()) {
            LogUtil.debug(TAG, "enableProfile: !isESIMSupported()");
            callback.onResult(14001);
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardIdForDefaultEuicc = telephonyManager.getCardIdForDefaultEuicc();
            LogUtil.debug(TAG, "enableProfile cardIdForDefaultEuicc: " + cardIdForDefaultEuicc);
            if (cardIdForDefaultEuicc == TelephonyManager.UNINITIALIZED_CARD_ID ||
                    cardIdForDefaultEuicc == TelephonyManager.UNSUPPORTED_CARD_ID) {
                int ret;
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                    LogUtil.debug(TAG, "enableProfile: euicc is broken");
                    ret = 12001;
                } else {
                    LogUtil.debug(TAG, "enableProfile: euicc is disableed");
                    ret = 10003;
                }

                callback.onResult(ret);
                return;
            }
        }

        LogUtil.debug(TAG, String.format(Locale.ENGLISH, "enableProfile[%s]", CommonUtil.desensitize(iccid)));

        SubscriptionInfo enabledSubscription = TelephonyUtil.getEnabledEmbeddedSubscription(context);
        // The switch is skipped entirely when the requested ICCID is already enabled, so in that
        // case no receiver is registered and no broadcast is sent.
        if (enabledSubscription != null && TextUtils.equals(enabledSubscription.getIccId(), iccid)) {
            LogUtil.debug(TAG, "enableProfile: enabledSubscription.getIccId() == iccid");
            callback.onResult(0);
            return;
        }

        final int subId = TelephonyUtil.getSubIdByIccid(context, iccid);
        if (ValidationUtil.isValidSubId(subId)) {
            euiccHelper.register(context);
            ActionCallback taskCallback = new ActionCallback() {
                @Override
                public boolean execute() {
                    Intent intent = new Intent("switch_profile");
                    intent.setPackage(activity.getPackageName());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                            (int) SystemClock.uptimeMillis(), intent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    registerResultCallback(activity, pendingIntent, callback);
                    LogUtil.debug(TAG, "enableProfile start");
                    // Uses the subscription id resolved before the task was scheduled.
                    euiccManager.switchToSubscription(subId, pendingIntent);
                    return true;
                }

                @Override
                public void onSuccess() {
                    LogUtil.debug(TAG, "enableProfile start success");
                }

                @Override
                public void onException(Exception exception) {
                    LogUtil.debug(TAG, "enableProfile onException: " + exception.getMessage());
                    callback.onResult(14008);
                }
            };
            CallbackDispatcher.getInstance().execute(taskCallback);
        } else {
            callback.onResult(10005);
        }
    }

    /**
     * Writes the static fields read by downloadProfile; a null or empty value for either makes
     * later downloads report 14000.
     */
    public void setAppCredentials(String appId, String clientId) {
        AppCredentials.appId = appId;
        AppCredentials.clientId = clientId;
    }

    /**
     * Reports 14002 with an empty EID before P; from P on it always reports 0, with an empty EID
     * when getEid throws or returns null.
     */
    public void getEid(EidCallback callback) {
        if (callback == null) {
            LogUtil.debug(TAG, "getEid: callback == null");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "not support eSIM before Build.VERSION_CODES.P");
            callback.onResult(14002, "");
        } else {
            String eid = "";

            try {
                eid = euiccManager.getEid();
            } catch (Exception e) {
                LogUtil.errorWithStack(TAG, "getEid", e);
                eid = "";
            }

            if (eid == null) {
                eid = "";
            }

            callback.onResult(0, eid);
        }
    }

    /**
     * Returns the ICCID of the enabled embedded subscription, or an empty string on LOLLIPOP and
     * earlier, when none is enabled, or when reading it fails.
     */
    public String getEnabledEmbeddedIccid() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        SubscriptionInfo subInfo = TelephonyUtil.getEnabledEmbeddedSubscription(context);
        if (subInfo == null) {
            return "";
        }

        String iccid = null;

        try {
            // Throwable is caught so any error from getIccId falls back to the empty string.
            iccid = subInfo.getIccId();
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "getEnabledEmbeddedIccid", e);
        }

        if (iccid == null) {
            iccid = "";
        }

        return iccid;
    }

    /**
     * Leaves every field null when context is null or the release is before P; from P on it keeps
     * the application context rather than the one passed in, and creates the managers and helpers
     * that the other methods read.
     */
    protected EuiccController(Context context) {
        if (context == null) {
            Log.i(LogUtil.getTag(TAG), "context == null");
            return;
        }

        CommonUtil.getSdkVersion(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.i(LogUtil.getTag(TAG), "not support eSIM before Build.VERSION_CODES.P");
        } else {
            this.context = context.getApplicationContext();
            euiccManager = (EuiccManager) this.context.getSystemService(Context.EUICC_SERVICE);
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            euiccHelper = new EuiccResultReceiver();
            simStateHelper = new SimStateChangeReceiver(this.context);
            activationStore = RemoteConsole.getInstance().init(this.context);
            settingsStore = new SettingsStore(this.context);
        }
    }

    /**
     * Returns false when eSIM is unsupported; from Q, an uninitialized or unsupported default
     * eUICC card id gives true for the brand compared here and false otherwise. For that same card
     * state downloads report 12001, so true here does not mean a download will pass the card
     * check.
     */
    public boolean isEsimEnabled() {
        if (!isEsimSupported()) {
            LogUtil.debug(TAG, "isESimEnabled: eSIM unsupported");
            return false;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            int cardIdForDefaultEuicc = telephonyManager.getCardIdForDefaultEuicc();
            LogUtil.debug(TAG, "isESIMEnabled cardIdForDefaultEuicc: " + cardIdForDefaultEuicc);
            if (cardIdForDefaultEuicc == TelephonyManager.UNINITIALIZED_CARD_ID ||
                    cardIdForDefaultEuicc == TelephonyManager.UNSUPPORTED_CARD_ID) {
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "google")) {
                    return true;
                } else {
                    LogUtil.debug(TAG, "isESIMEnabled: euicc is disableed");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Requires P or later, a stored context and an EuiccManager, then both the eUICC system
     * feature and a resolvable EuiccService; the EuiccManager.isEnabled value is only logged and
     * does not affect the result.
     */
    public boolean isEsimSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            LogUtil.error(TAG, "not support eSIM before Build.VERSION_CODES.P");
            return false;
        } else if (context == null) {
            return false;
        } else if (euiccManager == null) {
            LogUtil.error(TAG, "The EuiccManager is null");
            return false;
        } else {
            // Models whose name contains both substrings checked here are reported unsupported
            // before any system query.
            if (Build.MODEL.contains("Pixel") && Build.MODEL.contains("2")) {
                return false;
            }

            LogUtil.debug(TAG, "euiccManager.isEnabled: " + euiccManager.isEnabled());
            boolean hasSystemFeature = hasEuiccSystemFeature(context);
            boolean hasService = hasEuiccService(context);
            LogUtil.debug(TAG, "hasEuiccSystemFeature: " + hasSystemFeature);
            LogUtil.debug(TAG, "hasEuiccService: " + hasService);
            return hasSystemFeature && hasService;
        }
    }
}
