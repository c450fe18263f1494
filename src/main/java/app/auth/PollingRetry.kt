/*
 * Turns each emission of a notification stream into a delay, until a fixed count is reached and an
 * error ends the stream.
 */
package app.auth

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class PollingRetry(private var maxCount: Int, private val delayMills: Long) : Function<Observable<Any>, ObservableSource<Long?>> {
    private var count = 0
    override fun apply(t: Observable<Any>): ObservableSource<Long?> {
        return t.flatMap {
            // The count lives on the instance and is never reset; with maxCount 3 the first two
            // emissions each wait delayMills, and the third ends in an error.
            if (++count < maxCount) {
                return@flatMap Observable.timer(delayMills, TimeUnit.MILLISECONDS)
            }
            Observable.error(Throwable("Polling work finished"))
        }
    }

}
