package jobs

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.OrderAdapter
import app.cache.AppCache
import app.config.AppComponents
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.errors.ErrorCode
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import card.list.CardListFragment
import card.list.CardStatusFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.RefundRequest
import com.torleren.ferrari.ui.main.MainActivity
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import start.buyPlan
import start.device
import start.crashesOnMain
import start.idleUntil
import start.pass
import start.DEMO_EMAIL
import start.DEMO_PASSWORD
import start.signInAs
import start.visibleTexts

/** Job 9: My eSIMs (MainActivity tab 1): the demo user's valid and expired orders (its seeded eSIMs in use, used up,
 *  deleted and expired, and those bought here), and pull to refresh. */
@RunWith(RobolectricTestRunner::class)
class Job09MyEsimsTest {
    @Test fun myEsimsTabShowsValidAndExpiredOrdersAndPullToRefreshAddsANewOne() {
        device()
        val email = DEMO_EMAIL
        signInAs(email, DEMO_PASSWORD)
        buyPlan(email, 50)
        val refunded = buyPlan(email, 52)
        AppComponents.getInstance(RuntimeEnvironment.getApplication()).sessionStore
            .refund(RefundRequest(email, refunded, "Trip cancelled")).blockingFirst()

        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_card
        val tab = main.supportFragmentManager.fragments.first { it is CardListFragment }
        // Each look scrolls the page's list down row by row, as a person reads it, and draws the tab, as the screen's
        // frames would, so the pager's page turn runs.
        fun rows(page: Int): List<String> {
            val view = tab.childFragmentManager.fragments.filterIsInstance<CardStatusFragment>()[page].requireView()
            val list = view.findViewById<RecyclerView>(R.id.recyclerView)
            return (-1 until list.adapter!!.itemCount).flatMap { row ->
                if (row >= 0) list.scrollToPosition(row).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
                tab.requireView().draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                visibleTexts(view)
            }
        }
        // The segment titles are drawn views (MagicIndicator); a tap on one turns the page.
        val titles = (tab.requireView().findViewById<ViewGroup>(R.id.magicIndicator).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        fun segment(text: String) = (0 until titles.childCount).map { titles.getChildAt(it) as ClipPagerTitleView }.first { it.text == text }
        idleUntil { rows(0).any { it.startsWith("Japan") } }
        // A bought eSIM waits to be installed: only its pending block shows, not the activated one.
        assertTrue(rows(0).none { it.startsWith("Thailand") || it.startsWith("Use the eSIM before") })
        // Activate hands the order to the eSIM engine, which refuses on this build (no engine credentials); the user sees it.
        val list = tab.childFragmentManager.fragments.filterIsInstance<CardStatusFragment>()[0].requireView().findViewById<RecyclerView>(R.id.recyclerView)
        (0 until list.adapter!!.itemCount).firstNotNullOf { row ->
            list.scrollToPosition(row).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            list.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<View>(R.id.btnActivate)?.takeIf { it.isShown }
        }.performClick()
        assertEquals(ErrorCode.messageOf("14000"), ShadowToast.getTextOfLatestToast())
        // The one in use says its area once and shows the data and time left; the deleted one offers Reinstall.
        assertTrue(rows(0).toString(), rows(0).containsAll(listOf("In use", "United States 1GB", "Remaining data 724 MB", "Reinstall")))
        assertTrue(rows(0).toString(), rows(0).any { it.matches(Regex("Time left \\d days.*")) })

        segment("Expired").performClick()
        idleUntil { rows(1).any { it.startsWith("Thailand") } }
        assertTrue(rows(1).toString(), rows(1).containsAll(listOf("Refunded", "Expired", "Japan 1GB")))

        // A plan bought meanwhile shows after a pull on the list.
        buyPlan(email, 60)
        segment("Valid").performClick()
        (tab as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { rows(0).any { it.startsWith("France") } }
        assertTrue(rows(0).any { it.startsWith("Japan") })

        // An eSIM in use whose expiry is not set yet: its row says no time is left (the list does not crash).
        val noExpiry = AppCache.getOrders(main)!!.validList.first { it.orderStatus == "IN_USE" }.copy(expiredTime = null)
        val orders = OrderAdapter(main, arrayListOf(noExpiry), 0)
        val row = orders.createViewHolder(list, 0)
        orders.bindViewHolder(row, 0)
        assertEquals("Time left 0 minutes", row.itemView.findViewById<TextView>(R.id.tv_time_left).text.toString())

        // The app closed while a refresh still loads and a link's deferred load waits: neither comes back to the closed
        // screen (the app does not crash).
        assertEquals(emptyList<Throwable>(), crashesOnMain {
            (tab as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            (tab as CardListFragment).requestData(false, true)
            mainController.pause().stop().destroy()
            pass(4000)
        })
    }
}
