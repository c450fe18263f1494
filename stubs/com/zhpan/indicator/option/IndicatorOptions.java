// Stand-in for viewpagerindicator's options (com.zhpan:viewpagerindicator is served only on JitPack): page count,
// slide mode, colours and dot sizes of an indicator.
package com.zhpan.indicator.option;

import android.graphics.Color;

import com.zhpan.bannerview.utils.BannerUtils;
import com.zhpan.indicator.enums.IndicatorSlideMode;

public class IndicatorOptions {
    private int pageSize;
    private int currentPosition;
    private float slideProgress;
    private int slideMode = IndicatorSlideMode.NORMAL;
    private int normalSliderColor = Color.parseColor("#8C6C6D72");
    private int checkedSliderColor = Color.parseColor("#8C18171C");
    private float sliderWidth = BannerUtils.dp2px(8);
    private float sliderGap = BannerUtils.dp2px(8);

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public int getCurrentPosition() { return currentPosition; }
    public void setCurrentPosition(int currentPosition) { this.currentPosition = currentPosition; }
    public float getSlideProgress() { return slideProgress; }
    public void setSlideProgress(float slideProgress) { this.slideProgress = slideProgress; }
    public int getSlideMode() { return slideMode; }
    public void setSlideMode(int slideMode) { this.slideMode = slideMode; }
    /**
     * Colours and dot sizes always keep these defaults, since this stub has no setters for them,
     * unlike the library's options.
     */
    public int getNormalSliderColor() { return normalSliderColor; }
    public int getCheckedSliderColor() { return checkedSliderColor; }
    public float getSliderWidth() { return sliderWidth; }
    public float getSliderGap() { return sliderGap; }
}
