/*
 * Extension that wraps a TextView in an observable emitting its text changes.
 */
package app.ui.binding

import android.widget.TextView

fun TextView.textChanges(): app.rx.ValueObservable<CharSequence> {
    return TextViewTextChangeObservable(this)
}
