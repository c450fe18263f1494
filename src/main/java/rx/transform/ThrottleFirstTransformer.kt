/*
 * Passes the first item, then drops others for 1000 ms, so taps at 0, 300 and 1100 ms let the
 * first and third through, delivered on the main thread.
 */
package rx.transform

import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class ThrottleFirstTransformer<T> : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        return upstream.throttleFirst(1000, TimeUnit.MILLISECONDS).compose(MainThreadTransformer())
    }
}
