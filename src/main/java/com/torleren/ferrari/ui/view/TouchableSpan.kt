package com.torleren.ferrari.ui.view

import android.content.Context
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A link span that knows its Context and shows a light background while a finger is on it.
 * The pressed state is set by [LinkTouchMovementMethod].
 */
abstract class TouchableSpan(val context: Context) : ClickableSpan() {

    private var isPressed = false

    fun setPressed(pressed: Boolean) {
        isPressed = pressed
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.bgColor = if (isPressed) PRESSED_BACKGROUND else Color.TRANSPARENT
    }

    private companion object {
        const val PRESSED_BACKGROUND = 0x33000000
    }
}
