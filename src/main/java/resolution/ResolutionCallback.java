package resolution;

import android.content.Intent;

/** Receives the result of the user-consent resolution started by ResolutionLauncher. */
public interface ResolutionCallback {
    void onResult(int requestCode, int resultCode, Intent data);
}
