/*
 * Shows four checkboxes that switch test-only flags stored through AppPreferences. On create, each
 * checkbox is set from its stored flag. A click on the row around a checkbox calls a companion
 * toggle helper, which flips the box and writes the new value back, so the screen and the stored
 * flag stay in step. All views are fetched through getCachedView, which keeps findViewById results
 * in viewCache.
 */
package com.torleren.ferrari.ui.test

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.ui.basic.BaseActivity

class TestActivity : BaseActivity() {

    companion object {
        /**
         * Reads the current state, inverts it, shows it and persists it, so clicking the row while
         * the box is checked stores false; the other three helpers repeat these steps for their
         * own checkbox and setter.
         */
        private fun toggleAliPay(activity: TestActivity, v: View) {
            val cb_alipay = activity.getCachedView(id.cbAliPay) as AppCompatCheckBox
            val checked = !cb_alipay.isChecked
            (activity.getCachedView(id.cbAliPay) as AppCompatCheckBox).isChecked = checked
            AppPreferences.setTestAlipay(activity, checked)

        }

        private fun toggleAsynOrder(activity: TestActivity, v: View) {
            val checkBox = activity.getCachedView(id.cbAsynOrder) as AppCompatCheckBox
            val checked = !checkBox.isChecked
            (activity.getCachedView(id.cbAsynOrder) as AppCompatCheckBox).isChecked = checked
            AppPreferences.setTestAsynOrder(activity, checked)

        }

        private fun toggleGetCard(activity: TestActivity, v: View) {
            val checkBox = activity.getCachedView(id.cbGetCard) as AppCompatCheckBox
            val checked = !checkBox.isChecked
            (activity.getCachedView(id.cbGetCard) as AppCompatCheckBox).isChecked = checked
            AppPreferences.setTestGetCard(activity, checked)

        }

        private fun toggleDownloadEnableESIM(activity: TestActivity, v: View) {
            val checkBox = activity.getCachedView(id.cbDownloadEnableESIM) as AppCompatCheckBox
            val checked = !checkBox.isChecked
            (activity.getCachedView(id.cbDownloadEnableESIM) as AppCompatCheckBox).isChecked =
                checked
            AppPreferences.setTestEnableEsim(activity, checked)

        }
    }

    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // Must follow setContentView, since every lookup in setupCheckBoxes searches the inflated
        // layout.
        setupCheckBoxes()
    }

    private fun setupCheckBoxes() {
        setTitleText("模拟激活eSIM测试专用")

        (getCachedView(id.cbAliPay) as AppCompatCheckBox).isChecked =
            AppPreferences.isTestAlipay(this)

        val activity = this
        (getCachedView(id.llAliay) as LinearLayout).setOnClickListener { toggleAliPay(activity, it) }

        (getCachedView(id.cbAsynOrder) as AppCompatCheckBox).isChecked =
            AppPreferences.isTestAsynOrder(this)

        (getCachedView(id.llAsynOrder) as LinearLayout).setOnClickListener { toggleAsynOrder(activity, it) }

        (getCachedView(id.cbGetCard) as AppCompatCheckBox).isChecked =
            AppPreferences.isTestGetCard(this)

        (getCachedView(id.llGetCard) as LinearLayout).setOnClickListener { toggleGetCard(activity, it) }

        (getCachedView(id.cbDownloadEnableESIM) as AppCompatCheckBox).isChecked =
            AppPreferences.isTestEnableEsim(this)

        (getCachedView(id.llDownloadEnableESIM) as LinearLayout).setOnClickListener {
            toggleDownloadEnableESIM(activity, it)
        }
    }

    /**
     * The return inside the getOrPut block leaves the function before anything is stored, so a
     * missing id yields null and is searched again next time, while found views come from the map.
     * Callers cast the result directly, so each id must exist in the layout as that view type.
     */
    fun getCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }
}
