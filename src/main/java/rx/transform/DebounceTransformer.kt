package rx.transform

import java.util.concurrent.TimeUnit
import reactive.ObservableFactory
import reactive.ResponseObservable
import reactive.StreamTransformer

class DebounceTransformer<T> : StreamTransformer<T, T> {
    override fun apply(upstream: ObservableFactory<T>): ResponseObservable<T> {
        // Emits an item only after 200 ms pass with no newer item.
        return upstream.debounce(200, TimeUnit.MILLISECONDS).compose(MainThreadTransformer())
    }

}
