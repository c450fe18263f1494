/*
 * Launches MainActivity with a dataplan link and follows the DataDetailsActivity it starts,
 * checking the preselected plan, the volume and day buttons, the prices and the area details
 * sheet. Volume and day choices are two RadioGroups inside the dataVolume and dataPeriod includes;
 * clicking their buttons updates the price views. The sheet is an AreaDetailDialog fragment,
 * checked first as the screen opens it, then through newInstance with no networks, and with a list
 * whose second area has no operators.
 */
package jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NetworkAdapter
import app.dialogs.AppPreferences
import app.ui.dialog.AreaDetailDialog
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaNetwork
import com.torleren.ferrari.net.service.model.data.Operator
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.device
import start.idleUntil
import start.shownDialog
import start.startNext

/** Job 5: a dataplan link opens the area's plans from getPlans, preselected; picking volume and days sets the price; the area details sheet. */
@RunWith(RobolectricTestRunner::class)
class Job05PlansTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Casts every child to RadioButton, so a group holding any other view fails here.
     */
    private fun RadioGroup.buttons() = (0 until childCount).map { getChildAt(it) as RadioButton }

    @Test fun aPlanLinkShowsTheAreasVolumesAndDaysAndItsDetails() {
        device()
        AppPreferences.markAgreeStatement(app)
        AppPreferences.markFirstOpen(app)
        // As the asserts below show, packageVolume 5120 checks the 5 GB button (5 × 1024) and day
        // 15 checks the 15-day one.
        val link = Uri.parse("wifiesim://dataplan/list?areaId=50&areaName=Japan&packageVolume=5120&day=15")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        // startNext builds the activity MainActivity started for the link.
        val details = startNext(main).get() as DataDetailsActivity
        val volumes = details.findViewById<View>(R.id.dataVolume).findViewById<RadioGroup>(R.id.radio_group)
        val days = details.findViewById<View>(R.id.dataPeriod).findViewById<RadioGroup>(R.id.radio_group)
        // Waits until both volumes are built and the ll container is visible, which is when the
        // plans are shown.
        idleUntil { volumes.childCount == 2 && details.findViewById<View>(R.id.ll).visibility == View.VISIBLE }
        val price = details.findViewById<TextView>(R.id.dataPrice)

        // The link's volume and day are preselected.
        assertEquals(listOf("1 GB", "5 GB"), volumes.buttons().map { it.text.toString() })
        assertEquals(listOf(false, true), volumes.buttons().map { it.isChecked })
        assertEquals("15 days", days.buttons().single { it.isChecked }.text.toString())
        assertEquals("$12.00", price.text.toString())
        assertEquals(View.GONE, details.findViewById<View>(R.id.dataOriginalPrice).visibility)   // no promotion: one price

        // 1 GB: every volume's days are listed, those it lacks can't be picked; its last one is chosen, with its promotion.
        volumes.buttons()[0].performClick()
        // The days listed are the union over all volumes; 1 GB has only 3 and 7 days, so the other
        // two are listed but not clickable, and its last day, 7, is chosen.
        assertEquals(listOf("3 days", "7 days", "15 days", "30 days"), days.buttons().map { it.text.toString() })
        assertEquals(listOf(true, true, false, false), days.buttons().map { it.isClickable })
        assertEquals("7 days", days.buttons().single { it.isChecked }.text.toString())
        // The 7-day plan shows $4.50 against an original $5.00: 4.50 / 5.00 = 0.90, hence the -10%
        // tag.
        assertEquals(listOf("$4.50", "$5.00", "-10%"), listOf(price, details.findViewById(R.id.dataOriginalPrice),
            details.findViewById<TextView>(R.id.tv_promotionTag)).map { it.text.toString() })
        days.buttons()[0].performClick()
        assertEquals("$3.00", price.text.toString())

        // The area details: the chosen plan and the area's networks.
        details.findViewById<View>(R.id.rl_data_detail).performClick()
        // The sheet is a dialog fragment tagged dataDetail; waiting until it is showing makes its
        // dialog the one shownDialog returns.
        idleUntil { (details.supportFragmentManager.findFragmentByTag("dataDetail") as? AreaDetailDialog)?.isShowing() == true }
        val sheet = shownDialog()!!.window!!.decorView
        // The plan title joins volume and days with " - ".
        assertEquals("1 GB - 3 days", sheet.findViewById<TextView>(R.id.planType).text.toString())
        val networks = sheet.findViewById<RecyclerView>(R.id.rv_networks)
        idleUntil { networks.childCount == 1 }
        // Japan's operators are listed one per line as name and network type.
        assertEquals(listOf("Japan", "Docomo 5G\nKDDI 4G"), listOf(R.id.tv_areaName, R.id.tv_network)
            .map { networks.getChildAt(0).findViewById<TextView>(it).text.toString() })

        // Opened without networks, the sheet shows no coverage list.
        AreaDetailDialog.newInstance("Macau", "1 GB - 3 days", "Install the eSIM.", null).show(details.supportFragmentManager, "noNetworks")
        idleUntil { (details.supportFragmentManager.findFragmentByTag("noNetworks") as? AreaDetailDialog)?.isShowing() == true }
        assertEquals(View.GONE, shownDialog()!!.findViewById<View>(R.id.tv_coverageNet).visibility)

        // Networks given as any list; a row the list reuses for an area without operators shows none of the earlier area's.
        val japan = AreaNetwork().apply { areaName = "Japan"; operatorList = listOf(Operator().apply { operatorName = "Docomo"; networkType = "5G" }) }
        AreaDetailDialog.newInstance("Asia", "1 GB - 3 days", "Install the eSIM.", listOf(japan, AreaNetwork().apply { areaName = "Macau" }))
            .show(details.supportFragmentManager, "twoAreas")
        idleUntil { (details.supportFragmentManager.findFragmentByTag("twoAreas") as? AreaDetailDialog)?.isShowing() == true }
        val list = shownDialog()!!.findViewById<RecyclerView>(R.id.rv_networks)
        val adapter = list.adapter as NetworkAdapter
        // Binding one holder to Japan and then to Macau imitates RecyclerView reusing a row; the
        // network text has to be cleared to empty rather than keep Docomo's.
        val row = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(row, 0)
        adapter.bindViewHolder(row, 1)
        assertEquals(listOf("Macau", ""), listOf(R.id.tv_areaName, R.id.tv_network).map { row.itemView.findViewById<TextView>(it).text.toString() })
    }
}
