package app.ui.binding

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.Observer

/**
 * Turns edits to a TextView's text into a stream of CharSequence values.
 */
internal class TextViewTextChangeObservable(
    private val view: TextView,
) : app.rx.ValueObservable<CharSequence>() {

    override fun computeValue(): CharSequence {
        return view.text
    }

    override fun prepare(observer: Observer<in CharSequence>) {
        val listener = ViewTextWatcherListener(view, observer)
        // The observer gets the listener before it is registered, and that listener's onDispose() is what
        // detaches it from the view.
        observer.onSubscribe(listener)

        view.addTextChangedListener(listener)
    }

    private class ViewTextWatcherListener(
        private val view: TextView,
        private val observer: Observer<in CharSequence>,
    ) : io.reactivex.android.MainThreadDisposable(), TextWatcher {

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }

        /**
         * Only onTextChanged emits. The before and after callbacks do nothing.
         */
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int,
        ) = Unit

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ) {
            // Only forward text while the listener has not been disposed
            if (!this.isDisposed) {
                observer.onNext(s)
            }
        }

        override fun afterTextChanged(s: Editable) = Unit
    }

}
