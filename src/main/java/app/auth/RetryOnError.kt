/*
 * Turns each upstream error into a delay for a fixed number of tries, then passes the last error
 * on.
 */
package app.auth

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class RetryOnError(private var maxCount: Int, private val delayMills: Long) : Function<Observable<out Throwable>, ObservableSource<Any>> {

    private var count = 0

    override fun apply(t: Observable<out Throwable>): ObservableSource<Any> {
        return t.flatMap { throwable ->
            if (++count < maxCount) {
                return@flatMap Observable.timer(
                    delayMills,
                    TimeUnit.MILLISECONDS
                )
            }
            Observable.error(throwable)
        }
    }
}
