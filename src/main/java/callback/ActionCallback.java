package callback;

/**
 * A unit of work for {@link dispatch.CallbackDispatcher}. {@link #execute()} runs on a worker
 * thread, or on the main thread when {@link #isMainThread()} is true; it returns true when the work
 * is done (a scheduled callback is run again while it returns false). The hooks run on the main
 * thread: onSuccess after execute returned true, onException when it threw.
 */
public abstract class ActionCallback {
    public abstract boolean execute();

    public boolean isMainThread() {
        return false;
    }

    public void onSuccess() {
    }

    public void onException(Exception exception) {
    }
}
