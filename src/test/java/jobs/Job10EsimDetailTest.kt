/*
 * Checks the eSIM detail sheets. The first test buys a plan for a new customer and opens My eSIMs.
 * It taps the row's detail area and reads the sheet found by its tag: the header, plan facts,
 * networks, install link and More toggle. It then builds more sheets and a CountryAdapter from
 * that sheet's Order argument, to cover reused rows and a missing expiry. The second test builds
 * OrderModel values by hand and shows the older sheet and the no-CDR tip through their factory
 * methods, using one helper that waits for each dialog to show.
 */
package jobs

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CountryAdapter
import app.dialogs.AppPreferences
import card.list.CardListFragment
import card.list.CardStatusFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jetfi.wifiesim.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.torleren.ferrari.net.service.model.data.CdrInfoModel
import com.torleren.ferrari.net.service.model.data.OrderModel
import com.torleren.ferrari.net.service.model.response.LocationNetwork
import com.torleren.ferrari.net.service.model.response.Order
import com.torleren.ferrari.net.service.model.data.TopUpModel
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.view.BaseBottomSheetFragment
import com.torleren.ferrari.ui.view.DataPlanDetailBottomSheet
import com.torleren.ferrari.ui.view.DataPlanDetailNewBottomSheet
import com.torleren.ferrari.ui.view.NoCdrTipBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import start.shownDialog
import start.visibleTexts

/** Job 10: an eSIM's detail, opened from its row in My eSIMs (OrderAdapter → DataPlanDetailNewBottomSheet); the older
 *  DataPlanDetailBottomSheet and NoCdrTipBottomSheet, which nothing shows, shown by their own factory methods. */
