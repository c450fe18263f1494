package app.net.remote;

import android.content.Context;

import app.util2.CommonUtil;
import app.util2.LogUtil;

/**
 * The eSIM engine's report of an activation code check to its vendor console. No such console is
 * reachable from this app, so the request is only logged, with the values masked.
 */
public final class RemoteConsole {
    private static final String TAG = "RemoteConsole";
    private static final RemoteConsole INSTANCE = new RemoteConsole();

    private Context context;

    private RemoteConsole() {
    }

    public static RemoteConsole getInstance() {
        return INSTANCE;
    }

    public RemoteConsole init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public void requestCheckAc(String ac, String orderId) {
        LogUtil.info(TAG, "requestCheckAc ac: " + CommonUtil.desensitize(ac)
                + ", orderId: " + CommonUtil.desensitize(orderId));
    }
}
