package app.thread

import io.reactivex.disposables.Disposables
import android.os.Looper
import io.reactivex.Observer

object MainThreadChecker {

    @JvmStatic
    fun checkMainThread(observer: Observer<*>): Boolean {
        // Off the main thread the observer gets Disposables.empty() and then the error, in that order.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(Disposables.empty())
            observer.onError(
                IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name)
            )
            return false
        }

        return true
    }
}
