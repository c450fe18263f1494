package jobs

import android.view.View
import android.widget.TextView
import app.cache.AppCache
import app.config.AppComponents
import app.refund.RefundBottomSheet
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.UserInfoRequest
import com.torleren.ferrari.ui.basic.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.buyPlan
import start.device
import start.idleUntil
import start.newCustomer
import start.pass
import start.shownDialog
import start.startNext
import start.tapRow
import start.visibleTexts
import java.io.File

/** Job 11: the refund sheet (shown as its own code would: setOrderId, then show) takes a reason and asks the server for the refund. */
@RunWith(RobolectricTestRunner::class)
class Job11RefundTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aReasonIsChosenAndTheRefundIsSubmitted() {
        device()
        val email = "refund${System.nanoTime()}@jobs.example"
        newCustomer(email)                                   // 10.00 credit
        val esim = buyPlan(email, 50)                        // 3.00 from the balance
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val sheet = RefundBottomSheet().apply { setOrderId(esim) }
        sheet.show(host.get().supportFragmentManager, "refund")
        idleUntil { sheet.isShowing() }
        val root = sheet.rootView
        val submit = root.findViewById<View>(R.id.btnSubmit)
        assertFalse(submit.isEnabled)                        // no reason, no refund

        root.findViewById<View>(R.id.rl).performClick()     // the reasons open
        val reason = app.getString(R.string.not_active_data_plan)
        idleUntil { visibleTexts(root).containsAll(listOf(app.getString(R.string.change_data_plan), reason, app.getString(R.string.not_need_esim))) }
        tapRow(root.findViewById(R.id.recyclerView), reason, R.id.rl)
        assertEquals(reason, root.findViewById<TextView>(R.id.tv_reason).text.toString())
        AppCache.saveAccount(app, null)                      // as a session expiry leaves it: no request, no "refunding" left open
        submit.performClick()
        assertEquals(sheet.dialog, shownDialog())
        AppCache.saveAccount(app, email)
        submit.performClick()

        val result = startNext(host)
        assertEquals(app.getString(R.string.submit_success), result.get().findViewById<TextView>(R.id.tv_tip_title).text.toString())
        assertEquals(100000, AppComponents.getInstance(app).sessionStore.getUserInfo(UserInfoRequest(email)).blockingFirst().obj!!.balance)

        // The sheet's screen closes while a second refund is on its way: its answer touches neither the gone sheet nor opens a result.
        val second = buyPlan(email, 50)
        val host2 = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val sheet2 = RefundBottomSheet().apply { setOrderId(second) }
        sheet2.show(host2.get().supportFragmentManager, "refund")
        idleUntil { sheet2.isShowing() }
        sheet2.rootView.findViewById<View>(R.id.rl).performClick()
        idleUntil { visibleTexts(sheet2.rootView).contains(reason) }
        tapRow(sheet2.rootView.findViewById(R.id.recyclerView), reason, R.id.rl)
        sheet2.rootView.findViewById<View>(R.id.btnSubmit).performClick()
        val end = System.currentTimeMillis() + 15000         // the server takes it; its answer not yet handed to the screen
        while (File("stubs/server/server.log").readLines().none { it.contains("REFUND $second ") } && System.currentTimeMillis() < end) Thread.sleep(20)
        host2.pause().stop().destroy()
        pass(1000)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
