/*
 * Shows the user's eSIM orders in two swipeable pages under a tab bar, with valid orders at index
 * 0 and invalid orders at index 1, plus pull-to-refresh. Orders arrive either from the local cache
 * through loadFromCache, on a background task, or from the network through requestData and then
 * loadCardData. Both paths build a map keyed "VALID" and "UN_VALID" and pass it to
 * updateCardLists, which hands each list to the matching child page. While no access token is
 * stored, or a reload is asked for, requestData puts itself off by 3 seconds on a main-looper
 * handler. A loading GIF, the swipe spinner and the data layout are switched as loads start and
 * end, and onDestroyView cancels the subscription and any pending delayed call.
 */
package card.list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.adapter.FragmentAdapter
import app.auth.SystemInfoUtil
import app.cache.AppCache
import app.config.AppComponents
import app.dialogs.AppPreferences
import app.error.ActivityErrorHandler
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.torleren.ferrari.net.service.model.response.ECardDataResponse
import com.torleren.ferrari.net.service.model.response.Order
import com.torleren.ferrari.ui.basic.BaseActivity
import dispatch.CallbackDispatcher
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView
import task.BackgroundTask
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/*
    主页的 'ESIM' 卡列表（包含有效和失效两个子页）
 */
class CardListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the latest network load; each loadCardData call overwrites it. onDestroyView disposes
     * it so the result does not reach a destroyed view.
     */
    private var disposable: Disposable? = null
    private var viewPager: ViewPager? = null
    private var titles: ArrayList<String>? = null


    /**
     * Created lazily by scheduleLoad on the main looper. requestData sets it to null before a
     * network load, and onDestroyView removes its pending calls.
     */
    private var handler: Handler? = null


    /**
     * Child pages in pager order: valid at 0, invalid at 1. updateCardLists and the tab titles
     * depend on this order.
     */
    private val fragments = ArrayList<Fragment>()


    /**
     * updateCardLists copies this set into a list for every child page, and both load paths clear
     * it before updating the pages.
     */
    private var iccids = HashSet<String>()

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_card_v2, container, false)
        viewPager = view.findViewById(R.id.viewPager)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must be set before setupIndicator, whose adapter reads the title count and text. The
        // order matches the child pages.
        titles = arrayListOf(getString(R.string.esim_segment_title_valid),
            getString(R.string.esim_segment_title_invalid))


        fragments.add(CardStatusFragment.create(0))
        fragments.add(CardStatusFragment.create(1))


        // childFragmentManager ties the two pages' lifecycle to this fragment.
        viewPager?.adapter = FragmentAdapter(childFragmentManager, fragments)

        setupIndicator()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(this)
        // The GIF stays loaded in ivLoading; setLoadingVisible and showDataAndStopRefresh only
        // change its visibility.
        Glide.with(this).asGif().load(R.drawable.order_list_loading).into(requireView().findViewById<ImageView>(R.id.ivLoading))
    }

    /**
     * During a pull the spinner is already running, so requestData takes its else branch and also
     * shows the GIF loader.
     */
    override fun onRefresh() {
        setLoadingVisible(true)
        refreshData(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the flag keeps setUserVisibleHint from showing the loader later. Disposing and
        // removing callbacks stops the network result and any 3-second delayed call from reaching
        // a view that is gone.
        pendingFirstLoad = false
        disposable?.dispose()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * True until the fragment is first reported visible. That first visibility shows the loader
     * once; if the view does not exist yet, setLoadingVisible does nothing, but the flag is still
     * cleared.
     */
    private var pendingFirstLoad = true
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (pendingFirstLoad && isVisibleToUser) {
            setLoadingVisible(true)
            pendingFirstLoad = false
        }
    }


    /**
     * Shows the data layout at once, then reads the cached orders on a background task. Success
     * refreshes both pages with the cached lists; failure refreshes them with empty lists.
     * requireView means it must be called while the view exists.
     */
    fun loadFromCache() {
        Log.e("updateCache","updateListWithCache")
        showDataAndStopRefresh()
        // A missing cache entry or a detached fragment (null context) gives an empty map, which
        // updateCardLists turns into two empty lists.
        class LoadFromLocalCallback : BackgroundTask<Map<String, List<Order>>?>() {
            override fun doInBackground(): Map<String, List<Order>> {
                iccids.clear()
                val dataResponse: ECardDataResponse? = context?.let {
                    AppCache.getOrders(
                        it
                    )
                }
                val map = HashMap<String, List<Order>>()
                if (dataResponse != null) {
                    map["VALID"] = dataResponse.validList
                    map["UN_VALID"] = dataResponse.invalidList
                }
                return map
            }

            override fun onSuccess(it: Map<String, List<Order>>?) {
                updateCardLists(it)
                showDataAndStopRefresh()
            }

            override fun onFail() {
                updateCardLists(null)
                showDataAndStopRefresh()
            }
        }
        CallbackDispatcher.getInstance().execute(LoadFromLocalCallback())
    }

    /**
     * Calls requestData again after 3000 ms on the main thread. That call uses reload false, so it
     * loads if a token exists by then, or puts itself off again. Looper.prepare only affects the
     * calling thread; the handler always uses the main looper.
     */
    private fun scheduleLoad(fromPullToRefresh: Boolean) {
        if (handler == null) {
            if (Looper.myLooper() == null) {
                Looper.prepare()
            }
            handler = Handler(Looper.getMainLooper())
        }
        Log.e("xxx>>","call delay")
        handler?.postDelayed({requestData(fromPullToRefresh)},3000)
    }

    private fun loadCardData() {

        // Fetches orders for the preferred language on the io scheduler and handles the result on
        // the main thread. The response is cached first, then the status page is swapped for the
        // data layout, both loaders stop, and the pages are updated. A null data field leaves the
        // pages unchanged. Errors go to LoadErrorHandler.
        val appComponents = AppComponents.getInstance(requireContext())
        val client = appComponents.eCardRepository
        disposable = client.getECardData(SystemInfoUtil.getPreferredLanguageTag())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ dataResponse ->
                AppCache.saveOrders(requireContext(), dataResponse.data);
                //主页更新内容，仅在没显示过数据的情况下才更新
                val statusPageView: View? = view?.findViewById(R.id.status_page)
                // The layouts are swapped only while the status page is visible, so a screen
                // already showing data is not switched again.
                if (statusPageView != null && statusPageView.visibility == View.VISIBLE) {
                    val statusPage = view?.findViewById<View>(R.id.status_page)
                    statusPage?.visibility = View.GONE
                    val rlData: RelativeLayout? = view?.findViewById(R.id.rl_data)
                    rlData?.visibility = View.VISIBLE
                }

                val swipeRefreshLayout: SwipeRefreshLayout? = view?.findViewById(R.id.swipeRefresh)
                swipeRefreshLayout?.isRefreshing = false

                setLoadingVisible(false)
                iccids.clear()

                dataResponse.data?.let {
                    val map = HashMap<String, List<Order>>()
                    map["VALID"] = it.validList
                    map["UN_VALID"] = it.invalidList
                    updateCardLists(map)
                }

                Log.e("EmbeddedIccidList","embeddedIccidList")
            }, LoadErrorHandler(activity))
    }

    /**
     * A null map or a missing key becomes an empty list, so each page always receives a list. Page
     * 0 gets the valid orders, page 1 the invalid ones, each with the iccids copy and its own
     * index. Because run returns the value of its last expression, the outer log fires only when
     * the pager has no FragmentAdapter.
     */
    @SuppressLint("RestrictedApi")
    private fun updateCardLists(map: Map<String, List<Order>>?) {

        val validOrders: List<Order> = map?.get("VALID") ?: ArrayList()

        val invalidOrders: List<Order> = map?.get("UN_VALID") ?: ArrayList()

        val list = ArrayList<String>()
        list.addAll(iccids)

        (viewPager?.adapter as? FragmentAdapter)?.run {
            (getItem(0) as? CardStatusFragment)?.showOrders(validOrders, list, 0)
                ?: Log.e("UpdateList", "CardStatusFragment for validList is null")

            (getItem(1) as? CardStatusFragment)?.showOrders(invalidOrders, list, 1)
                ?: Log.e("UpdateList", "CardStatusFragment for unValidList is null")
        } ?: Log.e("UpdateList", "CardAdapter is null or not found")

    }

    /**
     * Builds the tab bar. Adjust mode spreads the tabs across the width, a click on a tab moves
     * the pager, and ViewPagerHelper.bind keeps the indicator in step with swipes. It needs both
     * the view and the titles, so it runs from onActivityCreated.
     */
    private fun setupIndicator() {
        val magicIndicator = view?.findViewById<MagicIndicator>(R.id.magicIndicator)

        magicIndicator?.setBackgroundResource(R.drawable.round_indicator_bg)
        val commonNavigator = CommonNavigator(activity)
        commonNavigator.setAdjustMode(true)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles?.size ?: 0
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                val navigatorHeight = UIUtil.dip2px(activity, 40.0).toFloat()
                val lineOffset = UIUtil.dip2px(context, 2.0).toFloat()
                // The pill fills the 40 dp bar minus 2 dp above and below. At density 3: 120 - 2×6
                // = 108 px high, with a 36 px corner radius.
                val indicatorHeight = navigatorHeight - 2 * lineOffset
                indicator.lineHeight = indicatorHeight
                indicator.roundRadius = indicatorHeight / 3
                indicator.yOffset = lineOffset
                indicator.xOffset = 5f
                activity?.let { indicator.setColors(ContextCompat.getColor(it, R.color.colorPrimary)) }
                return indicator
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ClipPagerTitleView(context)
                simplePagerTitleView.text = titles?.get(index)
                activity?.let {
                    simplePagerTitleView.setTextColor(Color.parseColor("#00054B"))
                }
                simplePagerTitleView.textColor
                simplePagerTitleView.clipColor = Color.BLACK
                simplePagerTitleView.setOnClickListener {
                    setCurrentPage(index)
                }
                simplePagerTitleView.textSize = UIUtil.dip2px(context, 16.0).toFloat()
                return simplePagerTitleView
            }
        }
        magicIndicator?.navigator = commonNavigator
        ViewPagerHelper.bind(magicIndicator, viewPager)
    }

    /**
     * While loading, rl_data becomes INVISIBLE rather than GONE, so it keeps its space behind the
     * GIF.
     */
    private fun setLoadingVisible(loading: Boolean) {
        // Before the view exists (a link opened as the app starts) there is nothing to show yet; the
        // deferred load (reload true) shows the loader once the view is there.
        if (view == null) return
        val ivLoading = requireView().findViewById<ImageView>(R.id.ivLoading)
        ivLoading.visibility = if (loading) View.VISIBLE else View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_data).visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Stops the spinner 1 s later and looks it up again at that moment, since the view may be gone
     * by then. The GIF hides and the data shows at once.
     */
    private fun showDataAndStopRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).postDelayed({
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.run {
                isRefreshing = false
            }
        }, 1000)
        val ivLoading = requireView().findViewById<ImageView>(R.id.ivLoading)
        ivLoading.visibility = View.GONE
        val rlData = requireView().findViewById<RelativeLayout>(R.id.rl_data)
        rlData.visibility = View.VISIBLE
    }


    fun refreshData(fromPullToRefresh: Boolean) {
        requestData(fromPullToRefresh)
    }

    /**
     * Returns early when no account is stored. If this call starts a pull spinner, that spinner is
     * used; otherwise the GIF shows. With a token and reload false it loads now; otherwise it
     * waits 3 s. For example, requestData(false, true) shows the GIF, waits 3 s, then calls
     * requestData(false), which loads if a token is stored.
     */
    fun requestData(fromPullToRefresh: Boolean, reload: Boolean = false) {
        val accessToken = AppPreferences.getH5Token(App.instance.applicationContext)
        val uuid = AppCache.getAccount(App.instance)
        if (uuid.isNullOrEmpty()) {
            return
        }

        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing && fromPullToRefresh) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.run {
                isRefreshing = true
            }
        } else {
            setLoadingVisible(true)
        }

        if (accessToken.isNotEmpty() && !reload) {
            // Dropping the reference means the next delayed call creates a new handler.
            handler = null
            loadCardData()
        } else {
            scheduleLoad(fromPullToRefresh)
        }
    }

    fun setCurrentPage(page: Int) {
        viewPager?.setCurrentItem(page)
    }

    /**
     * Created for each load with the host activity, which the cast requires to be a BaseActivity.
     * On failure it shows the error text in a toast and shows the data layout with both loaders
     * stopped.
     */
    inner class LoadErrorHandler(activity: FragmentActivity?) : ActivityErrorHandler(activity as BaseActivity) {

        override fun accept(throwable: Throwable) {
            Toast.makeText(
                requireContext(),
                throwable.toString(),
                Toast.LENGTH_LONG
            ).show()
            showDataAndStopRefresh()
            setLoadingVisible(false)
        }
    }
}
