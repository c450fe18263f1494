package app.ui.binding

import android.widget.TextView

/**
 * Each call returns a new observable bound to this TextView.
 */
fun TextView.textChanges(): ja.a_2<CharSequence> {
    return TextViewTextChangeObservable(this)
}
