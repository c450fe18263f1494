package com.torleren.ferrari.ui.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * ImageSpan drawn centred on the middle of the text line instead of on its baseline. The
 * drawable's bounds must be set before the span is used; a null drawable draws nothing.
 */
class VerticalAlignImageSpan(drawable: Drawable?) : ImageSpan(drawable ?: ColorDrawable()) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val rect = drawable.bounds
        if (fm != null) {
            val fontMetrics = paint.fontMetricsInt
            val centerY = (fontMetrics.ascent + fontMetrics.descent) / 2
            val halfHeight = (rect.bottom - rect.top) / 2
            fm.ascent = minOf(fontMetrics.ascent, centerY - halfHeight)
            fm.descent = maxOf(fontMetrics.descent, centerY + halfHeight)
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        return rect.right
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val d = drawable
        val fontMetrics = paint.fontMetricsInt
        val transY = y + (fontMetrics.ascent + fontMetrics.descent) / 2 - (d.bounds.bottom + d.bounds.top) / 2
        canvas.save()
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
