/*
 * Builds a centered horizontal row of PageIndicator views, one per item passed to setImageList,
 * and moves the selection between them. init derives all sizes from the screen width. Each
 * indicator is one unit high; unselected ones are one unit wide and the selected one is three
 * units wide. setImageList rebuilds the row and resets the selection to the first indicator.
 * setCurrentIndex then swaps the selected indicator.
 */
package com.torleren.ferrari.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.jetfi.wifiesim.R
import java.util.ArrayList

class PageIndicatorContainer(context: Context?, set: AttributeSet?) :
    LinearLayout(context, set) {
    private var imageCount: Int? = null
    private var imageList: List<Any> = ArrayList()
    /**
     * Position of the selected indicator. It is reset to 0 whenever the row is rebuilt.
     */
    private var currentIndex = 0
    private var indicators: MutableList<PageIndicator> = mutableListOf()
    private var indicatorMargin = 5

    private var unitSize: Int? = null

    private var indicatorWidth: Int? = null

    private var indicatorHeight: Int? = null
    private fun createIndicators() {
        indicators.clear()
        removeAllViews()
        currentIndex = 0
        val count: Int? = imageCount
        if (count != null) {
            var index = 0
            while (index < count) {
                val next = index + 1
                val status: PageIndicator.Status =
                    if (index == 0) PageIndicator.Status.SELECTED else PageIndicator.Status.UNSELECTED
                val pageIndicator = PageIndicator(
                    context,
                    context.resources.getColor(R.color.forgetColor),
                    context.resources.getColor(R.color.colorPrimary),
                    status
                )
                val layoutParams =
                    LinearLayout.LayoutParams(indicatorWidth!!, indicatorHeight!!)

                // The first indicator starts selected and therefore wide
                if (index == 0) {
                    layoutParams.width = indicatorWidth!!
                    layoutParams.height = indicatorHeight!!
                } else {
                    layoutParams.width = indicatorHeight!!
                    layoutParams.height = indicatorHeight!!
                }

                layoutParams.leftMargin = indicatorMargin
                layoutParams.rightMargin = indicatorMargin
                pageIndicator.setIndicatorWidth(indicatorWidth!!)
                pageIndicator.setIndicatorHeight(indicatorHeight!!)
                indicators.add(pageIndicator)
                addView(pageIndicator, layoutParams)
                index = next
            }
            // A newly created indicator has not been measured, so its offset is null and this call
            // only records the status. The first indicator is already laid out wide.
            indicators.firstOrNull()?.setStatus(PageIndicator.Status.SELECTED)
        }
    }

    fun setImageList(imageList: List<Any>) {
        // Stores a copy of the list. An empty list leaves the row empty.
        this.imageList = imageList.toList()
        this.imageCount = imageList.size
        createIndicators()
    }

    fun setCurrentIndex(index: Int) {
        val previousIndex = currentIndex
        if (index != previousIndex) {
            currentIndex = index
            // index must lie within the current indicators. Passing the already selected index
            // does nothing, so no animation restarts.
            indicators[previousIndex].setStatus(PageIndicator.Status.UNSELECTED)
            indicators[index].setStatus(PageIndicator.Status.SELECTED)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Example: a screen 1080 pixels wide gives a 13-pixel unit. Indicators are then 13 high,
        // 13 wide when unselected and 39 wide when selected.
        unitSize = context?.resources?.displayMetrics?.widthPixels?.div(80)
        indicatorHeight = unitSize
        indicatorWidth = indicatorHeight?.times(3)
    }
}
