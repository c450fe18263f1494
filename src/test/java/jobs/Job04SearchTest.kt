package jobs

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import start.device
import start.hostAreas
import start.idleUntil

/** Job 4: AreasFragment's search bar opens the search over the locales it cached; by name or pinyin, the picked area kept as history. */
@RunWith(RobolectricTestRunner::class)
class Job04SearchTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Types [text] into the search bar and waits until the result list shows [shown]. */
    private fun ActivityController<SearchActivity>.type(text: String, vararg shown: String) {
        get().findViewById<EditText>(R.id.et_input_search).setText(text)
        val list = get().findViewById<ListView>(R.id.listView)
        idleUntil { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvAreaName).text.toString() } == shown.toList() }
    }

    @Test fun findsByNameAndPinyinAndKeepsThePickedAreaAsHistory() {
        device()
        val (host, areas) = hostAreas()
        areas.requireView().findViewById<TextView>(R.id.tvSearch).performClick()
        val opened = shadowOf(host).nextStartedActivity
        val search = Robolectric.buildActivity(SearchActivity::class.java, opened).setup()

        search.type("United", "United States")
        search.type("xianggang", "香港")
        search.type("zzq")
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_search_result) }

        search.type("Japan", "Japan")
        val list = search.get().findViewById<ListView>(R.id.listView)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val plans = shadowOf(search.get()).nextStartedActivity
        assertEquals(DataDetailsActivity::class.java.name, plans.component!!.className)
        assertEquals(50, plans.getIntExtra("areaId", 0))

        // Opened again, the search shows the picked area as history.
        val again = Robolectric.buildActivity(SearchActivity::class.java, opened).setup()
        assertEquals(listOf("Japan"), again.history())

        // An area already in the history is not added twice.
        for (area in listOf("United States", "Japan")) {
            again.type(area, area)
            again.get().findViewById<ListView>(R.id.listView).run { performItemClick(getChildAt(0), 0, 0) }
        }
        assertEquals(listOf("United States", "Japan"), Robolectric.buildActivity(SearchActivity::class.java, opened).setup().history())
    }

    /** The history the search shows when it opens. */
    private fun ActivityController<SearchActivity>.history(): List<String> {
        val history = get().findViewById<ListView>(R.id.search_history_recycleView)
        idleUntil { history.childCount > 0 }
        return (0 until history.childCount).map { history.getChildAt(it).findViewById<TextView>(R.id.tvAreaName).text.toString() }
    }
}
