package callbacks;

/** Receives the app's result code for one EuiccManager operation. */
public interface EuiccResultCallback {
    void onResult(int result);
}
