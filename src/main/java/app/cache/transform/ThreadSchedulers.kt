/*
 * Builds a reusable transformer, applied through compose, that runs the upstream subscription on
 * the IO scheduler and delivers emissions on the Android main thread.
 */
package app.cache.transform

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T> schedulers(): ObservableTransformer<T, T> {

    return ObservableTransformer {
        applySchedulers(it)
    }
}

private fun <T> applySchedulers(upstream: Observable<T>): ObservableSource<T> {
    return upstream
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
