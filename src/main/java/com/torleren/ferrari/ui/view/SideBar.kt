/*
 * Draws the letters A to Z down the view in equal cells and maps a touch's y position to one of
 * those cells, reporting a letter each time the finger enters a new cell. onDraw and onTouchEvent
 * both divide the current height by the letter count, so the drawn cells and the hit cells line
 * up. lastIndex carries state between touch events: it stops repeat reports within one cell and is
 * cleared by any action other than DOWN or MOVE.
 */
package com.torleren.ferrari.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical A-Z index bar. Touching or dragging over a letter reports that letter to the listener
 * set with setOnLetterTouchedListener.
 */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnLetterTouchedListener {
        fun onLetterTouched(letter: String)
    }

    private val letters = ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        // Multiplying by scaledDensity makes the 12 follow the user's font-size setting, as an sp
        // value would.
        textSize = 12f * resources.displayMetrics.scaledDensity
    }
    private var listener: OnLetterTouchedListener? = null
    /**
     * -1 matches no cell, so the first DOWN of a gesture always reports its letter.
     */
    private var lastIndex = -1

    fun setOnLetterTouchedListener(listener: OnLetterTouchedListener) {
        this.listener = listener
    }

    /** wrap_content is the letters' own size: the widest letter across (plus padding), the letters stacked down a line
     *  of 1.5 text sizes each. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = paddingLeft + paddingRight + letters.maxOf { paint.measureText(it) }.toInt()
        val h = paddingTop + paddingBottom + (paint.textSize * 1.5f * letters.size).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (height == 0) return
        val cell = height.toFloat() / letters.size
        for ((i, letter) in letters.withIndex()) {
            // The baseline sits three quarters of the way down each cell; with height 520 the
            // cells are 20 px and C (index 2) has its baseline at 55.
            canvas.drawText(letter, width / 2f, cell * i + cell * 0.75f, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (height == 0) return false
        // Example: height 520 and y 130 give 130 / 520 * 26 = 6.5, truncated to 6, so G; coerceIn
        // keeps drags above the top or past the bottom on A or Z.
        val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (index != lastIndex) {
                    lastIndex = index
                    listener?.onLetterTouched(letters[index])
                }
            }
            else -> lastIndex = -1
        }
        // Returning true keeps the following MOVE and UP events coming to this view.
        return true
    }
}
