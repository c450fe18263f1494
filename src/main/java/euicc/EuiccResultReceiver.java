/*
 * Receives the download, switch and delete profile broadcasts, turns the platform's eUICC outcome
 * into the app's own integer result codes, and hands each code to the attached
 * EuiccResultCallback. attach must supply the activity, callback PendingIntent and callback first:
 * without them, resolution is not started and results are dropped. A resolvable error launches the
 * platform's resolution activity through ResolutionLauncher. Its outcome is kept in
 * resolutionInProgress and lastResultCode, which the next broadcast reads to decide whether to
 * report -1. A connection error starts an off-thread ping, and the reported code comes from the
 * ping's outcome.
 */
package euicc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.euicc.EuiccManager;
import android.text.TextUtils;

import java.util.Locale;

import app.net.remote.HttpRequest;
import app.util2.LogUtil;
import callbacks.EuiccResultCallback;
import dispatch.CallbackDispatcher;
import resolution.ResolutionCallback;
import resolution.ResolutionLauncher;
import task.BackgroundTask;

public class EuiccResultReceiver extends BroadcastReceiver {
    /**
     * Set by register so that later calls skip registering again. It is only read and written
     * inside the synchronized register.
     */
    private boolean registered = false;
    /**
     * True from the moment a resolution activity is launched until its ResolutionCallback fires.
     * While it is true, any profile broadcast is reported as -1.
     */
    private boolean resolutionInProgress = false;
    /**
     * -100 marks "no resolution outcome pending". The ResolutionCallback overwrites it and
     * reportResult resets it. It is volatile so the callback's write is visible to whichever
     * thread runs onReceive next.
     */
    private volatile int lastResultCode = -100;

    /**
     * activity, callbackIntent and callback stay null until attach is called.
     */
    private Activity activity;
    private PendingIntent callbackIntent;

    private EuiccResultCallback callback;

    // Pings a server (falling back to a public host) and reports a result code from the outcome
    private void runConnectivityCheck() {
        CallbackDispatcher.getInstance().execute(
            new BackgroundTask<Integer>() {
                @Override
                public Integer doInBackground() {

                    // A ping result of -1 is treated as unreachable, so a second public host is
                    // tried before concluding there is no connectivity.
                    int result = HttpRequest.ping("https://www.vendor.example");
                    if (result == -1) {
                        result = HttpRequest.ping("https://www.google.com");
                    }

                    return result;
                }

                @Override
                public void onSuccess(Integer pingResult) {
                    // Example: both hosts give -1, so 10001 is reported. A reply code that
                    // HttpRequest.isSuccessCode accepts gives 13001. Any other reply code gives
                    // 10002.
                    int euiccResult =
                        pingResult == -1 ? 10001 : (HttpRequest.isSuccessCode(pingResult) ? 13001 : 10002);
                    reportResult(euiccResult);
                }

                @Override
                public void onFail() {
                    // If the background task fails, 14008 is reported instead of a ping-derived
                    // code.
                    reportResult(14008);
                }

                public void onPreExecute() {
                }
            }
        );
    }

    private void reportResult(int result) {
        // With no callback attached the result is only dropped, and lastResultCode keeps its
        // value.
        if (callback != null) {
            LogUtil.info(
                "EuiccBroadcastReceiver",
                "EuiccResultCode: " + result
            );
            callback.onResult(result);
            // Resetting the marker means one cancelled resolution forces -1 for only the next
            // reported broadcast, not for every later one.
            lastResultCode = -100;
        }
    }

    private void startResolution(Intent intent) {
        // Without attach there is no activity to launch from and no callback intent to return
        // through, so the method logs and reports nothing.
        if (activity == null || callbackIntent == null) {
            LogUtil.error(
                "EuiccBroadcastReceiver",
                "startResolutionActivity: param == null"
            );
            return;
        }

        // The platform puts the resolution PendingIntent into the broadcast. If it is missing,
        // nothing is launched and no result is reported.
        PendingIntent resolutionIntent = intent.getParcelableExtra(
            "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT"
        );
        if (resolutionIntent == null) {
            LogUtil.error(
                "EuiccBroadcastReceiver",
                "startResolutionActivity: EXTRA_EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT == null"
            );
            return;
        }

        // The fill-in intent carries callbackIntent, so once the user resolves the error the
        // platform retries the operation and delivers its outcome as another broadcast to
        // onReceive.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(
            "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_RESOLUTION_CALLBACK_INTENT",
            callbackIntent
        );
        // The flag is set before launching, so a broadcast that arrives before ResolutionCallback
        // fires is reported as -1.
        resolutionInProgress = true;

