/*
 * Page change listener for a pager indicator; it also accepts indicator options and refresh
 * requests.
 */
package ui.pager

import androidx.viewpager.widget.ViewPager
import com.zhpan.indicator.option.IndicatorOptions

interface IndicatorPageListener : ViewPager.OnPageChangeListener {

    fun setIndicatorOptions(options: IndicatorOptions)

    fun refresh()

}
