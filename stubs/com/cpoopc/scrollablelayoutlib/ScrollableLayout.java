// Stand-in for cpoopc ScrollableLayout (com.cpoopc:scrollablelayoutlib is not served): a vertical layout whose first
// child (the header) scrolls away before the inner scrolling view scrolls, and back once that view is at its top.
// The children below the header get the layout's full height. Reports each scroll to its OnScrollListener.
package com.cpoopc.scrollablelayoutlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class ScrollableLayout extends LinearLayout {
    private final ScrollableHelper mHelper = new ScrollableHelper();
    private final int mTouchSlop;
    private OnScrollListener onScrollListener;
    private int maxY;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    private boolean mChildCancelled;

    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollableHelper getHelper() {
        return mHelper;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildAt(0);
        if (header != null) {
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            maxY = header.getMeasuredHeight();
            int height = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                mDragging = false;
                mChildCancelled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                float dy = mLastY - y;
                mLastY = y;
                if (mDragging && ((dy > 0 && getScrollY() < maxY) || (dy < 0 && getScrollY() > 0 && mHelper.isTop()))) {
                    scrollBy(0, Math.round(dy));
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    if (!mChildCancelled) super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    mChildCancelled = true;
                    return true;
                }
                if (mChildCancelled) {
                    // The inner view lost the gesture to the header: it starts a new one from here.
                    MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    super.dispatchTouchEvent(down);
                    down.recycle();
                    mChildCancelled = false;
                }
                break;
            // Lifting the finger leaves the header where it stopped, because nothing flings it on
            // here; the library's layout, by contrast, carries a fast drag on with a Scroller.
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, maxY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(t, maxY);
        }
    }
}
