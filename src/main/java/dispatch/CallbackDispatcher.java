package dispatch;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import callback.ActionCallback;
import task.BackgroundTask;

/**
 * Runs callbacks off the main thread and brings their results back on the main looper.
 */
public final class CallbackDispatcher {
    private static final String TAG = "CallbackDispatcher";
    private static volatile CallbackDispatcher instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Executor worker;

    private CallbackDispatcher() {
        worker = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "callback-dispatcher");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            synchronized (CallbackDispatcher.class) {
                if (instance == null) {
                    instance = new CallbackDispatcher();
                }
            }
        }
        return instance;
    }

    /** Replaces the worker executor (tests pass a direct one). */
    public void setWorkerExecutor(Executor executor) {
        worker = executor;
    }

    /** Runs the callback once, on the main thread when it asks for it, else on a worker. */
    public void dispatch(ActionCallback callback) {
        if (callback.isMainThread()) {
            mainHandler.post(() -> runOnce(callback));
        } else {
            worker.execute(() -> runOnce(callback));
        }
    }

    public void execute(ActionCallback callback) {
        dispatch(callback);
    }

    /** Runs the callback once after the delay, on the thread it asks for. */
    public void postDelayed(ActionCallback callback, long delayMillis) {
        if (callback.isMainThread()) {
            mainHandler.postDelayed(() -> runOnce(callback), delayMillis);
        } else {
            mainHandler.postDelayed(() -> worker.execute(() -> runOnce(callback)), delayMillis);
        }
    }

    /**
     * Runs the callback after firstDelayMs, then every periodMs until execute() returns true, at
     * most maxRuns times in all.
     */
    public void schedule(ActionCallback callback, int maxRuns, long firstDelayMs, long periodMs) {
        scheduleRun(callback, 1, maxRuns, periodMs, firstDelayMs);
    }

    private void scheduleRun(ActionCallback callback, int run, int maxRuns, long periodMs, long delayMs) {
        if (run > maxRuns) {
            Log.d(TAG, "schedule: gave up after " + maxRuns + " runs");
            return;
        }
        Runnable attempt = () -> {
            if (!runOnce(callback)) {
                mainHandler.post(() -> scheduleRun(callback, run + 1, maxRuns, periodMs, periodMs));
            }
        };
        mainHandler.postDelayed(() -> {
            if (callback.isMainThread()) {
                attempt.run();
            } else {
                worker.execute(attempt);
            }
        }, delayMs);
    }

    /** Runs execute() on the current thread and reports its outcome on the main thread. */
    private boolean runOnce(ActionCallback callback) {
        try {
            boolean done = callback.execute();
            if (done) {
                mainHandler.post(callback::onSuccess);
            }
            return done;
        } catch (Exception e) {
            Log.e(TAG, "execute failed", e);
            mainHandler.post(() -> callback.onException(e));
            return true;
        }
    }

    public <T> void execute(BackgroundTask<T> task) {
        worker.execute(() -> {
            T result;
            try {
                result = task.doInBackground();
            } catch (Exception e) {
                Log.e(TAG, "doInBackground failed", e);
                mainHandler.post(task::onFail);
                return;
            }
            mainHandler.post(() -> task.onSuccess(result));
        });
    }
}
