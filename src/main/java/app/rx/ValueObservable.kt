package app.rx

import io.reactivex.Observable
import io.reactivex.Observer

abstract class ValueObservable <T : Any>: Observable<T>() {

    // Hands the observer to the subclass first, then emits the current value right away.
    override fun subscribeActual(observer: Observer<in T>) {
        // computeValue is evaluated on every subscribeActual call, so each observer gets the value current at
        // that moment.
        prepare(observer)
        observer.onNext(computeValue())
    }

    protected abstract fun computeValue(): T

    protected abstract fun prepare(observer: Observer<in T>)
}