@RunWith(RobolectricTestRunner::class)
class Job10EsimDetailTest {
    @Test fun anOrderRowOpensItsDetailWithPlanNetworksAndTheInstallGuide() {
        device()
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.markFirstOpen(app)
        val email = "detail${System.nanoTime()}@example.com"
        newCustomer(email)
        // buyPlan returns the order number, which the sheet's header must show further down.
        val orderNo = buyPlan(email, 50)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_card
        val tab = main.supportFragmentManager.fragments.first { it is CardListFragment }
        // A lambda, so each call looks up the valid page's list again instead of holding one view.
        val list = { tab.childFragmentManager.fragments.filterIsInstance<CardStatusFragment>()[0].requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        // The new customer owns only the plan just bought, so a single row means the list has
        // loaded.
        idleUntil { list().childCount == 1 }
        list().getChildAt(0).findViewById<View>(R.id.ll_detail).performClick()
        idleUntil { (main.supportFragmentManager.findFragmentByTag("dataPlanDetail") as? DataPlanDetailNewBottomSheet)?.isShowing() == true }
        val sheet = main.supportFragmentManager.findFragmentByTag("dataPlanDetail") as DataPlanDetailNewBottomSheet
        val view = sheet.rootView
        // The sheet is read only after the wait above shows it under the "dataPlanDetail" tag. Its
        // header must carry the pending state, the plan name and the order number from buyPlan.
        assertTrue(visibleTexts(view).toString(), visibleTexts(view).containsAll(listOf("To be installed", "Japan 1GB", orderNo)))
        // Further down the sheet: the plan's facts.
        val facts = listOf(R.id.tvCountryValue, R.id.tvVolumValue, R.id.tvPurchase, R.id.tvDuration).map { view.findViewById<TextView>(it).text.toString() }
        // For area 50 with 3 days, the duration is the number followed by the app's own day
        // string, so the check holds in any language.
        assertEquals(listOf("Japan", "1 GB", "X1", "3" + app.getString(R.string.order_durationDay)), facts)

        // The networks it covers: the area, then its operators.
        view.findViewById<View>(R.id.ivArrow3).performClick()
        // The area list is hidden until the arrow is tapped. One shown child is the single area
        // row; its operators come from a list inside that row.
        idleUntil { view.findViewById<RecyclerView>(R.id.rv).let { it.isShown && it.childCount == 1 } }
        // (below the fold: the shown texts wherever the sheet is scrolled)
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())
        assertTrue(texts(view.findViewById(R.id.rv)).toString(), texts(view.findViewById(R.id.rv)).containsAll(listOf("Japan", "Docomo", "KDDI")))
        // Every fact has its label, and no text is a view's id.
        assertTrue(texts(view).containsAll(listOf(app.getString(R.string.order_number), app.getString(R.string.coverage_network))))
        // getIdentifier returns 0 for any name that is not a resource id. So a text equal to an id
        // name would mean a field kept its placeholder.
        assertTrue(texts(view).toString(), texts(view).none { app.resources.getIdentifier(it, "id", app.packageName) != 0 })

        // "Install on Android" leads to the install guide page on the home tab.
        view.findViewById<TextView>(R.id.btnAndroidInstall).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The button starts MainActivity again, not a browser, and passes the guide address in the
        // reUrl extra.
        assertEquals("https://esim.shop.example/open-and", next.getStringExtra("reUrl"))

        // A long extra info: its "More" opens it all and closes it again, as the plan description's does.
        val order = sheet.requireArguments().getParcelable<Order>(DataPlanDetailNewBottomSheet.ORDER)!!
        // Eight lines of extra info give a long text that the sheet collapses behind More.
        val other = DataPlanDetailNewBottomSheet.getDataPlanDetailBottomSheet(order.copy(extraInfo = "Roaming.\n".repeat(8)), true)
        other.show(main.supportFragmentManager, "other")
        idleUntil { other.isShowing() && other.rootView.findViewById<View>(R.id.llMoreInfo).visibility == View.GONE }
        val more = other.rootView.findViewById<TextView>(R.id.btnMoreInfo)
        val fade = other.rootView.findViewById<View>(R.id.ivHideMore)
        more.performClick()
        // One tap opens the info: the fade image hides, and the button stays visible and reads
        // close. A second tap restores the fade and the more label.
        assertEquals(listOf(View.VISIBLE, View.GONE, app.getString(R.string.order_btn_close)), listOf(more.visibility, fade.visibility, more.text.toString()))
        more.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, app.getString(R.string.order_btn_more)), listOf(more.visibility, fade.visibility, more.text.toString()))

        // A country row the list reuses for a country without operators shows none of the earlier country's.
        val countries = CountryAdapter(main, listOf(order.locationNetworkList!![0], LocationNetwork("Macau", null, null, null)))
        val row = countries.createViewHolder(view.findViewById(R.id.rv), 0)
        countries.bindViewHolder(row, 0)
        countries.bindViewHolder(row, 1)
        // A null adapter also counts as 0, so the check holds whether the row clears its inner
        // list or drops its adapter.
        assertEquals(0, row.itemView.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount ?: 0)

        // In use with no expiry time on record: the usage block says no time is left, as the list's row does.
        val inUse = DataPlanDetailNewBottomSheet.getDataPlanDetailBottomSheet(order.copy(orderStatus = "IN_USE", expiredTime = null), true)
        inUse.show(main.supportFragmentManager, "inUse")
        idleUntil { inUse.isShowing() }
        // With expiredTime null, the block still shows the time_left string followed by " 0
        // minutes" instead of failing.
        assertEquals(app.getString(R.string.time_left) + " 0 minutes", inUse.rootView.findViewById<TextView>(R.id.tv_time_left).text.toString())
    }

    @Test fun theOlderSheetDrawsTheInstallQrCodeAndListsTopUpsAndTheNoCdrTipCloses() {
        device()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Shows a sheet under its tag, waits until it reports showing, and returns its dialog so
        // views can be found inside it.
        fun show(sheet: BaseBottomSheetFragment, tag: String): android.app.Dialog {
            sheet.show(main.supportFragmentManager, tag)
            idleUntil { sheet.isShowing() }
            return sheet.dialog!!
        }
        val order = OrderModel().apply {
            areaName = "Japan"; orderStatus = "VALID"; resourceStatus = "UNDOWNLOAD"; payStatus = "PAID"; day = 3; dataVolume = 1024
            activationCode = "LPA:1\$smdp.esim-store.example\$AC-0001"
            topUps = arrayListOf(TopUpModel().apply { dataVolume = 500; dayCount = 1 }, TopUpModel().apply { dataVolume = 1024; dayCount = 2 })
        }
        val detail = show(DataPlanDetailBottomSheet.getDataPlanDetailBottomSheet(order), "planDetail")
        assertEquals("Japan", detail.findViewById<TextView>(R.id.tv_areaName).text.toString())
        // The channel icon of the order's client (2101, a partner).
        assertEquals(R.drawable.order_resource_partner, shadowOf(detail.findViewById<ImageView>(R.id.order_resource).drawable).createdFromResId)
        val topUps = detail.findViewById<RecyclerView>(R.id.recycleView)
        // Two rows match the two TopUpModel entries. Waiting for both keeps visibleTexts from
        // reading the list before it binds.
        idleUntil { topUps.childCount == 2 }
        assertTrue(visibleTexts(topUps).toString(), visibleTexts(topUps).containsAll(listOf("500 MB - 1 day", "1024 MB - 2 days")))

        // The QR icon opens the activation code as a QR code that a camera reads back.
        detail.findViewById<View>(R.id.iv_qr_code).performClick()
        val qr = ((shownDialog() as AlertDialog).findViewById<ImageView>(R.id.iv_qr_code)!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The pixels are copied out of the dialog's bitmap and handed to ZXing. The decoded text
        // must equal the activation code exactly.
        assertEquals(order.activationCode, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        // A day pass in use: its bar shows what is left, 256 of 1024 MB used.
        val inUse = show(DataPlanDetailBottomSheet.getDataPlanDetailBottomSheet(OrderModel().apply {
            orderStatus = "VALID"; resourceStatus = "ENABLED"; payStatus = "PAID"; day = 3; dataVolume = 1024
            supportCdr = 1; packageType = 2; purchaseQuantity = 1; cdrInfo = CdrInfoModel().apply { total = 256L * 1048576 } }), "inUse")
        // cdrInfo.total is 256 × 1048576 bytes, which is 256 MB. Of 1024 MB that leaves 768, and
        // 768 / 1024 gives 75 percent on the bar.
        assertEquals(75, inUse.findViewById<ProgressBar>(R.id.pb_data_left).progress)

        val tip = show(NoCdrTipBottomSheet.getNoCdrTipBottomSheet(), "noCdrTip")
        val text = tip.findViewById<TextView>(R.id.tv_detail).text as android.text.Spanned
        assertEquals(main.getString(R.string.how_to_check_plan_remaining_details), text.toString())
        // single() fails on no span or on more than one, so exactly one bold span is required. Its
        // range must be the no_cdr_phone_ais string.
        val bold = text.getSpans(0, text.length, android.text.style.StyleSpan::class.java).single()
        assertEquals(main.getString(R.string.no_cdr_phone_ais), text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
        tip.findViewById<View>(R.id.tv_got_it).performClick()
        // Tapping Got it must dismiss the tip's dialog; the wait fails if it stays showing.
        idleUntil { !tip.isShowing }
    }
}
