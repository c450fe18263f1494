package app.thread

import ad.c_2
import android.os.Looper
import wc.h_2

object MainThreadChecker {

    @JvmStatic
    fun checkMainThread(observer: h_2<*>): Boolean {
        // Off the main thread the observer gets c_2.b() and then the error, in that order.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.c(c_2.b())
            observer.d(
                IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name)
            )
            return false
        }

        return true
    }
}
