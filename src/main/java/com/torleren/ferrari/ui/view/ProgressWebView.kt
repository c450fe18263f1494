/*
 * A WebView that draws a thin horizontal progress bar across its top while a page loads and
 * reports scroll changes to one optional listener. Each constructor runs init, which adds the bar
 * as a child view and installs a WebChromeClient whose progress callback drives it.
 * mProgressBarVisibility switches that driving off. Setting another WebChromeClient on this view
 * replaces that client, and the bar then stops updating.
 */
package com.torleren.ferrari.ui.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.AbsoluteLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

class ProgressWebView : WebView {
    private var mProgressBar: ProgressBar? = null
    private var mProgressBarVisibility = true
    private var mOnScrollListener: OnScrollListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        initProgress()
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // With the bar turned off, updates are ignored so that loading cannot make it
                // reappear.
                if (!mProgressBarVisibility) {
                    return
                }
                // Reaching 100 hides the bar; any lower value, including the start of the next
                // load, shows it again.
                if (newProgress == PROGRESS_MAX) {
                    mProgressBar?.visibility = GONE
                } else {
                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mProgressBar?.setProgress(newProgress, true)
                    } else {
                        mProgressBar?.progress = newProgress
                    }
                    mProgressBar?.visibility = VISIBLE
                }
            }
        }
    }

    private fun initProgress() {
        val context: Context = context
        mProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        // WebView lays out its children as an AbsoluteLayout, so these params pin the bar at x 0,
        // y 0, full width and 10 pixels tall.
        val params = AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.MATCH_PARENT,
            PROGRESS_HEIGHT,
            0,
            0
        )
        mProgressBar!!.layoutParams = params
        val progressDrawable = ContextCompat.getDrawable(context, android.R.drawable.progress_horizontal)
        mProgressBar?.progressDrawable = progressDrawable
        addView(mProgressBar)
    }

    /**
     * WebView滚动监听
     *
     * @param l    水平滚动距离
     * @param t    垂直滚动距离
     * @param oldl 之前水平滚动距离
     * @param oldt 之前垂直滚动距离
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (mOnScrollListener != null) {
            mOnScrollListener!!.onScroll(l, t, oldl, oldt)
        }
    }

    fun setOnScrollListener(onScrollListener: OnScrollListener) {
        mOnScrollListener = onScrollListener
    }

    /**
     * Shows or hides the bar at once; turning it on after a page has finished shows it until the
     * next progress callback reaches 100.
     */
    fun setProgressBarVisibility(visible: Boolean) {
        mProgressBarVisibility = visible
        mProgressBar!!.visibility = if (visible) VISIBLE else GONE
    }

    interface OnScrollListener {
        /**
         * WebView滚动监听，仅供继承
         *
         * @param l    水平滚动距离
         * @param t    垂直滚动距离
         * @param oldl 之前水平滚动距离
         * @param oldt 之前垂直滚动距离
         */
        fun onScroll(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    companion object {
        private const val PROGRESS_HEIGHT = 10
        private const val PROGRESS_MAX = 100
    }
}
