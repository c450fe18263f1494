/*
 * Draws one page-indicator dot as a rounded rectangle and animates it between a narrow unselected
 * state and a wide selected state. Colors come from styled attributes or from the four-argument
 * constructor. onMeasure derives the inset, minimum size and corner radius that onDraw reads.
 * setStatus runs three animators together that move the fill color, the inset and the layout
 * width. onMeasure has to run before onDraw, and before setStatus can animate, because radius and
 * offset stay null until then.
 */
package com.torleren.ferrari.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.jetfi.wifiesim.R

class PageIndicator : View {
    private var selectedColor: Int? = null
    private var unselectedColor: Int? = null
    private var currentColor: Int
    /**
     * Inset in pixels from each edge of the view. -1 means it has not been set yet, and the first
     * onMeasure of an unselected indicator replaces it.
     */
    private var currentSize = -1
    /**
     * Smallest side the drawn shape may have. onMeasure resets it to the shorter measured side.
     */
    private var size = 20
    private var radius: Int? = null
    private var bounds: RectF? = null
    private var paint: Paint? = null
    /**
     * Half the gap between measured width and height. As an inset, it shrinks a wide view to a
     * centered square.
     */
    private var offset: Int? = null
    private val animationDuration = 500L
    private var currentStatus: Status = Status.UNSELECTED

    private var indicatorWidth: Int = 0

    private var indicatorHeight: Int = 0

    /**
     * Reset to false when an animation set ends.
     */
    private var animating = false

    fun getStatus(): Status = currentStatus

    private fun createColorAnimator(fromColor: Int, toColor: Int): ValueAnimator {
        return ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
            .apply {
                duration = animationDuration
                addUpdateListener { updateColor(this@PageIndicator, it) }
            }
    }

    private fun updateColor(indicator: PageIndicator, valueAnimator: ValueAnimator) {
        indicator.currentColor = valueAnimator.animatedValue as Int
        indicator.invalidate()
    }

    private fun createShapeAnimator(from: Int, to: Int): ValueAnimator {
        return ValueAnimator.ofInt(from, to)
            .apply {
                duration = animationDuration
                addUpdateListener { updateShape(this@PageIndicator, it) }
            }
    }

    private fun updateShape(indicator: PageIndicator, valueAnimator: ValueAnimator) {
        // Only stores the new inset. The redraw comes from the color animator's invalidate, which
        // runs alongside this animator for the same duration.
        indicator.currentSize = valueAnimator.animatedValue as Int
    }

    /**
     * No duration is set, so this animator uses ValueAnimator's default rather than
     * animationDuration.
     */
    private fun createWidthAnimator(from: Int, to: Int): ValueAnimator {
        return ValueAnimator.ofInt(from, to)
            .apply {
                addUpdateListener { updateWidth(this@PageIndicator, it) }
            }
    }

    private fun updateWidth(indicator: PageIndicator, valueAnimator: ValueAnimator) {
        // Writes the animated width into the view's existing layout params and requests a layout
        // each frame, so the parent resizes it. layoutParams must already be non-null, as it is
        // once the view has been added to a parent.
        indicator.layoutParams.apply {
            width = valueAnimator.animatedValue as Int
            indicator.requestLayout()
        }
    }

