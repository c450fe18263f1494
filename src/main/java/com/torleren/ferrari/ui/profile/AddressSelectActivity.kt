/*
 * Shows the country names from a bundled JSON asset in a list with a letter sidebar, and hands the
 * chosen one back to the caller. start launches it with the current address and request code 288.
 * onCreate fills countries from the asset before the list is bound. A click sends the address
 * through UserInfoUpdater, and only on success are the label and selectedAddress changed. finish
 * then puts selectedAddress into the result intent.
 */
package com.torleren.ferrari.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import app.adapter.AddressAdapter
import app.auth.AssetReader
import app.auth.SnapToStartScroller
import app.auth.UserInfoUpdater

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.LoadingActivity

import kotlinx.android.synthetic.main.activity_address_select.*

import com.google.gson.reflect.TypeToken

class AddressSelectActivity : LoadingActivity() {

    private val countryListFile = "country_list.json"
    private var selectedAddress: String? = null

    /**
     * Top-level keys of the JSON object, in the order entrySet returns them; used only to walk the
     * object in that order.
     */
    private val regionKeys = ArrayList<String>()
    /**
     * All regions' lists joined into one flat list. Its indices are the adapter positions that
     * scrollToLetter targets.
     */
    private val countries = ArrayList<String>()
    /**
     * Holds the same countries list, so entries added later show up once notifyDataSetChanged is
     * called.
     */
    private val adapter by lazy {
        AddressAdapter(this, countries)
    }

    companion object {

        fun start(activity: Activity, address: String) {
            val intent = Intent(activity, AddressSelectActivity::class.java)
            intent.putExtra("address", address)
            // The caller must match 288 in onActivityResult to read "update_address".
            activity.startActivityForResult(intent, 288)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_select)

        setMainTitle(getString(R.string.location_selcet_country))
        setToolbarColor(R.color.colorPrimary)
        setStatusBarColorRes(this, R.color.colorPrimary)
        setLightStatusBar(false)
        setBackIcon(R.drawable.ic_arrow_back_white_24dp)
        setTitleColor(R.color.white)

        loadCountries()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        UserInfoUpdater.cancelUpdate()
    }

    private fun loadCountries() {
        selectedAddress = intent.getStringExtra("address")
        if (TextUtils.isEmpty(selectedAddress)) {
            // With no address passed in, the hint text is shown in grey regular font instead.
            selectedAddress = getString(R.string.hint_continent)
            tv_address.setTextColor(ContextCompat.getColor(this, R.color.color_a3a3a4))
            tv_address.typeface = resources.getFont(R.font.montserrat_regular)
        }

        tv_address.text = selectedAddress
        val listJson = AssetReader.readAsset(countryListFile, this)
        // The asset must be a JSON object whose values are string arrays, or the parsing below
        // throws.
        val obj: JsonObject = JsonParser().parse(listJson).asJsonObject

        val entrySet = obj.entrySet()
        for (entry in entrySet) {
            regionKeys.add(entry.key)
        }

        for (key in regionKeys) {
            val jsonArray = obj.get(key)
            // Example: {"Asia":["Japan","Korea"],"Europe":["France"]} gives countries [Japan,
            // Korea, France].
            val list: List<String> = Gson().fromJson(jsonArray, object : TypeToken<List<String>>() {}.type)
            countries.addAll(list)
        }

        adapter.notifyDataSetChanged()
    }

    private fun initViews() {
        rv_address.layoutManager = LinearLayoutManager(this)
        rv_address.adapter = adapter
        sidebar.setOnLetterTouchedListener {
            scrollToLetter(it)
        }

        adapter.setOnAddressClickListener { address ->
            UserInfoUpdater.updateUserInfo(null, address, this) { success ->
                if (success) {
                    tv_address.text = address
                    selectedAddress = address
                }
            }
        }
    }

    private fun scrollToLetter(letter: String) {
        for ((index, item) in countries.withIndex()) {
            // Stops at the first item whose first character equals the letter. With the list
            // above, "F" scrolls to index 2, and a letter with no match does nothing.
            if (item[0].toString() == letter) {
                val smoothScroller: SnapToStartScroller = SnapToStartScroller(this)
                smoothScroller.targetPosition = index
                rv_address.layoutManager?.startSmoothScroll(smoothScroller)
                break
            }
        }
    }

    override fun finish() {
        // Because finish is overridden, every exit, including back, returns RESULT_OK with this
        // extra.
        getIntent().putExtra("update_address", selectedAddress)
        setResult(Activity.RESULT_OK, getIntent())
        super.finish()
    }
}
