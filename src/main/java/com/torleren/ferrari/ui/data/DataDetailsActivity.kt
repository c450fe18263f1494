/*
 * Lets the user pick a data plan for one area and passes that choice on to payment. onCreate reads
 * the area from the intent and requests its plans. When they arrive, showPlanDetails builds one
 * radio button per volume; checking a volume rebuilds the period buttons from that volume's
 * packages, and checking a period sets the selected price. The buy button sends users without a
 * token to MainActivity, and otherwise runs continueBuying. That may stop at a registration check
 * or a download-failure dialog before payment methods are loaded and PaymentActivity is started.
 * The selection fields are shared state written by the radio listeners and read when buying or
 * showing details.
 */
package com.torleren.ferrari.ui.data

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaPlanModel
import com.torleren.ferrari.net.service.model.data.PlanPriceModel
import com.torleren.ferrari.net.service.model.data.PlanVolumeModel
import com.torleren.ferrari.net.service.model.enums.PaymentFlags
import com.torleren.ferrari.net.service.model.request.PlansRequest
import com.torleren.ferrari.net.service.model.response.PaymentsResponse
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.view.WrapRadioGroup
import app.config.AppComponents
import app.cache.AppCache
import app.ui.dialog.AreaDetailDialog
import app.error.ActivityErrorHandler
import logging.AppLogger
import rx.transform.ThrottleFirstTransformer
import app.dialogs.AppPreferences
import app.dialogs.PaymentHelper
import app.dialogs.UiUtils
import com.jakewharton.rxbinding3.view.clicks

/**
 * Holds the chosen area, volume, period and price, plus the flags that gate the buy flow.
 */
@SuppressLint("CheckResult")
class DataDetailsActivity : LoadingActivity() {

    /**
     * Kept so onDestroy can dispose the plans request if the screen closes before it returns.
     */
    private var plansDisposable: io.reactivex.disposables.Disposable? = null
    private var volumeRadioGroup: WrapRadioGroup? = null
    private var periodRadioGroup: WrapRadioGroup? = null
    /**
     * Stays 0 until a volume is checked; a volume with no id stores -1.
     */
    private var selectedVolumeId: Int = 0
    /**
     * Null until a period is checked, and also when the checked day has no package in the current
     * volume; showPayments and the details click both bail out on null.
     */
    private var selectedPriceModel: PlanPriceModel? = null
    private var selectedVolumeModel: PlanVolumeModel? = null
    private var areaName: String? = null
    /**
     * Set by the buy click and never cleared here; continueBuying returns early until it is true.
     */
    private var isBuying: Boolean = false
    private var selectedDayCount: Int = 0
    /**
     * Set by the download-failure dialog and cleared on the next payment attempt, so one
     * acknowledgement lets one request through.
     */
    private var downloadFailAcknowledged = false

