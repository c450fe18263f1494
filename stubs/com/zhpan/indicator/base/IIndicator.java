// Stand-in for viewpagerindicator's indicator interface (com.zhpan:viewpagerindicator is served only on JitPack).
package com.zhpan.indicator.base;

import androidx.viewpager.widget.ViewPager;

import com.zhpan.indicator.option.IndicatorOptions;

public interface IIndicator extends ViewPager.OnPageChangeListener {

    void setIndicatorOptions(IndicatorOptions options);

    void notifyDataChanged();
}
