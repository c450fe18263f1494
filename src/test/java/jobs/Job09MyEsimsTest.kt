package jobs

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.config.AppComponents
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.errors.ErrorCode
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
import start.buyPlan
import start.device
import start.idleUntil
import start.newCustomer
import start.visibleTexts

/** Job 9: My eSIMs (MainActivity tab 1): the valid and the expired orders bought on the server, and pull to refresh. */
@RunWith(RobolectricTestRunner::class)
class Job09MyEsimsTest {
    @Test fun myEsimsTabShowsValidAndExpiredOrdersAndPullToRefreshAddsANewOne() {
        device()
        val email = "esims${System.nanoTime()}@example.com"
        newCustomer(email)
        buyPlan(email, 50)
        val refunded = buyPlan(email, 52)
        AppComponents.getInstance(RuntimeEnvironment.getApplication()).sessionStore
            .refund(RefundRequest(email, refunded, "Trip cancelled")).blockingFirst()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_card
        val tab = main.supportFragmentManager.fragments.first { it is CardListFragment }
        // Each look draws the tab, as the screen's frames would, so the pager's page turn runs.
        fun rows(page: Int) = tab.requireView().draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))).let { visibleTexts(tab.childFragmentManager.fragments.filterIsInstance<CardStatusFragment>()[page].requireView()) }
        // The segment titles are drawn views (MagicIndicator); a tap on one turns the page.
        val titles = (tab.requireView().findViewById<ViewGroup>(R.id.magicIndicator).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        fun segment(text: String) = (0 until titles.childCount).map { titles.getChildAt(it) as ClipPagerTitleView }.first { it.text == text }
        idleUntil { rows(0).any { it.startsWith("Japan") } }
        // A bought eSIM waits to be installed: only its pending block shows, not the activated one.
        assertTrue(rows(0).none { it.startsWith("Thailand") || it.startsWith("Use the eSIM before") })
        // Activate hands the order to the eSIM engine, which refuses on this build (no engine credentials); the user sees it.
        tab.childFragmentManager.fragments.filterIsInstance<CardStatusFragment>()[0].requireView().findViewById<View>(R.id.btnActivate).performClick()
        assertEquals(ErrorCode.messageOf("14000"), ShadowToast.getTextOfLatestToast())

        segment("Expired").performClick()
        idleUntil { rows(1).any { it.startsWith("Thailand") } }
        assertTrue(rows(1).contains("Refunded"))

        // A plan bought meanwhile shows after a pull on the list.
        buyPlan(email, 60)
        segment("Valid").performClick()
        (tab as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { rows(0).any { it.startsWith("France") } }
        assertTrue(rows(0).any { it.startsWith("Japan") })
    }
}
