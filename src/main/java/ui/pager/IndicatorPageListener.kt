package ui.pager

import androidx.viewpager.widget.ViewPager
import options.IndicatorOptions

interface IndicatorPageListener : ViewPager.OnPageChangeListener {

    fun setIndicatorOptions(options: IndicatorOptions)

    fun refresh()

}
