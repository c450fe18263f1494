package rx.transform

import java.util.concurrent.TimeUnit
import reactive.ObservableFactory
import reactive.ResponseObservable
import reactive.StreamTransformer

class ThrottleFirstTransformer<T> : StreamTransformer<T, T> {
    override fun apply(upstream: ObservableFactory<T>): ResponseObservable<T> {
        // Emits the first item in each one-second window and drops the rest of that window.
        return upstream.throttleFirst(1000, TimeUnit.MILLISECONDS).compose(MainThreadTransformer())
    }
}
