/*
 * Emits an item only after 200 ms pass with no newer upstream item, then subscribes and delivers
 * on the Android main thread.
 */
package rx.transform

import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class DebounceTransformer<T> : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        return upstream.debounce(200, TimeUnit.MILLISECONDS).compose(MainThreadTransformer())
    }

}
