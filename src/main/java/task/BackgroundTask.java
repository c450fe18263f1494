package task;

/**
 * Work for {@link dispatch.CallbackDispatcher#execute(BackgroundTask)}: doInBackground runs on a
 * worker thread; onSuccess gets its result, or onFail is called when it threw, both on the main
 * thread.
 */
public abstract class BackgroundTask<T> {
    public abstract T doInBackground();

    public void onSuccess(T result) {
    }

    public void onFail() {
    }
}
