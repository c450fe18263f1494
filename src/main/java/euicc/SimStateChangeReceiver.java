/*
 * Watches SIM state broadcasts and, once a SIM reports LOADED while an enabled embedded
 * subscription exists, gives the slot, subscription id and ICCID to the listener, then unregisters
 * itself. ABSENT and IMSI states are only logged. Call setListener before register: a missing
 * listener still lets the receiver unregister, but no one is told. The constructor does not use
 * its context.
 */
package euicc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SubscriptionInfo;

import java.util.Locale;

import app.util2.LogUtil;
import app.util2.TelephonyUtil;
import callbacks.SimStateListener;

public class SimStateChangeReceiver extends BroadcastReceiver {

    /**
     * May be null, in which case a LOADED event is logged and the receiver still unregisters.
     */
    private SimStateListener listener;

    public SimStateChangeReceiver(Context ctx) {
    }

    private void handleAbsent(int slotId, int subscriptionId) {
        LogUtil.info("SimStateChangeReceiver", "onAbsent()");
    }

    private void handleLoaded(Context context, int slotId, int subscriptionId) {
        LogUtil.info("SimStateChangeReceiver", "onLoaded()");
        SubscriptionInfo embeddedSubscription = TelephonyUtil.getEnabledEmbeddedSubscription(context);
        // With no enabled embedded subscription the method returns while staying registered, so a
        // later LOADED broadcast can be handled.
        if (embeddedSubscription == null) {
            LogUtil.info(
                "SimStateChangeReceiver",
                String.format(Locale.ENGLISH, "embeddedSubscription == null")
            );
            return;
        }

        // Starts as an empty string, so on releases before LOLLIPOP_MR1 or when getIccId throws,
        // the listener receives "". A null from getIccId is passed on as null.
        String iccid = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                iccid = embeddedSubscription.getIccId();
            } catch (Throwable t) {
                LogUtil.errorWithStack(
                    "SimStateChangeReceiver",
                    "onLoaded",
                    t
                );
            }
        }
        if (iccid == null || iccid.isEmpty()) {
            LogUtil.info(
                "SimStateChangeReceiver",
                "iccid not loaded"
            );
        }

        if (listener != null) {
            listener.onSimLoaded(slotId, subscriptionId, iccid);
        }
        // The receiver is one-shot: it unregisters after the first handled LOADED, even when the
        // ICCID is empty.
        unregister(context);
    }

    private void handleImsi(int slotId, int subscriptionId) {
        LogUtil.info("SimStateChangeReceiver", "onImsi()");
    }

    public void unregister(Context context) {
        LogUtil.info("SimStateChangeReceiver", "finish");
        // The platform throws when the receiver is not registered. That exception is caught, so
        // extra unregister calls only log.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            LogUtil.errorWithStack(
                "SimStateChangeReceiver",
                "unregisterReceiver",
                e
            );
        }
    }

    public void setListener(SimStateListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        LogUtil.info("SimStateChangeReceiver", "prepare");

        IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        try {
            // On API level TIRAMISU and later the receiver is registered as exported. Earlier
            // releases pass no flags.
            context.registerReceiver(this, filter, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_EXPORTED : 0);
        } catch (Exception e) {
            LogUtil.errorWithStack(
                "SimStateChangeReceiver",
                "registerReceiver",
                e
            );
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The slot comes from the "phone" extra, then from the "slot" extra, and stays -1 if
        // neither is present.
        int slotId = intent.getIntExtra("phone", -1);
        if (slotId == -1) {
            slotId = intent.getIntExtra("slot", -1);
        }

        int subscriptionId = intent.getIntExtra("subscription", -1);
        String simState = intent.getStringExtra("ss");
        LogUtil.info(
            "SimStateChangeReceiver",
            String.format(
                Locale.ENGLISH,
                "onReceive(slot: %d, subscriptionId: %d, simState: %s)",
                slotId, subscriptionId, simState
            )
        );

        // Only subscription ids from 0 to Integer.MAX_VALUE - 1000 are handled. Example: a
        // broadcast without the extra gives -1 and is ignored.
        if (subscriptionId >= 0 && subscriptionId <= Integer.MAX_VALUE - 1000) {
            // A null state is mapped to "" so the string switch does not throw. States not listed
            // are ignored.
            switch (simState == null ? "" : simState) {
                case "LOADED":
                    handleLoaded(context, slotId, subscriptionId);
                    break;

                case "IMSI":
                    handleImsi(slotId, subscriptionId);
                    break;

                case "ABSENT":
                    handleAbsent(slotId, subscriptionId);
                    break;
            }
        }
    }
}
