package rx.transform

import reactive.ObservableFactory
import reactive.ResponseObservable
import reactive.StreamTransformer
import schedulers.IoScheduler

class MainThreadTransformer<T> : StreamTransformer<T, T> {
    override fun apply(upstream: ObservableFactory<T>): ResponseObservable<T> {
        // Both subscription and delivery use the main thread, so upstream work also runs there.
        return upstream
            .subscribeOn(IoScheduler.mainThread())
            .observeOn(IoScheduler.mainThread())
    }
}
