// Stand-in for the kotlin-android-extensions output for layout fragment_home_v3: one property per view
// the code reads, looked up with findViewById on the Fragment's view (null, as the plugin gives, while the view is gone).
package kotlinx.android.synthetic.main.fragment_home_v3

import androidx.fragment.app.Fragment
import com.jetfi.wifiesim.R

val Fragment.tvSearch: android.widget.TextView get() = view!!.findViewById(R.id.tvSearch)
val Fragment.tv_popular_destinations: android.widget.TextView get() = view!!.findViewById(R.id.tv_popular_destinations)
val Fragment.rl_search: android.widget.RelativeLayout get() = view!!.findViewById(R.id.rl_search)
val Fragment.fl_search: android.widget.FrameLayout get() = view!!.findViewById(R.id.fl_search)
val Fragment.scrollableLayout: com.cpoopc.scrollablelayoutlib.ScrollableLayout get() = view!!.findViewById(R.id.scrollableLayout)
val Fragment.swipeRefresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = view!!.findViewById(R.id.swipeRefresh)
val Fragment.rvPopular: androidx.recyclerview.widget.RecyclerView get() = view!!.findViewById(R.id.rvPopular)
val Fragment.rvArea: androidx.recyclerview.widget.RecyclerView get() = view!!.findViewById(R.id.rvArea)
val Fragment.radio_group: android.widget.RadioGroup get() = view!!.findViewById(R.id.radio_group)
val Fragment.banner_view: com.zhpan.bannerview.BannerViewPager<*, *>? get() = view?.findViewById(R.id.banner_view)
val Fragment.pageIndicator: com.zhpan.indicator.IndicatorView get() = view!!.findViewById(R.id.pageIndicator)
