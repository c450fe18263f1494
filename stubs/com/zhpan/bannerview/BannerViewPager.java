// Stand-in for BannerViewPager 3.1.x (com.zhpan:bannerview is served only on JitPack): a ViewPager2 carousel that
// loops over its pages, plays them automatically, reports clicks and page changes with the list position and
// drives an IIndicator (its own IndicatorView at the bottom unless another is set).
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.zhpan.bannerview.constants.PageStyle;
import com.zhpan.bannerview.utils.BannerUtils;
import com.zhpan.indicator.IndicatorView;
import com.zhpan.indicator.base.IIndicator;
import com.zhpan.indicator.option.IndicatorOptions;

import java.util.ArrayList;
import java.util.List;

public class BannerViewPager<T, VH extends BaseViewHolder<T>> extends RelativeLayout {
    private static final float MIN_SCALE = 0.85f;

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    private final ViewPager2 mViewPager;
    private final FrameLayout mIndicatorLayout;
    private final IndicatorOptions mIndicatorOptions = new IndicatorOptions();
    private BaseBannerAdapter<T, VH> mBannerPagerAdapter;
    private ViewPager2.OnPageChangeCallback onPageChangeCallback;
    private OnPageClickListener mOnPageClickListener;
    private IIndicator mIndicatorView;
    private boolean isAutoPlay = true;
    private boolean isLooping;
    private int interval = 3000;
    private int pageMargin;
    private int revealWidth = -1000;
    private int pageStyle = PageStyle.NORMAL;
    private int indicatorVisibility = View.VISIBLE;
    private int indicatorSlideMode;

    private final Runnable mRunnable = this::handlePosition;

