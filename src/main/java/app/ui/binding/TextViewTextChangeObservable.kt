package app.ui.binding

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import wc.h_2

/**
 * Turns edits to a TextView's text into a stream of CharSequence values.
 */
internal class TextViewTextChangeObservable(
    private val view: TextView,
) : ja.a_2<CharSequence>() {

    override fun e0(): CharSequence {
        return view.text
    }

    override fun f0(observer: h_2<in CharSequence>) {
        val listener = ViewTextWatcherListener(view, observer)
        // The observer gets the listener before it is registered, and that listener's b() is what
        // detaches it from the view.
        observer.c(listener)

        view.addTextChangedListener(listener)
    }

    private class ViewTextWatcherListener(
        private val view: TextView,
        private val observer: h_2<in CharSequence>,
    ) : xc.a_2(), TextWatcher {

        override fun b() {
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
            if (!this.a()) {
                observer.f(s)
            }
        }

        override fun afterTextChanged(s: Editable) = Unit
    }

}
