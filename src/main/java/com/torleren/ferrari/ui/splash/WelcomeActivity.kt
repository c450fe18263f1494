/*
 * Shows a four-page swipeable introduction with a row of indicator dots, and on the first login
 * seeds AppCache from bundled JSON assets. Page changes from the ViewPager drive updateIndicator,
 * which moves the enabled dot and hides the row on the last page. The last page's enter button
 * fades in an overlay, and two seconds later it opens MainActivity and marks first-open, so
 * SplashActivity goes straight to MainActivity on later launches.
 */
package com.torleren.ferrari.ui.splash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.cache.AppCache
import app.dialogs.AppPreferences
import app.auth.AssetReader
import app.util2.JsonUtil
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.net.service.model.response.BannerResponse
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import com.torleren.ferrari.net.service.model.response.RecommendAreasResponse
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.main.MainActivity

class WelcomeActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    private val guideViews = mutableListOf<View>()
    private val indicators = mutableListOf<ImageView>()
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        window.statusBarColor = Color.WHITE;
        setContentView(R.layout.activity_welcome_guide)

        // This runs once, because loadBundledData clears the flag after saving.
        if (AppPreferences.isFirstLogin(this)) {
            loadBundledData()
        }

        inflateGuidePages()
        setupViewPager()
    }

    override fun usesBackButton() = false

    private fun enterMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // The launch intent's data is passed on to MainActivity, as SplashActivity does.
        intent.data = getIntent().data
        startActivity(intent)
        overridePendingTransition(R.anim.activity_alpha_next_in, R.anim.activity_alpha_none);
        // Setting this flag makes SplashActivity.navigateNext choose MainActivity on later
        // launches.
        AppPreferences.markFirstOpen(this)
        finish()
    }

    private fun loadBundledData() {
        val bannerResponse = JsonUtil.fromJson(AssetReader.readAsset("banner.json", this), BannerResponse::class.java)
        AppCache.saveBanner(this, bannerResponse)
        val recommendResponse = JsonUtil.fromJson(AssetReader.readAsset("recommend.json", this), RecommendAreasResponse::class.java)
        // The recommended areas are saved only when the asset parses to a non-null value.
        if (recommendResponse != null) {
            AppCache.saveRecommendAreas(this, recommendResponse)
        }
        val localesResponse = JsonUtil.fromJson(AssetReader.readAsset("locals.json", this), LocalesResponse::class.java)
        AppCache.saveLocales(this, localesResponse)
        AppPreferences.setFirstLogin(this, false)
    }

    /**
     * Add order is page order; the list size also sets how many dots are used and which page
     * counts as last.
     */
    private fun inflateGuidePages() {
        guideViews.add(LayoutInflater.from(this).inflate(R.layout.item_guide_first, null))
        guideViews.add(LayoutInflater.from(this).inflate(R.layout.item_guide_second, null))
        guideViews.add(LayoutInflater.from(this).inflate(R.layout.item_guide_third, null))
        guideViews.add(LayoutInflater.from(this).inflate(R.layout.item_guide_four, null))
    }

    private fun setupViewPager() {
        for (i in guideViews.indices) {
            if (i == guideViews.size - 1) {
                // Only the last page is looked up for btEnter.
                val button = guideViews[i].findViewById<TextView>(R.id.btEnter)
                button.setOnClickListener { startEnterTransition() }
            }
            if (i < guideViews.size) {
                (findViewById<View>(id.llSelector) as LinearLayout)
                        .getChildAt(i)
                        .let { indicators.add(it as ImageView) }
            }
        }

        findViewById<ViewPager>(id.viewPager).apply {
            adapter = GuidePagerAdapter(guideViews)
            addOnPageChangeListener(this@WelcomeActivity)
        }
        resetIndicators()
    }

    /**
     * Disables every dot, tags each with its index and enables the first, matching the pager's
     * starting page.
     */
    private fun resetIndicators() {
        for (i in indicators.indices) {
            indicators[i].isEnabled = false
            indicators[i].tag = i
        }
        currentIndex = 0
        indicators[currentIndex].isEnabled = true
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageSelected(position: Int) = updateIndicator(position)

    override fun onPageScrollStateChanged(state: Int) = Unit

    private fun updateIndicator(position: Int) {
        // Example: swiping from page 0 to 1 enables dot 1, disables dot 0 and sets currentIndex to
        // 1; reselecting the current page changes nothing.
        if (position in 0..guideViews.size - 1 && currentIndex != position) {
            indicators[position].isEnabled = true
            indicators[currentIndex].isEnabled = false
            currentIndex = position
            if (position == guideViews.size - 1) {
                // The row is hidden on the last page, and nothing here shows it again.
                findViewById<LinearLayout>(id.llSelector).visibility = View.GONE
            }
        }
    }

    private fun startEnterTransition() {
        val layoutCheckEsim = findViewById<FrameLayout>(id.layout_check_esim)
        // A second tap while the transition runs would open Main twice.
        if (layoutCheckEsim.visibility == View.VISIBLE) return
        layoutCheckEsim.visibility = View.VISIBLE
        // The overlay fades in over 300 ms, and MainActivity opens after 2000 ms through a
        // runnable posted on the overlay view.
        layoutCheckEsim.animate().setDuration(300L).alpha(1f).start()
        layoutCheckEsim.postDelayed(Runnable { this.enterMainActivity() }, 2000L)
    }

    /**
     * Serves the prebuilt views: each page's key object is its view, so isViewFromObject compares
     * the view with it. destroyItem removes the view from the container, while the list keeps it
     * so the view can be added again.
     */
    class GuidePagerAdapter(private val views: List<View>) : PagerAdapter() {
        override fun getCount(): Int {
            return views.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(views[position])
            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(views[position])
        }
    }
}
