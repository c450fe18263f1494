/*
 * A ViewPager whose height follows the page it shows instead of the height it is offered. After
 * the normal measure pass, onMeasure measures the child at currentItem again and takes the pager's
 * height from it through measureChildHeight, keeping the measured width. Selecting a page calls
 * requestLayout, so the next pass resizes the pager to that page.
 */
package com.torleren.ferrari.ui.main.areas

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class AreasViewPager(context: Context, attr: AttributeSet) : ViewPager(context, attr) {
    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Forces a new measure pass so the height is taken from the newly selected page.
                requestLayout()
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var child = getChildAt(currentItem)

        child?.measure(widthMeasureSpec, heightMeasureSpec)
        child?.let {
            // Wrap the pager's height to the current page
            val hc = measureChildHeight(heightMeasureSpec, it)
            setMeasuredDimension(measuredWidth, hc)
        }
    }

    /**
     * EXACTLY keeps the offered size, and UNSPECIFIED uses the child's height as it is. AT_MOST
     * caps the child's height at the limit, so a limit of 500 with a child of 800 gives 500.
     */
    private fun measureChildHeight(heightMeasureSpec: Int, child: View): Int {
        var hc = 0
        var mode = MeasureSpec.getMode(heightMeasureSpec)
        var size = MeasureSpec.getSize(heightMeasureSpec)
        if (mode != MeasureSpec.EXACTLY) {
            hc = child.measuredHeight
            if (mode == MeasureSpec.AT_MOST) {
                hc = Math.min(hc, size)
            }
        } else {
            hc = size
        }
        return hc
    }
}
