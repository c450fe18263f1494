/*
 * Tracks one pressed span per gesture. A down event finds the span at the touch point and presses
 * it. A move that leaves that span releases it for the rest of the gesture, and up or cancel
 * releases it. After each event the text is redrawn so the pressed state shows, and the event is
 * passed on to LinkMovementMethod.
 */
package com.torleren.ferrari.ui.view

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

/**
 * LinkMovementMethod that marks the [TouchableSpan] under the finger as pressed until the finger
 * lifts or leaves it. The click itself is left to LinkMovementMethod.
 */
class LinkTouchMovementMethod : LinkMovementMethod() {

    private var pressedSpan: TouchableSpan? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressedSpan = findSpan(widget, buffer, event)
                pressedSpan?.setPressed(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving back onto the span does not press it again, since pressedSpan is already
                // null.
                if (pressedSpan != null && findSpan(widget, buffer, event) !== pressedSpan) {
                    pressedSpan?.setPressed(false)
                    pressedSpan = null
                }
            }
            else -> {
                pressedSpan?.setPressed(false)
                pressedSpan = null
            }
        }
        widget.invalidate()
        return super.onTouchEvent(widget, buffer, event)
    }

    private fun findSpan(widget: TextView, buffer: Spannable, event: MotionEvent): TouchableSpan? {
        val layout = widget.layout ?: return null
        // Turns view coordinates into layout coordinates by removing the padding and adding the
        // scroll. For example, a touch at x 50 with 16 left padding and no scroll gives 34.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        // The offset is the nearest character, and when spans overlap the first one found is used.
        return buffer.getSpans(offset, offset, TouchableSpan::class.java).firstOrNull()
    }
}