    private fun playAnimations(
        fromColor: Int,
        toColor: Int,
        fromSize: Int,
        toSize: Int,
        fromWidth: Int,
        toWidth: Int
    ) {
        AnimatorSet().apply {
            playTogether(
                createColorAnimator(fromColor, toColor),
                createShapeAnimator(fromSize, toSize),
                createWidthAnimator(fromWidth, toWidth)
            )
            // The listener fires once the whole set has ended, that is, after its longest child
            // animator.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    setAnimating(this@PageIndicator, false)
                }
            })
        }.start()
    }

    private fun setAnimating(indicator: PageIndicator, animating: Boolean) {
        indicator.animating = animating
    }

    /**
     * Delegates to the two-argument constructor first, so the attribute defaults are read and then
     * replaced by the given colors and status.
     */
    constructor(
        context: Context?,
        unselectedColor: Int,
        selectedColor: Int,
        status: Status
    ) : this(context, null) {
        this.selectedColor = selectedColor
        this.unselectedColor = unselectedColor
        currentStatus = status
        if (status == Status.SELECTED) {
            currentColor = selectedColor
        } else {
            currentColor = unselectedColor
        }
    }

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, set: AttributeSet?) : super(context, set) {
        currentColor = -1
        currentSize = -1
        paint = Paint()
        paint!!.isDither = true
        // With a null AttributeSet, the typed array has no values, so the selected color falls
        // back to black and the unselected color to gray.
        val styledAttributes = context?.obtainStyledAttributes(set, R.styleable.PageIndicator)
        selectedColor = styledAttributes?.getColor(R.styleable.PageIndicator_pageIndicatorSelectedColor, Color.BLACK)
        unselectedColor = styledAttributes?.getColor(R.styleable.PageIndicator_pageIndicatorUnselectedColor, Color.GRAY)
        currentColor = unselectedColor ?: -1
        styledAttributes?.recycle()
    }

    fun setUnselectedColor(color: Int) {
        unselectedColor = color
        if (currentStatus == Status.UNSELECTED) currentColor = color
        invalidate()
    }

    fun setIndicatorWidth(indicatorWidth: Int) {
        this.indicatorWidth = indicatorWidth
    }

    fun setIndicatorHeight(indicatorHeight: Int) {
        this.indicatorHeight = indicatorHeight
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        if (currentStatus == Status.SELECTED) currentColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (bounds == null) {
            bounds = RectF()
        }
        val top: Float
        val bottom: Float
        val right: Float
        val left: Float
        // Keep the drawn shape at least `size` wide and high, centred in the view
        left = (if (width - 2 * currentSize < size) (width - size) / 2 else currentSize).toFloat()
        // Example: a 60x20 view with inset 20 has size 20. Horizontally, 60-40 is not below 20, so
        // left is 20 and right is 40. Vertically, 20-40 is below 20, so top is 0. The result is a
        // centered 20x20 square. With inset 0, the full 60x20 rectangle is drawn.
        top = (if (height - 2 * currentSize < size) (height - size) / 2 else currentSize).toFloat()
        right = width - left
        bottom = height - top
        bounds!!.set(left, top, right, bottom)
        paint?.color = currentColor
        canvas?.clipRect(bounds!!)
        // radius is assigned only in onMeasure, so this draw requires the view to have been
        // measured.
        canvas?.drawRoundRect(bounds!!, radius!!.toFloat(), radius!!.toFloat(), paint!!)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        offset = Math.abs(measuredWidth - measuredHeight) / 2
        // Only the first measure of an unselected indicator seeds the inset. Later measures keep
        // whatever value the shape animator last wrote.
        if (currentSize == -1 && currentStatus == Status.UNSELECTED) {
            currentSize = offset!!
        }
        size = Math.min(measuredWidth, measuredHeight)
        radius = measuredWidth / 2
    }

    fun setStatus(status: Status) {
        this.currentStatus = status
        when (status) {
            // Unselecting moves the inset from 0 up to offset and the width from indicatorWidth
            // down to indicatorHeight, which leaves a square. If offset is still null, nothing
            // animates and only the status changes.
            Status.UNSELECTED -> offset?.let {
                playAnimations(
                    selectedColor!!,
                    unselectedColor!!,
                    0,
                    it,
                    indicatorWidth,
                    indicatorHeight
                )
            }
            // Selecting runs the reverse: the inset goes to 0, the width grows from
            // indicatorHeight to indicatorWidth, and the color fades to selectedColor.
            Status.SELECTED -> offset?.let {
                playAnimations(
                    unselectedColor!!,
                    selectedColor!!,
                    it,
                    0,
                    indicatorHeight,
                    indicatorWidth
                )
            }
        }

    }

    enum class Status(value: Int) {
        SELECTED(1),
        UNSELECTED(0)
    }
}
