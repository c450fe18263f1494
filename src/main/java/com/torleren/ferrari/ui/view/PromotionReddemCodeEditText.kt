/*
 * An edit text that lets a listener take over the delete key. Its input connection is wrapped so
 * that both DEL key events and a keyboard's single-character delete request reach sendKeyEvent.
 * There a registered listener consumes the key press instead of the text being edited.
 */
package com.torleren.ferrari.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

class PromotionReddemCodeEditText : AppCompatEditText {

    interface OnDelKeyEventListener {
        fun onDeleteClick()
    }

    private var delKeyEventListener: OnDelKeyEventListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        return PromotionInputConnection(
            super.onCreateInputConnection(outAttrs)
            , true
        )
    }

    private inner class PromotionInputConnection(target: InputConnection?, mutable: Boolean) :
        InputConnectionWrapper(target, mutable) {

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // A one-character backward delete becomes a DEL press and release, so keyboards that
            // delete through this call also reach the listener; other ranges are deleted normally.
            if (beforeLength == 1 && afterLength == 0) {
                return (sendKeyEvent(
                    KeyEvent(
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL
                    )
                ) && sendKeyEvent(
                    KeyEvent(
                        KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DEL
                    )
                ))
            }
            return super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Only the press is consumed and the release still goes to super; with no listener
            // both are passed on, and the character is deleted as usual.
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL && delKeyEventListener != null) {
                delKeyEventListener?.onDeleteClick()
                return true
            }
            return super.sendKeyEvent(event)
        }
    }

    fun setDelKeyEventListener(listener: OnDelKeyEventListener) {
        delKeyEventListener = listener
    }
}
