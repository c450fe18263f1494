package callback;

/** Result of an eSIM profile operation: 0 on success, else the engine's error code. */
public interface ResultCallback {
    void onResult(int result);
}
