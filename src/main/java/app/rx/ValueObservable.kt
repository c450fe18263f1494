package app.rx

import wc.e_2
import wc.h_2

abstract class ValueObservable <T>: e_2<T>() {

    // Hands the observer to the subclass first, then emits the current value right away.
    override fun U(observer: h_2<in T>) {
        // computeValue is evaluated on every U call, so each observer gets the value current at
        // that moment.
        prepare(observer)
        observer.f(computeValue())
    }

    protected abstract fun computeValue(): T

    protected abstract fun prepare(observer: h_2<in T>)
}
