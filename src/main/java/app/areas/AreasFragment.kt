/*
 * Shows a scrollable screen of banners, popular destinations and a list of areas grouped under
 * continent titles, with one radio tab per group that stays in step with that list. loadAreaData
 * rebuilds every list from AppCache, flattens the locales into continentAreas as title/content
 * pairs and recreates the tabs. refreshBannerViews then pushes banners and popular areas to their
 * views. loadData merges three network requests and, once all complete, reruns that rebuild and
 * refresh, so both paths fill the same mutable lists the adapters hold. Tapping a tab scrolls the
 * list, user scrolling checks the matching tab, and isUserScrolling keeps the two from fighting.
 */
package app.areas

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import app.adapter.AreaAdapter
import app.adapter.BannerAdapter
import app.adapter.TransRegionalAdapter
import app.auth.SnapToStartScroller
import app.config.AppComponents
import app.cache.AppCache
import app.dialogs.SchemeRouter
import app.dialogs.UiUtils
import app.error.ActivityErrorHandler
import logging.AppLogger
import app.util2.CommonUtil

import io.reactivex.functions.Consumer

import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.data.AreaModel
import com.torleren.ferrari.net.service.model.data.BannerModel
import com.torleren.ferrari.net.service.model.data.ContinentAreaNameModel
import com.torleren.ferrari.net.service.model.data.LocaleModel
import com.torleren.ferrari.net.service.model.request.AreaRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.search.SearchActivity
import ui.banner.BannerViewHolder
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.constants.PageStyle
import com.zhpan.indicator.enums.IndicatorSlideMode
import com.cpoopc.scrollablelayoutlib.ScrollableHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_home_v3.*

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class AreasFragment : Fragment(), ScrollableHelper.ScrollableContainer {
    /**
     * Order matches the banner pages, since refreshBannerViews maps this list to page URLs in
     * order; onBannerClick looks up a model by page position.
     */
    private val banners: MutableList<BannerModel> = ArrayList()
    /**
     * Non-cross-regional locales, plus a made-up group for cross-regional areas at index 0; entry
     * i matches the i-th radio button in radio_group.
     */
    private val locales: MutableList<LocaleModel> = ArrayList()
    private val crossRegionalAreas: MutableList<AreaModel> = ArrayList()
    private val popularAreas: MutableList<AreaModel> = ArrayList()
    private var areaLayoutManager: LinearLayoutManager? = null
    /**
     * Held so onDestroyView can dispose a load that is still running.
     */
    private var loadDisposable: Disposable? = null

    // Set while the user touches the area list; only then does scrolling update the selected tab
    private var isUserScrolling = false

    // Alternating entries: a continent title followed by that continent's areas
    private val continentAreas: ArrayList<ContinentAreaNameModel> = ArrayList()

    /**
     * Must run before loadAreaData so the adapters are attached to the lists before they are
     * filled.
     */
    private fun setupListeners() {
        tvSearch.setOnClickListener { startActivity(Intent(activity, SearchActivity::class.java)) }
        rl_search.setOnClickListener {
            // Ignores taps while the pinned bar is fully transparent, its state after the fade-out
            // or before the first reveal.
            if (rl_search.alpha == 0f) return@setOnClickListener
            startActivity(Intent(activity, SearchActivity::class.java))
        }
        scrollableLayout.setOnScrollListener { currentY: Int, maxY: Int ->
            swipeRefresh.isEnabled = currentY <= 10
            if (activity == null) return@setOnScrollListener
            val pxToDp = UiUtils.pxToDp(requireActivity(), currentY.toFloat())
            // Past 70 as returned by UiUtils.pxToDp, the pinned bar fades in over 200 ms and the
            // inline box is hidden only when the fade ends, so the two overlap instead of leaving
            // a gap.
            if (pxToDp > 70) {
                // search bar visible
                rl_search.visibility = View.VISIBLE
                rl_search.animate().alpha(1f).setDuration(200).withEndAction {
                    fl_search.visibility = View.INVISIBLE
                }
            } else {
                // search bar invisible
                fl_search.visibility = View.VISIBLE
                // The inline box reappears at once, while the pinned bar fades for 300 ms and then
                // leaves the layout.
                rl_search.animate().alpha(0f).setDuration(300).withEndAction { rl_search.visibility = View.GONE }
            }
        }
        setupBannerView()
        setupRecyclerViews()
    }


    private fun setupRecyclerViews() {
        val context = context
        val popularLayoutManager = LinearLayoutManager(context)
        popularLayoutManager.orientation = RecyclerView.VERTICAL
        rvPopular.layoutManager = popularLayoutManager
        rvPopular.adapter = TransRegionalAdapter(popularAreas)
        areaLayoutManager = LinearLayoutManager(context)
        rvArea.layoutManager = areaLayoutManager
        // If the fragment has no activity, setup stops here and the area list gets no adapter and
        // no scroll or touch listeners.
        rvArea.adapter = AreaAdapter(activity ?: return, continentAreas)
        rvArea.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
        })
        rvArea.setOnScrollChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int ->
            val position = areaLayoutManager?.findFirstVisibleItemPosition() ?: return@setOnScrollChangeListener
            val item = continentAreas[position]
            // Content rows have no continentName, so only a title at the top changes the tab.
            if (TextUtils.isEmpty(item.continentName)) return@setOnScrollChangeListener
            // Scrolls started by a tab click clear this flag, so the tab chosen by that click is
            // not overwritten while the list scrolls.
            if (!isUserScrolling) return@setOnScrollChangeListener
            // Buttons are matched to locales by index, which holds because buildRadioButtons adds
            // one button per locale in the same order.
            for ((localeIndex, value) in locales.withIndex()) {
                val radioButton = radio_group[localeIndex] as RadioButton
                radioButton.isChecked = value.name == item.continentName
            }
        }
        rvArea.setOnTouchListener { v: View?, event: MotionEvent? ->
            isUserScrolling = true
            // Returning false lets the RecyclerView still handle the touch; the listener only
            // marks the scroll as user-driven.
            false
        }
    }

    private fun setupBannerView() {
        // The indicator starts hidden; refreshBannerViews shows it once there is more than one
        // banner. create() is called after all settings are applied.
        val bannerView = banner_view as BannerViewPager<String, BannerViewHolder>
        bannerView.setAdapter(BannerAdapter(16f))
        bannerView.setAutoPlay(true)
        bannerView.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL)
        bannerView.setPageMargin(bannerView.resources.getDimensionPixelOffset(R.dimen.gap_10))
        bannerView.setRevealWidth(bannerView.resources.getDimensionPixelOffset(R.dimen.gap_10))
        bannerView.setPageStyle(PageStyle.MULTI_PAGE_SCALE)
        bannerView.setOnPageClickListener { onBannerClick(it) }
        bannerView.setIndicatorVisibility(View.GONE)
        bannerView.setIndicatorView(pageIndicator)
        bannerView.setIndicatorSlideMode(IndicatorSlideMode.SMOOTH)
        bannerView.registerOnPageChangeCallback(PageChangeCallback())
        bannerView.create()
    }

    private fun loadAreaData() {
        // Every list is cleared first, so repeated calls do not duplicate entries. An early return
        // below leaves the later lists empty.
        banners.clear()
        popularAreas.clear()
        crossRegionalAreas.clear()
        locales.clear()
        continentAreas.clear()

        // banner
        if (context == null) return
        val bannerResponse = AppCache.getBanner(requireContext())
        val bannerObj = bannerResponse?.obj
        if (bannerObj != null) {
            banners.addAll(bannerObj)
        }
        // locale
        if (context == null) return
        // Without cached locales the method stops here: banners stay filled, but popular areas,
        // continentAreas and the tabs are left as they were cleared.
        val localeResponse = AppCache.getLocales(requireContext()) ?: return
        val localeObj = localeResponse.obj
        if (localeObj != null && localeObj.isNotEmpty()) {
            val localeObjAll = localeResponse.obj
                ?: return
            for (localeObjModule in localeObjAll) {
                // A module with no areas is skipped entirely, whether or not it is cross-regional.
                val areaObj = localeObjModule.areas ?: continue
                val crossRegional = localeObjModule.crossRegional ?: false
                // Each cross-regional area is flagged and pooled into one list instead of getting
                // its own tab.
                if (crossRegional) {
                    for (apiAreaModel in areaObj) {
                        apiAreaModel.crossRegional = localeObjModule.crossRegional
                    }
                    crossRegionalAreas.addAll(areaObj)
                } else  locales.add(localeObjModule)
            }
        }
        // popular
        if (context == null) return
        val popularAreasResponse = AppCache.getRecommendAreas(
            requireContext()
        )
        // Popular areas are copied only when the cached list exists and is not empty.
        if (popularAreasResponse != null && popularAreasResponse.obj != null && !popularAreasResponse.obj!!
                .isEmpty()
        ) {
            val popularAreasObj = popularAreasResponse.obj
            if (popularAreasObj != null) {
                for (apiAreaModel in popularAreasObj) {
                    popularAreas.add(apiAreaModel)
                }
            }
        }
        val localeModule = LocaleModel()
        localeModule.name = "Regional Data Plan"
        localeModule.areas = crossRegionalAreas
        // This group is always inserted first and shares the crossRegionalAreas list itself, so it
        // appears even when no cross-regional areas were found.
        locales.add(0, localeModule)

        // Each locale adds two entries, its title and then its areas, so the title of locale i
        // sits at index 2*i. The map result is discarded; it is used only for these additions.
        locales.map {
            continentAreas.add(ContinentAreaNameModel().apply { continentName = it.name })
            continentAreas.add(ContinentAreaNameModel().apply { areaModels = it.areas })
        }
        // Built last, after index 0 is inserted, so button order matches locales.
        buildRadioButtons()
    }

    private fun refreshBannerViews() {
        // Page URLs come from newImageUrl in banner order, keeping page positions equal to indexes
        // in banners.
        val urls = banners.map { it.newImageUrl }
        val bannerView = banner_view as BannerViewPager<String, BannerViewHolder>
        bannerView.refreshData(urls)
        if (banners.size > 1) {
            pageIndicator?.visibility = View.VISIBLE
        } else {
            pageIndicator?.visibility = View.GONE
        }

        // The popular heading and list are hidden together when there is nothing to show.
        if (popularAreas.isEmpty()) {
            tv_popular_destinations.visibility = View.GONE
            rvPopular.visibility = View.GONE
        } else {
            tv_popular_destinations.visibility = View.VISIBLE
            rvPopular.visibility = View.VISIBLE
        }
        // Only the popular list is notified here; loadData notifies rvArea itself after a reload.
        rvPopular.adapter?.notifyDataSetChanged()
    }


    private class PageChangeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
        }
    }

    private fun onBannerClick(position: Int) {
        val context = requireContext()
        // When offline, a toast is shown and nothing opens.
        if (!CommonUtil.isNetworkConnected(context)) {
            Toast.makeText(requireContext(), R.string.net_connect_exception, Toast.LENGTH_SHORT).show()
            return
        }
        val bannerModel = banners[position]
        if (TextUtils.isEmpty(bannerModel.clickUrl)) return
        // jumpType 0 opens clickUrl as an ACTION_VIEW intent, 1 routes it through SchemeRouter,
        // and any other value does nothing.
        if (bannerModel.jumpType == 0) {
            val uri = Uri.parse(bannerModel.clickUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } else if (bannerModel.jumpType == 1) {
            SchemeRouter.routeUri(getContext(), bannerModel.clickUrl)
        }
    }

    private fun buildRadioButtons() {
        // Old buttons are removed so a reload does not append a second set.
        radio_group?.removeAllViews()
        for ((index, localeModel) in locales.withIndex()) {
            val radioButton = RadioButton(context)
            radioButton.background = context?.getDrawable(R.drawable.area_choose_bg)
            radioButton.setTextColor(
                ContextCompat.getColorStateList(context ?: return, R.color.area_choose_text))
            radioButton.setButtonDrawable(0)
            radioButton.text = localeModel.name
            radioButton.typeface = resources.getFont(R.font.montserrat_regular)
            radioButton.gravity = Gravity.CENTER
            radioButton.setOnClickListener {
                // Marks the coming scroll as programmatic so rvArea's scroll listener does not
                // change the tabs while it runs.
                isUserScrolling = false
                // Finds the title entry with the same name and snaps it to the top with
                // SnapToStartScroller. If several titles match, each starts a scroll, and the last
                // one started replaces the rest.
                for ((position, value) in continentAreas.withIndex()) {
                    if (value.continentName == localeModel.name) {
                        val scroller = SnapToStartScroller(
                            context ?: return@setOnClickListener
                        )
                        scroller.targetPosition = position
                        rvArea.layoutManager?.startSmoothScroll(scroller)
                        for ((localeIndex, locale) in locales.withIndex()) {
                            val button = radio_group[localeIndex] as RadioButton
                            button.isChecked = locale.name == value.continentName
                        }
                    }
                }
            }
            // The first tab, the cross-regional group, starts checked, matching the top of the
            // list.
            if (index == 0) {
                radioButton.setChecked(true)
            }
            radio_group?.addView(radioButton)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLogger.debug("AreasFragment", "--onViewCreated--$activity")
        setupListeners()
        // Cached data is shown at once; the network refresh happens only when loadData is called.
        loadAreaData()
        refreshBannerViews()
        // Registers this fragment, and through getScrollableView rvArea, as the scrollable child
        // of the outer layout.
        scrollableLayout.getHelper()
            .setCurrentScrollableContainer(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_v3, container, false)
    }

    fun loadData() {
        // At each step where the activity is gone, the method returns without loading.
        if(activity == null) return
        val bannerObservable =
            AppComponents.getInstance(
                App.appContext
            ).sessionStore.getBanners()
        val activityMain = activity ?: return
        // With a token, the locale and recommended-area requests carry the account; without one,
        // they are sent without it.
        val localesObservable =
            if (AppCache.hasToken(activityMain)) AppComponents.getInstance(
                App.appContext
            ).sessionStore.getLocales(
                AreaRequest(
                    AppCache.getAccount(activity ?: return)
                )
            )
            else AppComponents.getInstance(
                App.appContext
            ).sessionStore.getLocales()
        val activity1 = activity ?: return
        val recommendAreasObservable =
            if (AppCache.hasToken(activity1)) AppComponents.getInstance(
                App.appContext
            ).sessionStore.getRecommendAreas(
                AreaRequest(
                    AppCache.getAccount(activity ?: return)
                )
            )
            else AppComponents.getInstance(
                App.appContext
            ).sessionStore.getRecommendAreas(
                AreaRequest()
            )
        // The banner loop is paused during the load and restarted when offline or on error.
        banner_view?.stopLoop()
        loadDisposable = Observable.merge(
            bannerObservable,
            localesObservable,
            recommendAreasObservable
        )
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { disposable ->
                val activity2 = activity as Context
                // Offline, the subscription is disposed before any request runs, so no result or
                // completion arrives and only the banner loop is restarted.
                if (!CommonUtil.isNetworkConnected(activity2)) {
                    banner_view?.startLoop()
                    disposable.dispose()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { _: BasicResponse ->
            },
                LoadErrorCallback(
                    activity
                ),
                {
                    // The screen is rebuilt from AppCache, not from the emitted responses.
                    loadAreaData()
                    refreshBannerViews()
                    rvArea.adapter?.notifyDataSetChanged()
                }
            )
    }

    override fun getScrollableView(): View {
        return rvArea
    }

    /**
     * Inner so it can reach banner_view. The activity passed in is cast to BaseActivity.
     */
    private inner class LoadErrorCallback(activity: FragmentActivity?) :
        ActivityErrorHandler(activity as BaseActivity) {
        /**
         * The error path calls banner_view.startLoop() as well, the same call made when offline.
         */
        override fun accept(throwable: Throwable) {
            super.accept(throwable)
            banner_view?.startLoop()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops delivery from a pending load, so its completion cannot rebuild views that no
        // longer exist.
        loadDisposable?.dispose()
    }

}