    /**
     * The row lists every day offered by any volume, so it keeps the same shape when the volume
     * changes. Example: volumes with days [1, 7] and [7, 30] give dayList [1, 7, 30]; for the
     * first volume the 30-day button is greyed out.
     */
    private fun buildPeriodButtons(volume: PlanVolumeModel, volumeList: List<PlanVolumeModel>) {
        val dayList = volumeList.flatMap {
            it.packages?.map { it.day }.orEmpty()
        }.distinct()
        val priceModelMap = volume.packages?.associateBy { it.day } ?: mapOf()
        for (day in dayList) {
            val button = RadioButton(this)
            button.background = getDrawable(R.drawable.data_choose_bg)
            button.setTextColor(getColorStateList(R.color.data_choose_text))
            button.buttonDrawable = null
            button.text = resources.getQuantityString(R.plurals.text_time_day, day, day)
            button.typeface = resources.getFont(R.font.montserrat_regular)
            button.gravity = Gravity.CENTER

            // Days this volume lacks stay in the row but are greyed and cannot be tapped.
            if (!priceModelMap.keys.contains(day)) {
                button.isClickable = false
                button.background = getDrawable(R.drawable.shape_12_f7f7f7)
                button.setTextColor(this.getColor(R.color.color_c5c5c5))
            }
            periodRadioGroup?.addView(button)
            // The listener is attached before the default check below, so checking the button in
            // code runs it and fills in the price and tag.
            button.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    selectedPriceModel = priceModelMap[day]
                    selectedDayCount = day

                    // A price of 0 shows only the original price and hides the second label.
                    // Otherwise the price is shown beside the original price drawn with
                    // strike-through. With price 0 and originalPrice 500, only 500 is formatted;
                    // with price 300, 300 is shown and 500 is struck through.
                    if (priceModelMap[day]?.price == 0) {
                        findViewById<TextView>(R.id.dataPrice).text =
                            getString(
                                R.string.purchase_price,
                                UiUtils.toDollarString(priceModelMap[day]?.originalPrice ?: 0)
                            )
                        findViewById<TextView>(R.id.dataOriginalPrice).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.dataPrice).text =
                            getString(
                                R.string.purchase_price,
                                UiUtils.toDollarString(priceModelMap[day]?.price ?: 0)
                            )
                        findViewById<TextView>(R.id.dataOriginalPrice).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.dataOriginalPrice).text =
                            getString(
                                R.string.purchase_price,
                                UiUtils.toDollarString(priceModelMap[day]?.originalPrice ?: 0)
                            )
                        findViewById<TextView>(R.id.dataOriginalPrice).paint.flags =
                            Paint.STRIKE_THRU_TEXT_FLAG
                    }
                    findViewById<TextView>(R.id.tv_promotionTag).text =
                        priceModelMap[day]?.promotionTag
                }
            }
            // Local copy of the nullable field.
            val selectedDay = selectedDay
            if (selectedDay != 0) {
                // the day passed in the intent selects its own button
                val defaultDay = day == selectedDay
                if (defaultDay) {
                    button.isChecked = true
                }
            } else {
                // The default is the day of the volume's last package, so packages [1, 7]
                // preselect 7.
                val isDefaultDay = volume.packages?.lastOrNull()?.day == day
                if (isDefaultDay) {
                    button.isChecked = true
                }
            }
        }
    }

    /**
     * Adds the button at index and checks it when its packageVolume equals the requested volume,
     * or when it is the first. Index 0 is checked first, so a later match is checked afterwards
     * and its listener rebuilds the period row again; the matched volume's periods are the ones
     * left.
     */
    @SuppressLint("ResourceAsColor")
    private fun addVolumeButton(index: Int, selectedVolume: Long, volumeList: List<PlanVolumeModel>) {
        val volume = volumeList[index]
        val button = RadioButton(this)
        button.background = getDrawable(R.drawable.data_choose_bg)
        button.setTextColor(getColorStateList(R.color.data_choose_text))
        button.buttonDrawable = null
        // A volume with no size is labelled as 0.
        val packageVolume = volume.packageVolume ?: 0L
        button.text = UiUtils.formatDataVolume(this, packageVolume)
        button.gravity = Gravity.CENTER
        button.setTypeface(resources.getFont(R.font.montserrat_regular))
        volumeRadioGroup?.addView(button)
        button.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                selectedVolumeModel = volume
                selectedVolumeId = volume.id ?: -1
                // Clearing first keeps the period row from piling up buttons from earlier volumes.
                periodRadioGroup?.removeAllViews()
                buildPeriodButtons(volume, volumeList)
            }
        }
        if (volume.packageVolume == selectedVolume || index == 0) {
            button.isChecked = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_details_v2)
        setTitleText("")
        // Defaults to 1 when the intent lacks it. It must be set before requestPlans, which sends
        // it.
        areaId = intent.getIntExtra("areaId", 1)
        areaName = intent.getStringExtra("areaName")
        findViewById<TextView>(R.id.tv_areaName).text = areaName
        requestPlans()
        // The tip is hidden when this preference is true.
        val remoteFilterTip = AppPreferences.isRemoteDataDetailTip(this)
        findViewById<TextView>(R.id.tv_tip).visibility =
            if (remoteFilterTip) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        plansDisposable?.dispose()
    }

    /**
     * The dataVolume and dataPeriod containers reuse one layout, so the title and radio group are
     * looked up inside each container by the same ids.
     */
    private fun showPlanDetails(areaPlansResponse: AreaPlanModel) {
        val view = findViewById<View>(R.id.dataVolume)
        findViewById<TextView>(R.id.tv_areaName).text = areaPlansResponse.name
        areaName = areaPlansResponse.name
        val tvVolumeTitle = view.findViewById<TextView>(R.id.tv_data_volume_title)
        volumeRadioGroup = view.findViewById<WrapRadioGroup>(R.id.radio_group)
        tvVolumeTitle.text = getString(R.string.choose_volume)

        val viewPeriod = findViewById<View>(R.id.dataPeriod)
        val tvPeriodTitle = viewPeriod.findViewById<TextView>(R.id.tv_data_volume_title)
        periodRadioGroup = viewPeriod.findViewById<WrapRadioGroup>(R.id.radio_group)
        tvPeriodTitle.text = getString(R.string.choose_period)
        // These intent extras preselect a volume and a day; 0 means none was requested.
        val volume = intent.getLongExtra("packageVolume", 0)
        selectedDay = intent.getIntExtra("day", 0)
        areaPlansResponse.volumes?.let { volumeList ->
            for (i in volumeList.indices) {
                addVolumeButton(i, volume, volumeList)
            }
        }
        // The link's day applies to the rows built above; a later volume change takes the default.
        selectedDay = 0
        // Throttled so rapid taps emit once per window. The log runs before isBuying is set, so it
        // shows the previous value. Without a token the user is sent to MainActivity page 1, and
        // isBuying stays true.
        findViewById<MaterialButton>(R.id.btBuy).clicks()
            .compose(ThrottleFirstTransformer())
            .subscribe {
                AppLogger.info(
                    TAG,
                    "isBuying: $isBuying, login: ${AppCache.hasToken(this)}"
                )
                isBuying = true
                if (AppCache.hasToken(this)) {
                    continueBuying()
                    return@subscribe
                }

                val intent = Intent(this@DataDetailsActivity, MainActivity::class.java)
                intent.putExtra("page", 1)
                this@DataDetailsActivity.startActivity(intent)
            }
        findViewById<RelativeLayout>(R.id.rl_data_detail).setOnClickListener {
            // Does nothing unless the selected package has a usage method.
            val useMethod = selectedPriceModel?.packageDescription?.useMethod
                ?: return@setOnClickListener
            // Label made of the volume text, a dash, then the day count through the plural
            // resource.
            val dataVolumeDetail = UiUtils.formatDataVolume(
                this,
                selectedVolumeModel?.packageVolume ?: 0L
            ) + " - " + resources.getQuantityString(
                R.plurals.text_time_day,
                selectedDayCount,
                selectedDayCount
            )
            AreaDetailDialog.newInstance(
                areaName,
                dataVolumeDetail,
                useMethod,
                selectedPriceModel?.packageDescription?.areaNetworkList
            ).show(supportFragmentManager, "dataDetail")
        }
    }

    /**
     * Sent in PlansRequest; onCreate sets it from the intent.
     */
    private var areaId = 0

    private fun requestPlans() {
        setLoadingVisible(true)
        // Results are delivered on the main thread because both callbacks touch views.
        plansDisposable = AppComponents.getInstance(this)
            .sessionStore
            .getPlans(
                PlansRequest(
                    areaId,
                    AppCache.getAccount(this) ?: ""
                )
            )
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                setLoadingVisible(false)
                // A response with no obj hides the loader but builds no selectors.
                it.obj?.let { obj -> showPlanDetails(obj) }
            }, object : ActivityErrorHandler(this) {
                override fun accept(t: Throwable) {
                    // The base handler runs first, then both the shared loading state and this
                    // screen's loader are cleared.
                    super.accept(t)
                    dismissLoading()
                    setLoadingVisible(false)
                }
            })
    }

    /**
     * Showing swaps to the loader at once. Hiding fades it over 300 ms and reveals ll_data and ll
     * only in the end action, so content never appears under a half-faded loader.
     */
    private fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            findViewById<ImageView>(R.id.iv_loading).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_loading).alpha = 1f
            findViewById<LinearLayout>(R.id.ll_data).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_loading)
                .animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    findViewById<ImageView>(R.id.iv_loading).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_data).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll).visibility = View.VISIBLE
                }
        }
    }

    private fun requestPayments() {
        PaymentHelper.loadPaymentMethods(this) { paymentsResponse ->
            showPayments(paymentsResponse)
        }
    }

    private fun showPayments(paymentsResponse: PaymentsResponse) {
        val paymentList = paymentsResponse.obj
        // For a null or empty list the user gets a toast and no navigation.
        if (paymentList.isNullOrEmpty()) {
            AppLogger.error(TAG, "paymentsResponse.obj is null ")
            showToast(getString(R.string.msg_request_failed))
            return
        }
        // Moves the first RECOMMEND-flagged method to the front of the list in place, e.g. [A, B,
        // R] becomes [R, A, B]; the others keep their order.
        val recommendPayment =
            paymentList.firstOrNull { paymentMethodModel -> paymentMethodModel.flag == PaymentFlags.RECOMMEND.name }
        if (recommendPayment != null) {
            paymentList.remove(recommendPayment)
            paymentList.add(0, recommendPayment)
        }

        val dataVolumeDetail = UiUtils.formatDataVolume(
            this,
            selectedVolumeModel?.packageVolume ?: 0L
        ) + " - " + resources.getQuantityString(
            R.plurals.text_time_day,
            selectedDayCount,
            selectedDayCount
        )
        // If no price is selected, the return inside the argument list exits before
        // PaymentActivity starts.
        PaymentActivity.start(
            this,
            paymentList,
            selectedPriceModel ?: return,
            selectedVolumeId,
            dataVolumeDetail,
            areaName ?: ""
        )
    }

    /**
     * Holds the intent's day only while showPlanDetails builds the rows, and is 0 afterwards.
     */
    private var selectedDay: Int? = null
    /**
     * Proceeds only after a buy tap has set isBuying; a true result from checkRegistration stops
     * the flow here.
     */
    fun continueBuying() {
        AppLogger.info(
            TAG,
            "onPhoneStatePermissionGrant isBuying: $isBuying"
        )
        if (!isBuying) {
            return
        }
        // check registration
        if (checkRegistration()) {
            return
        }
        checkBuyPermissionAndProceed()
    }

    fun checkBuyPermissionAndProceed() {
        // Two or more recorded eSIM download failures require an acknowledgement before payment.
        // The dialog's button only sets the flag, so the next call clears it and requests
        // payments.
        val downloadFailNum = AppPreferences.getDownloadEsimFailNum(this)
        if (downloadFailNum >= 2) {
            if (downloadFailAcknowledged) {
                downloadFailAcknowledged = false
                requestPayments()
            } else {
                showDownloadFailDialog()
            }
        } else {
            requestPayments()
        }
    }

    private fun showDownloadFailDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_tips)
            .setMessage(getString(R.string.download_fail_num_tip))
            .setCancelable(false)
            .setPositiveButton(R.string.know) { dialog, _ ->
                downloadFailAcknowledged = true
                dialog.dismiss()
            }
            .show()
    }

    companion object {
        /**
         * Tag for the AppLogger calls in this screen.
         */
        private const val TAG = "DataDetailV2Activity"
    }

}
