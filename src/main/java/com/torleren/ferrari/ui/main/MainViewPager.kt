/*
 * Wraps ViewPager so that touch paging can be turned off: while setScroll(false) is in effect,
 * both touch hooks return false and never reach the pager, so swipes are neither intercepted nor
 * handled.
 */
package com.torleren.ferrari.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MainViewPager(context: Context, attributeSet: AttributeSet) :
    ViewPager(context, attributeSet) {
    private var scrollEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent) =
        scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = scrollEnabled && super.onTouchEvent(ev)

    fun setScroll(scroll: Boolean) {
        scrollEnabled = scroll
    }

}