    private final ViewPager2.OnPageChangeCallback mOnPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int realPosition = BannerUtils.getRealPosition(position, getListSize());
            if (getListSize() > 0) {
                if (onPageChangeCallback != null) onPageChangeCallback.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
                if (mIndicatorView != null) mIndicatorView.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int realPosition = BannerUtils.getRealPosition(position, getListSize());
            if (getListSize() > 0) {
                if (onPageChangeCallback != null) onPageChangeCallback.onPageSelected(realPosition);
                if (mIndicatorView != null) mIndicatorView.onPageSelected(realPosition);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (onPageChangeCallback != null) onPageChangeCallback.onPageScrollStateChanged(state);
            if (mIndicatorView != null) mIndicatorView.onPageScrollStateChanged(state);
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager2(context);
        addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndicatorLayout = new FrameLayout(context);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = BannerUtils.dp2px(10);
        addView(mIndicatorLayout, indicatorParams);
    }

    private int getListSize() {
        return mBannerPagerAdapter == null ? 0 : mBannerPagerAdapter.getListSize();
    }

    private void handlePosition() {
        if (getListSize() > 1 && isAutoPlay) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            postDelayed(mRunnable, interval);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            stopLoop();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
            startLoop();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }

    public void create() {
        if (mBannerPagerAdapter == null) {
            throw new NullPointerException("You must set adapter for BannerViewPager");
        }
        if (mIndicatorView == null) {
            mIndicatorView = new IndicatorView(getContext());
        }
        if (((View) mIndicatorView).getParent() == null) {
            mIndicatorLayout.removeAllViews();
            mIndicatorLayout.addView((View) mIndicatorView);
        }
        mIndicatorLayout.setVisibility(indicatorVisibility);
        mIndicatorOptions.setSlideMode(indicatorSlideMode);
        mIndicatorView.setIndicatorOptions(mIndicatorOptions);
        setupPageStyle();
        mBannerPagerAdapter.setCanLoop(true);
        mBannerPagerAdapter.setPageClickListener(mOnPageClickListener);
        mViewPager.setAdapter(mBannerPagerAdapter);
        mViewPager.unregisterOnPageChangeCallback(mOnPageChangeCallback);
        mViewPager.registerOnPageChangeCallback(mOnPageChangeCallback);
        refreshData(new ArrayList<>());
    }

    private void setupPageStyle() {
        CompositePageTransformer transformer = new CompositePageTransformer();
        transformer.addTransformer(new MarginPageTransformer(pageMargin));
        RecyclerView recyclerView = (RecyclerView) mViewPager.getChildAt(0);
        // MULTI_PAGE_OVERLAP gets neither padding nor a transformer here, so it looks like NORMAL;
        // the library shows the neighbouring pages overlapping the current one.
        if (pageStyle == PageStyle.MULTI_PAGE_SCALE || pageStyle == PageStyle.MULTI_PAGE) {
            int padding = (revealWidth == -1000 ? pageMargin : revealWidth) + pageMargin;
            if (mViewPager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL) {
                recyclerView.setPadding(padding, 0, padding, 0);
            } else {
                recyclerView.setPadding(0, padding, 0, padding);
            }
            recyclerView.setClipToPadding(false);
            mViewPager.setOffscreenPageLimit(2);
        }
        if (pageStyle == PageStyle.MULTI_PAGE_SCALE) {
            transformer.addTransformer((page, position) -> {
                float scale = position < -1 || position > 1 ? MIN_SCALE : MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                page.setScaleY(scale);
            });
        }
        mViewPager.setPageTransformer(transformer);
    }

    public void refreshData(List<T> list) {
        if (mBannerPagerAdapter == null) return;
        stopLoop();
        mBannerPagerAdapter.setData(list);
        mBannerPagerAdapter.notifyDataSetChanged();
        int size = getListSize();
        int start = size > 1 ? BaseBannerAdapter.MAX_VALUE / 2 - (BaseBannerAdapter.MAX_VALUE / 2) % size : 0;
        mViewPager.setCurrentItem(start, false);
        mIndicatorOptions.setPageSize(size);
        mIndicatorOptions.setCurrentPosition(0);
        mIndicatorOptions.setSlideProgress(0);
        if (mIndicatorView != null) {
            mIndicatorView.setIndicatorOptions(mIndicatorOptions);
            mIndicatorView.notifyDataChanged();
        }
        startLoop();
    }

    public void startLoop() {
        if (!isLooping && isAutoPlay && getListSize() > 1) {
            postDelayed(mRunnable, interval);
            isLooping = true;
        }
    }

    public void stopLoop() {
        if (isLooping) {
            removeCallbacks(mRunnable);
            isLooping = false;
        }
    }

    public BannerViewPager<T, VH> setAdapter(BaseBannerAdapter<T, VH> adapter) {
        mBannerPagerAdapter = adapter;
        return this;
    }

    public BannerViewPager<T, VH> setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
        if (!autoPlay) stopLoop();
        return this;
    }

    public BannerViewPager<T, VH> setOrientation(int orientation) {
        mViewPager.setOrientation(orientation);
        return this;
    }

    public BannerViewPager<T, VH> setPageMargin(int pageMargin) {
        this.pageMargin = pageMargin;
        return this;
    }

    public BannerViewPager<T, VH> setRevealWidth(int revealWidth) {
        this.revealWidth = revealWidth;
        return this;
    }

    public BannerViewPager<T, VH> setPageStyle(int pageStyle) {
        this.pageStyle = pageStyle;
        return this;
    }

    public BannerViewPager<T, VH> setOnPageClickListener(OnPageClickListener onPageClickListener) {
        mOnPageClickListener = onPageClickListener;
        if (mBannerPagerAdapter != null) mBannerPagerAdapter.setPageClickListener(onPageClickListener);
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorVisibility(int visibility) {
        indicatorVisibility = visibility;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorView(IIndicator indicatorView) {
        if (indicatorView instanceof View) {
            mIndicatorView = indicatorView;
        }
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorSlideMode(int slideMode) {
        indicatorSlideMode = slideMode;
        return this;
    }

    public BannerViewPager<T, VH> registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback onPageChangeCallback) {
        this.onPageChangeCallback = onPageChangeCallback;
        return this;
    }
}
