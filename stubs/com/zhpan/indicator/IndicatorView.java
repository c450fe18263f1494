// Stand-in for viewpagerindicator's IndicatorView (com.zhpan:viewpagerindicator is served only on JitPack): a row
// of round dots, the current one in the checked colour; in SMOOTH mode the checked dot slides with the scroll.
package com.zhpan.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zhpan.indicator.base.IIndicator;
import com.zhpan.indicator.enums.IndicatorSlideMode;
import com.zhpan.indicator.option.IndicatorOptions;

public class IndicatorView extends View implements IIndicator {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IndicatorOptions options = new IndicatorOptions();

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setIndicatorOptions(IndicatorOptions options) {
        this.options = options;
    }

    @Override
    public void notifyDataChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pages = options.getPageSize();
        float width = pages * options.getSliderWidth() + Math.max(0, pages - 1) * options.getSliderGap();
        setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize((int) Math.ceil(options.getSliderWidth()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pages = options.getPageSize();
        if (pages <= 1) return;
        float radius = options.getSliderWidth() / 2;
        float step = options.getSliderWidth() + options.getSliderGap();
        float cy = getHeight() / 2f;
        paint.setColor(options.getNormalSliderColor());
        for (int i = 0; i < pages; i++) {
            canvas.drawCircle(radius + i * step, cy, radius, paint);
        }
        float checked = options.getCurrentPosition();
        // Every mode other than NORMAL slides the checked dot as SMOOTH does; the library's WORM,
        // SCALE and COLOR modes instead stretch, scale or recolour it.
        if (options.getSlideMode() != IndicatorSlideMode.NORMAL && checked < pages - 1) {
            checked += options.getSlideProgress();
        }
        paint.setColor(options.getCheckedSliderColor());
        canvas.drawCircle(radius + checked * step, cy, radius, paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        options.setCurrentPosition(position);
        options.setSlideProgress(positionOffset);
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (options.getSlideMode() == IndicatorSlideMode.NORMAL) {
            options.setCurrentPosition(position);
            options.setSlideProgress(0);
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
