package jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.areas.AreasFragment
import app.cache.AppCache
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.device
import start.hostAreas
import start.findByText
import start.crashesOnMain
import start.idleUntil
import start.pass

/** Job 3: banners, popular areas and continents from getBanners, getLocales and getRecommendAreas. */
@RunWith(RobolectricTestRunner::class)
class Job03AreasTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun bannersPopularAreasAndContinentsComeFromTheServer() {
        device()
        val (host, areas) = hostAreas()
        val view = areas.requireView()

        // Continent tabs: the regional plans first, then the server's continents.
        val tabs = view.findViewById<RadioGroup>(R.id.radio_group)
        assertEquals(listOf("Regional Data Plan", "Asia", "Europe", "North America"),
            (0 until tabs.childCount).map { (tabs.getChildAt(it) as RadioButton).text.toString() })
        assertEquals(true, (tabs.getChildAt(0) as RadioButton).isChecked)

        // Popular areas (the server's top areas) with their lowest prices.
        val popular = view.findViewById<RecyclerView>(R.id.rvPopular)
        idleUntil { popular.childCount == 3 }
        assertEquals(listOf("Japan", "香港", "Europe 30"), (0 until 3).map { popular.getChildAt(it).findViewById<TextView>(R.id.tvTransName).text.toString() })
        assertEquals(app.getString(R.string.display_price, "3.00"), popular.getChildAt(0).findViewById<TextView>(R.id.tvTransPrice).text.toString())

        // Two banners: the indicator shows; tapping the first opens its web address.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pageIndicator).visibility)
        val pager = findPager(view.findViewById(R.id.banner_view))!!
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://esim.shop.example/promo-dataPlan"), opened.data)
        // The second (jumpType 1) goes through SchemeRouter to the app's own route: the profile tab.
        AppPreferences.markFirstOpen(app)
        pager.setCurrentItem(pager.currentItem + 1, false)
        idleUntil { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem) != null }
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
        val routed = shadowOf(host).nextStartedActivity
        assertEquals(MainActivity::class.java.name, routed.component!!.className)
        assertEquals(2, routed.getIntExtra("page", 0))

        // A continent's area opens its plans.
        (findByText(view.findViewById(R.id.rvArea), "Japan").parent as View).performClick()
        val plans = shadowOf(host).nextStartedActivity
        assertEquals(DataDetailsActivity::class.java.name, plans.component!!.className)
        assertEquals(50, plans.getIntExtra("areaId", 0))

        // A reload from the server rebuilds the continent entries and tells their list.
        var told = false
        view.findViewById<RecyclerView>(R.id.rvArea).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told = true }
        })
        areas.loadData()
        idleUntil { told }

        // A cached continent without the cross-regional flag is an ordinary one: every tab is still built.
        AppCache.saveLocales(app, AppCache.getLocales(app)!!.apply { obj!!.first { it.name == "Asia" }.crossRegional = null })
        val cached = AreasFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, cached).commitNow()
        val cachedTabs = cached.requireView().findViewById<RadioGroup>(R.id.radio_group)
        assertEquals(listOf("Regional Data Plan", "Asia", "Europe", "North America"),
            (0 until cachedTabs.childCount).map { (cachedTabs.getChildAt(it) as RadioButton).text.toString() })

        // Left while its reload still runs, the screen is not touched afterwards (the app does not crash).
        assertEquals(emptyList<Throwable>(), crashesOnMain {
            cached.loadData()
            host.supportFragmentManager.beginTransaction().remove(cached).commitNow()
            pass(2000)
        })
    }

    private fun findPager(group: ViewGroup): ViewPager2? =
        (0 until group.childCount).map { group.getChildAt(it) }.firstNotNullOfOrNull { it as? ViewPager2 ?: (it as? ViewGroup)?.let(::findPager) }
}