        LogUtil.info("EuiccBroadcastReceiver", "startResolutionActivity");
        ResolutionLauncher.start(
            activity,
            resolutionIntent.getIntentSender(),
            1000,
            resultIntent,
            new ResolutionCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    LogUtil.info(
                        "EuiccBroadcastReceiver",
                        "startResolutionActivity result: " + resultCode
                    );
                    // If the user backs out, resultCode is Activity.RESULT_CANCELED, and onReceive
                    // turns the next broadcast into -1 on all but the one brand it checks.
                    lastResultCode = resultCode;
                    resolutionInProgress = false;
                }
            }
        );
    }

    // Maps the platform's eUICC result and error codes to the app's result codes
    private void handleResultCode(Intent intent, int resultCode) {
        // -1 is not a platform code here. onReceive passes it for an in-progress or cancelled
        // resolution, and it is forwarded unchanged.
        if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
            reportResult(0);
            return;
        } else if (resultCode == -1) {
            reportResult(-1);
            return;
        }

        int detailCode = intent.getIntExtra("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_DETAILED_CODE", 0);
        LogUtil.info(
            "EuiccBroadcastReceiver",
            String.format(Locale.ENGLISH, "eUICC Receiver, detailCode: %d", detailCode)
        );
        // A failure with no detailed code (extra absent, so 0) is reported as 13000.
        if (detailCode == 0) {
            reportResult(13000);
            return;
        }

        // 13013 is the fallback. In the newer-API branch it survives only for the subject/reason
        // pair "8.1.1"/"3.8". The older branch reports 13013 itself in one case.
        int euiccResult = 13013;
        // From API level R the platform supplies separate error, operation and SM-DX codes.
        // Earlier releases fall through to the raw detailed-code switch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int operationCode = intent.getIntExtra("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_OPERATION_CODE", 0);
            int errorCode = intent.getIntExtra("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_ERROR_CODE", 0);
            String subjectCode = intent.getStringExtra("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE");
            String reasonCode = intent.getStringExtra("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE");
            LogUtil.info(
                "EuiccBroadcastReceiver",
                String.format(
                    Locale.ENGLISH,
                    "eUICC Receiver, operationCode: %1d, errorCode: %2d, smdxSubjectCode: %3s, smdxReasonCode: %4s",
                    operationCode, errorCode, subjectCode, reasonCode
                )
            );
            switch (errorCode) {
                case EuiccManager.ERROR_CARRIER_LOCKED:
                    euiccResult = 12000;
                    break;
                case EuiccManager.ERROR_INVALID_ACTIVATION_CODE:
                    euiccResult = 13002;
                    break;
                case EuiccManager.ERROR_INVALID_CONFIRMATION_CODE:
                    euiccResult = 13003;
                    break;
                case EuiccManager.ERROR_INCOMPATIBLE_CARRIER:
                    euiccResult = 13004;
                    break;
                case EuiccManager.ERROR_EUICC_INSUFFICIENT_MEMORY:
                    euiccResult = 10004;
                    break;
                case EuiccManager.ERROR_TIME_OUT:
                    euiccResult = 11000;
                    break;
                case EuiccManager.ERROR_EUICC_MISSING:
                    euiccResult = 12002;
                    break;
                case EuiccManager.ERROR_UNSUPPORTED_VERSION:
                    euiccResult = 12004;
                    break;
                case EuiccManager.ERROR_SIM_MISSING:
                    euiccResult = 12003;
                    break;
                case EuiccManager.ERROR_INSTALL_PROFILE:
                    euiccResult = 13005;
                    break;
                case EuiccManager.ERROR_DISALLOWED_BY_PPR:
                    euiccResult = 13006;
                    break;
                case EuiccManager.ERROR_ADDRESS_MISSING:
                    euiccResult = 13007;
                    break;
                case EuiccManager.ERROR_CERTIFICATE_ERROR:
                    euiccResult = 13008;
                    break;
                case EuiccManager.ERROR_NO_PROFILES_AVAILABLE:
                    euiccResult = 13009;
                    break;
                case EuiccManager.ERROR_CONNECTION_ERROR:
                    // The connectivity check reports its result asynchronously, so this case
                    // returns instead of breaking to reportResult.
                    runConnectivityCheck();
                    return;
                case EuiccManager.ERROR_INVALID_RESPONSE:
                    euiccResult = 13010;
                    break;
                case EuiccManager.ERROR_OPERATION_BUSY:
                    euiccResult = 11001;
                    break;
                case EuiccManager.ERROR_INVALID_PORT:
                    euiccResult = 11002;
                    break;
                default:
                    // An error code not listed above falls back to classifying by operation code.
                    if (operationCode == EuiccManager.OPERATION_SYSTEM) {
                        euiccResult = 11003;
                    } else if (operationCode == EuiccManager.OPERATION_APDU) {
                        euiccResult = 11004;
                    } else if (operationCode == EuiccManager.OPERATION_SMDX_SUBJECT_REASON_CODE) {
                        // Example: subject "8.1" with reason "4.8" gives 10004, the same code as
                        // ERROR_EUICC_INSUFFICIENT_MEMORY. "8.2"/"1.2" gives 13011, and any
                        // unlisted pair gives 13015.
                        if ("8.1".equals(subjectCode) && "4.8".equals(reasonCode)) {
                            euiccResult = 10004;
                        } else if (!("8.1.1".equals(subjectCode) && "3.8".equals(reasonCode))) {
                            euiccResult = "8.2".equals(subjectCode) && "1.2".equals(reasonCode) ? 13011
                                : "8.2.6".equals(subjectCode) && "3.8".equals(reasonCode) ? 13012
                                : "8.8.5".equals(subjectCode) && "6.4".equals(reasonCode) ? 13014 : 13015;
                        }
                    } else {
                        // OPERATION_HTTP gives 11005. Any other unlisted operation code gives
                        // 13016.
                        euiccResult = operationCode != EuiccManager.OPERATION_HTTP ? 13016 : 11005;
                    }
                    break;
            }
            reportResult(euiccResult);
            return;
        }

        // Cases that break out of this switch end at the 13000 report below. Cases that return
        // report their own code. Any code not listed gives 13016.
        switch (detailCode) {
            case 65539:
            case 667648:
            case 16777216:
            case 168304658:
            case 176316472:
            case 176705636:
                break;

            case 131081:
            case 196611:
            case 33554432:
            case 50341654:
                reportResult(12001);
                return;

            case 655362:
            case 83896094:
            case 151004958:
                // These detailed codes are treated like ERROR_CONNECTION_ERROR: reachability is
                // checked before choosing a code.
                runConnectivityCheck();
                return;

            case 83886080:
            case 117450521:
                reportResult(13005);
                return;

            case 83896084:
                reportResult(10004);
                return;

            case 176230456:
                // On the checked brand this code breaks to 13000, and on every other brand it
                // reports 13013.
                if (TextUtils.equals(Build.BRAND.toLowerCase(), "samsung")) {
                    break;
                }
                reportResult(13013);
                return;

            default:
                reportResult(13016);
                return;
        }
        reportResult(13000);
    }

    /**
     * Call before register delivers any broadcast. The references are kept for the receiver's
     * lifetime and are replaced on each call.
     */
    public void attach(Activity activity, PendingIntent callbackIntent, EuiccResultCallback callback) {
        this.activity = activity;
        this.callbackIntent = callbackIntent;
        this.callback = callback;
    }

    /**
     * synchronized together with the registered flag, so repeated or concurrent calls register
     * this instance at most once.
     */
    public synchronized void register(Context context) {
        LogUtil.info("EuiccBroadcastReceiver", "prepare");
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("download_profile");
            filter.addAction("switch_profile");
            filter.addAction("delete_profile");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API level TIRAMISU the flag keeps the receiver unreachable by other
                    // apps' broadcasts, while the app's own callback PendingIntents still reach
                    // it.
                    context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Below it, only senders holding the app's own signature permission reach it:
                    // the app's pending intents.
                    context.registerReceiver(this, filter,
                        context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            } catch (Exception e) {
                LogUtil.errorWithStack("EuiccBroadcastReceiver", "registerReceiver", e);
            }
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        switch (action) {
            case "download_profile":
            case "switch_profile":
            case "delete_profile":
                // getResultCode is the code the platform set when it fired the callback
                // PendingIntent, not an intent extra.
                int resultCode = getResultCode();
                LogUtil.info(
                    "EuiccBroadcastReceiver",
                    String.format(Locale.ENGLISH, "eUICC Receiver, resultCode: %d", resultCode)
                );
                // Order matters: a resolvable error always starts resolution first. Otherwise a
                // pending resolution or a stored RESULT_CANCELED on non-matching brands wins over
                // the broadcast's own code. Example: the user cancels, lastResultCode becomes 0,
                // and the next broadcast is reported as -1.
                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    startResolution(intent);
                } else if (resolutionInProgress ||
                    (!TextUtils.equals(Build.BRAND.toLowerCase(), "samsung") && lastResultCode == Activity.RESULT_CANCELED)
                ) {
                    handleResultCode(intent, -1);
                } else {
                    handleResultCode(intent, resultCode);
                }
                break;
        }
    }
}
