/*
 * Hands a pending IntentSender from start to a fragment with no view, launches it in onCreate and
 * passes the activity result back to the callback. start sets the fields directly rather than
 * through arguments, so they live only in the instance it created; one the system rebuilds has a
 * null intentSender and removes itself. A delivered result or a failed launch ends with the
 * fragment removed.
 */
package resolution;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import app.util2.LogUtil;

/**
 * A headless fragment that starts the eUICC resolution (user consent) for its result, forwards that
 * result to the callback and removes itself.
 */
public class ResolutionLauncher extends Fragment {
    private static final String TAG = "ResolutionLauncher";

    private IntentSender intentSender;
    private int requestCode;
    private Intent fillInIntent;
    private ResolutionCallback callback;

    public static void start(Activity activity, IntentSender intentSender, int requestCode,
                             Intent fillInIntent, ResolutionCallback callback) {
        ResolutionLauncher launcher = new ResolutionLauncher();
        launcher.intentSender = intentSender;
        launcher.requestCode = requestCode;
        launcher.fillInIntent = fillInIntent;
        launcher.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state.
        activity.getFragmentManager().beginTransaction().add(launcher, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (intentSender == null) {
            // Recreated by the system without its arguments: nothing to resolve.
            remove();
            return;
        }
        try {
            startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            LogUtil.errorWithStack(TAG, "startIntentSenderForResult", e);
            // A launch that cannot be sent is reported as RESULT_CANCELED with no data, so the
            // callback still gets an answer.
            deliver(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and the fragment stays attached.
        if (requestCode == this.requestCode) {
            deliver(requestCode, resultCode, data);
        }
    }

    private void deliver(int requestCode, int resultCode, Intent data) {
        if (callback != null) {
            callback.onResult(requestCode, resultCode, data);
            // Clearing the callback means at most one onResult reaches it.
            callback = null;
        }
        remove();
    }

    private void remove() {
        // Once detached there is no manager and nothing to remove.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
