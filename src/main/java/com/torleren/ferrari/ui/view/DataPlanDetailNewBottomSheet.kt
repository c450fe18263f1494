/*
 * Shows one data-plan order in a bottom sheet. The factory packs the Order and a validity flag
 * into the fragment arguments, and initView reads them back, binds every view, fills the plan
 * fields and wires the tap handlers. checkOrderStatus then picks which status panel is visible
 * from orderStatus. For usage statuses it hands off to handleDayPassData or handleRegularData,
 * which fill the data and time progress bars through the calculate helpers. Each collapsible
 * section keeps a boolean that its toggle method reads and then inverts, so the flag holds the
 * state the next tap applies.
 */
package com.torleren.ferrari.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CountryAdapter
import app.auth.SizeFormatter
import app.auth.SystemInfoUtil
import app.auth.TimeUtil
import app.dialogs.FormatUtil
import app.dialogs.SchemeRouter
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.enums.CardStatus
import com.torleren.ferrari.net.service.model.enums.DataPlanType
import com.torleren.ferrari.net.service.model.response.Order
import java.sql.Timestamp
import java.time.Instant

/**
 * Holds nullable references to views from dialog_plan_detail_new, and almost every access goes
 * through ?. so a view absent from the layout is skipped. The exceptions are the cast and the !!
 * calls in initView, which throw instead.
 */
class DataPlanDetailNewBottomSheet : BaseBottomSheetFragment() {

    private var ivArrow4: ImageView? = null
    private var ivArrow5: ImageView? = null
    private var tvTermService: TextView? = null
    private var tvMoreInfoDesc: TextView? = null
    private var tvOtherInfo: TextView? = null
    private var btnMoreInfo: Button? = null
    private var ivHideMore: ImageView? = null
    private var ivHide: ImageView? = null
    private var btnMore: Button? = null
    private var tvPurchase: TextView? = null
    private var tvDuration: TextView? = null
    private var tvCountryValue: TextView? = null
    private var tvTypeValue: TextView? = null
    private var tvVolumValue: TextView? = null
    private var tvCountry: TextView? = null
    private var tvInstallStep: TextView? = null
    private var tvMoreDesc: TextView? = null
    private var tvCanCallDesc: TextView? = null
    private var tvCanNotCall: TextView? = null
    private var ivCanCall: ImageView? = null
    private var ivArrow6: ImageView? = null
    private var ivArrow3: ImageView? = null
    private var ivArrow2: ImageView? = null
    private var ivArrow: ImageView? = null
    private var rv: RecyclerView? = null
    /**
     * Usage panel, made visible only for EXPIRED, DELETED, DISABLED and IN_USE orders in
     * checkOrderStatus; its child views feed the progress fields below.
     */
    private var icDetailInuseDeleteDisableFinish: View? = null
    /**
     * Activation panel holding the tvLastActive tip and the tvSwitch button; it is visible for
     * ACTIVATED orders and for DISABLED orders that have no expiry time.
     */
    private var icDetailActive: View? = null
    private var vw16: View? = null
    private var vw15: View? = null
    private var vw14: View? = null
    private var vw13: View? = null
    private var vw10: View? = null
    private var vw9: View? = null
    private var vw8: View? = null
    private var vw7: View? = null
    private var vw6: View? = null
    private var vw5: View? = null
    private var vw4: View? = null
    private var vw3: View? = null
    private var vw2: View? = null
    private var vw1: View? = null
    private var llMore: View? = null
    private var llMoreInfo: View? = null
    private var llCanCall: View? = null
    private var llInstall: View? = null
    private var icCardStatus: View? = null
    /**
     * Title/value pair (tvTitle, tvValue) whose text each status branch of checkOrderStatus
     * rewrites.
     */
    private var icText: View? = null

    /**
     * Looked up inside icDetailInuseDeleteDisableFinish only in the usage branch of
     * checkOrderStatus. For every other status they stay null, so the later ?. writes in
     * handleDayPassData and handleRegularData do nothing.
     */
    private var pbDataLeft: ProgressBar? = null
    private var pbTimeLeft: ProgressBar? = null
    private var dataLeft: TextView? = null
    private var timeLeft: TextView? = null
    private var inActivate: LinearLayout? = null
    /**
     * Set in initView from the fragment context; any method that reads it before initView has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var ctx: Context
    /**
     * Expansion state of the plan description (isExpanded) and of the extra info
     * (isMoreInfoExpanded); each click handler reads its flag and then inverts it.
     */
    var isExpanded = false
    var isMoreInfoExpanded = false

    /**
     * Read once when the fragment instance is created; only checkIsDevice compares it.
     */
    private val deviceId: String = SystemInfoUtil.getAndroidId()
    /**
     * showInstall and ableCall hold the state their toggle applies next and are inverted after
     * each call. ableCall starts false, so the first tap on ivArrow6 hides the call section.
     */
    private var showInstall = false
    private var ableCall = false
    /**
     * Replaced in initView by the IS_VALID argument; setupIllustrationView reads it.
     */
    private var isValid = true

    /**
     * Tests statuses in a fixed order and returns after the first match. A status matching none
     * leaves icText showing the expiry set by initView and both panels as the layout has them.
     * Needs initView to have bound icText, both panels and ctx first.
     */
    private fun checkOrderStatus(order: Order) {
        if (order.orderStatus == CardStatus.OVERDUE.name || order.orderStatus == CardStatus.CANCELED.name) {
            icText?.findViewById<TextView>(R.id.tvTitle)
                ?.setText(ctx.getText(R.string.order_invalidTime_Title))
            // CANCELED shows cancelTime passed through UiUtils.formatUtcToLocal, with a null time
            // passed as an empty string; OVERDUE shows the corrected expiry. icText stays visible
            // in both cases.
            var timeValue = ""
            if (CardStatus.CANCELED.name == order.orderStatus) {
                timeValue = UiUtils.formatUtcToLocal(order.cancelTime ?: "")
            } else {
                timeValue = order.correctExpireTime()
            }

            icText?.findViewById<TextView>(R.id.tvValue)?.setText(timeValue)
            icDetailInuseDeleteDisableFinish?.visibility = View.GONE
            icDetailActive?.visibility = View.GONE//未激活
            return
        }

        // PROCESSING hides icText and both panels, leaving only the badge and the plan fields.
        if (order.orderStatus == CardStatus.PROCESSING.name) {
            icText?.visibility = View.GONE
            icDetailInuseDeleteDisableFinish?.visibility = View.GONE
            icDetailActive?.visibility = View.GONE//未激活
            return
        }

        // PENDING shows lastActivationTime through UiUtils.formatUtcToLocal, a null time again
        // becoming an empty string.
        if (order.orderStatus == CardStatus.PENDING.name) {
            icText?.findViewById<TextView>(R.id.tvTitle)
                ?.setText(ctx.getString(R.string.active_before))
            icText?.findViewById<TextView>(R.id.tvValue)
                ?.setText(UiUtils.formatUtcToLocal(order.lastActivationTime ?: ""))

            icDetailInuseDeleteDisableFinish?.visibility = View.GONE
            icDetailActive?.visibility = View.GONE//未激活
            return
        }

        // ACTIVATED shows a fixed expiry label instead of a date, plus the activation panel with
        // the last activation time placed between the two tip strings.
        if (order.orderStatus == CardStatus.ACTIVATED.name) {
            icText?.findViewById<TextView>(R.id.tvTitle)
                ?.setText(ctx.getString(R.string.order_expiredTime_Title))
            icText?.findViewById<TextView>(R.id.tvValue)
                ?.setText(ctx.getString(R.string.order_expiredTimeLabel))

            icDetailInuseDeleteDisableFinish?.visibility = View.GONE
            icDetailActive?.visibility = View.VISIBLE//未激活

            icDetailActive?.findViewById<TextView>(R.id.tvLastActive)?.setText(
                ctx.getString(R.string.order_Tips_UeseSIM_1) + order.correctLastActivationTime() + ctx.getString(
                    R.string.order_Tips_UeseSIM_2
                )
            )
            return
        }

        // All four usage statuses first get the expiry title and the usage panel with the data bar
        // shown and both dial views hidden; productId then adjusts that layout.
        if (order.orderStatus == CardStatus.EXPIRED.name || order.orderStatus == CardStatus.DELETED.name || order.orderStatus == CardStatus.DISABLED.name || order.orderStatus == CardStatus.IN_USE.name) {
            icDetailActive?.visibility = View.GONE//未激活
            val productId = order.productId
            icText?.apply {
                findViewById<TextView>(R.id.tvTitle)
                    ?.setText(ctx.getString(R.string.order_expiredTime_Title))
                findViewById<TextView>(R.id.tvValue)?.setText(order.correctExpireTime())
            }
            icDetailInuseDeleteDisableFinish?.apply {
                visibility = View.VISIBLE
                findViewById<View>(R.id.layout_using_content)?.visibility = View.VISIBLE
                findViewById<View>(R.id.icLeftDialNoSix)?.visibility = View.GONE
                findViewById<View>(R.id.icLeftDialNo)?.visibility = View.GONE
                findViewById<ProgressBar>(R.id.pb_data_left)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_data_left)?.visibility = View.VISIBLE
            }
            // Product 560 swaps the data bar and its text for icLeftDialNo. Products 1 and 52 hide
            // icText and the usage content and show icLeftDialNoSix. Any other product keeps both
            // dial views hidden.
            if (productId == 560) {
                icDetailInuseDeleteDisableFinish?.apply {
                    findViewById<View>(R.id.icLeftDialNo)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_data_left)?.visibility = View.GONE
                    findViewById<ProgressBar>(R.id.pb_data_left)?.visibility = View.GONE
                }
            } else if (productId == 1 || productId == 52) {
                icText?.visibility = View.GONE
                icDetailInuseDeleteDisableFinish?.apply {
                    findViewById<View>(R.id.icLeftDialNoSix)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.layout_using_content)?.visibility = View.GONE
                }
            } else {
                icDetailInuseDeleteDisableFinish?.apply {
                    findViewById<View>(R.id.icLeftDialNo)?.visibility = View.GONE
                    findViewById<View>(R.id.icLeftDialNoSix)?.visibility = View.GONE
                }
            }
            // Bound here, after the product branch, because handleDayPassData and
            // handleRegularData write through these fields.
            pbDataLeft =
                icDetailInuseDeleteDisableFinish?.findViewById<ProgressBar>(R.id.pb_data_left)
            pbTimeLeft =
                icDetailInuseDeleteDisableFinish?.findViewById<ProgressBar>(R.id.pb_time_left)
            inActivate =
                icDetailInuseDeleteDisableFinish?.findViewById<LinearLayout>(R.id.ll_in_activate)
            dataLeft =
                icDetailInuseDeleteDisableFinish?.findViewById<TextView>(R.id.tv_data_left)
            timeLeft =
                icDetailInuseDeleteDisableFinish?.findViewById<TextView>(R.id.tv_time_left)
            // && binds tighter than ||, so this reads (DELETED and no expiry) or (DISABLED and no
            // expiry). In that case no usage numbers are drawn. DELETED shows its last activation
            // time, and DISABLED falls back to the activation panel exactly as ACTIVATED does.
            if (order.orderStatus == CardStatus.DELETED.name && order.expiredTime == null || order.orderStatus == CardStatus.DISABLED.name && order.expiredTime == null) {
                icDetailInuseDeleteDisableFinish?.findViewById<View>(R.id.layout_using_content)?.visibility =
                    View.GONE
                if (order.orderStatus == CardStatus.DELETED.name) {
                    icText?.findViewById<TextView>(R.id.tvValue)
                        ?.setText(order.correctLastActivationTime())
                    icText?.findViewById<TextView>(R.id.tvTitle)
                        ?.setText(ctx.getString(R.string.order_lastActivationTime_Title))
                } else {
                    icText?.findViewById<TextView>(R.id.tvTitle)
                        ?.setText(ctx.getString(R.string.order_expiredTime_Title))
                    icText?.findViewById<TextView>(R.id.tvValue)
                        ?.setText(ctx.getString(R.string.order_expiredTimeLabel))

                    icDetailInuseDeleteDisableFinish?.visibility = View.GONE
                    icDetailActive?.visibility = View.VISIBLE//未激活

                    icDetailActive?.findViewById<TextView>(R.id.tvLastActive)?.setText(
                        ctx.getString(R.string.order_Tips_UeseSIM_1) + order.correctLastActivationTime() + ctx.getString(
                            R.string.order_Tips_UeseSIM_2
                        )
                    )
                }
            } else {
                // orEmpty passes an empty string to isDayPass when the plan type is null.
                if (DataPlanType.isDayPass(order.dataPlanType.orEmpty())) {
                    // DAYPASS 类型处理
                    handleDayPassData(order)
                } else {
                    // 普通类型处理
                    handleRegularData(order)
                }
            }
        }
    }

    /**
     * Day-pass orders show data used rather than data left, and the bar fills as usage grows; a
     * null orderUsage counts as 0.
     */
    private fun handleDayPassData(order: Order) {
        val orderUsage = order.orderUsage ?: 0L

        // 1. 处理已用数据显示
        val usedSize = SizeFormatter.formatSize(ctx, orderUsage)
        dataLeft?.text = FormatUtil.buildTwoColorText(
            ctx,
            ctx.getString(R.string.data_used),
            usedSize
        )

        // 2. 计算并设置流量进度（已用占比）
        order.totalVolume?.toLong()?.let {
            // A non-null total gives the used share, e.g. 512 used of 1024 is 50. A null total
            // runs the branch below, which replaces the used text with the unlimited label and
            // fills the bar.
            val percentage = calculateDayPassPercentage(orderUsage, it)
            pbDataLeft?.setProgress(percentage, true) // 添加动画效果
        } ?: run {
            // 3. 处理无限制流量的特殊情况
            dataLeft?.text = ctx.getString(R.string.orderUsage_Unlimited_Title) +
                    ctx.getString(R.string.order_Volume_Daypass_Label_2)
            pbDataLeft?.setProgress(100, true)
        }

        // 4. 处理时间显示
        val timeLeftStr = calculateTimeLeft(order.expiredTime)
        timeLeft?.text = FormatUtil.buildTwoColorText(
            ctx,
            ctx.getString(R.string.time_left),
            timeLeftStr
        )

        // 5. 计算时间进度（剩余时间占比）
        val timeProgress = calculateTimeProgress(order.expiredTime, order.duration)
        // Unlike the data bar, the time bar counts remaining time, so a fresh pass starts full and
        // empties.
        pbTimeLeft?.setProgress(timeProgress, true)
    }

    /**
     * Regular plans show remaining data. With a null totalVolume the whole data block is skipped,
     * leaving its text and bar as the layout has them; the time row is filled either way.
     */
    private fun handleRegularData(order: Order) {
        // 1. 处理剩余流量显示
        order.totalVolume?.toLong()?.let { totalVolume ->
            val orderUsage = order.orderUsage ?: 0L
            val remainingSize = totalVolume - orderUsage
            dataLeft?.text = FormatUtil.buildTwoColorText(
                ctx,
                ctx.getString(R.string.order_Remaining_orderUsage_Title),
                SizeFormatter.formatSize(ctx, remainingSize)
            )

            // 2. 计算并设置流量进度（剩余百分比）
            val percentage = calculateRegularPercentage(order.orderUsage, totalVolume)
            // max is pinned to 100 so the percentage maps straight onto the bar; setProgress
            // clamps any value outside 0..100 into that range.
            pbDataLeft?.max = 100
            pbDataLeft?.setProgress(percentage, true)
        }

        // 3. 处理剩余时间显示
        val timeLeftStr = calculateTimeLeft(order.expiredTime)
        timeLeft?.text = FormatUtil.buildTwoColorText(
            ctx,
            ctx.getString(R.string.time_left),
            timeLeftStr
        )

        // 4. 计算并设置时间进度
        val timeProgress = calculateTimeProgress(order.expiredTime, order.duration)
        pbTimeLeft?.setProgress(timeProgress, true)
    }

    // 计算DAYPASS已用百分比（百分数表示）
    private fun calculateDayPassPercentage(used: Long?, total: Long): Int {
        // A total of -1 is the unlimited marker and gives 100. Otherwise usage over total is
        // scaled to a percent and truncated, e.g. 300 of 1000 gives 30; a null used counts as 0.
        return if (total != -1L) {
            (((used ?: 0L).toDouble() / total) * 100).toInt()
        } else {
            100 // 无限流量默认显示100%
        }
    }

    // 计算普通流量剩余百分比
    private fun calculateRegularPercentage(used: Long?, total: Long): Int {
        // Zero usage gives 100. A null used is not 0L, so it enters the formula as 0 and, for a
        // non-zero total, also yields 100. Example: 250 used of 1000 gives 750 / 1000, which is
        // 75.
        return if (used != 0L) {
            (((total - (used ?: 0L)).toDouble() / total) * 100).toInt()
        } else {
            100 // 未使用流量显示100%
        }
    }

    // 计算剩余时间显示文本
    private fun calculateTimeLeft(expiredTime: String?): String {
        // Taken before the expiry is parsed; TimeUtil.formatDuration receives the expiry first and
        // the current time second.
        val currentTime = System.currentTimeMillis()
        // expiredTime must be an ISO-8601 instant, because Instant.parse accepts no other format; a
        // missing one leaves no time.
        val expiredMillis = Timestamp.from(
            expiredTime?.let { Instant.parse(it) } ?: Instant.now()
        ).time

        return TimeUtil.formatDuration(ctx, expiredMillis, currentTime)
    }

    // 计算时间进度百分比
    private fun calculateTimeProgress(expiredTime: String?, duration: Int?): Int {
        val currentTimeMillis = System.currentTimeMillis()

        // A null expiry becomes the Unix epoch, which lies in the past, so the bar reads 0. The
        // parsed value is treated as seconds and multiplied by 1000 to match currentTimeMillis.
        val expireDateMillis = FormatUtil.parseIsoTimeToSeconds(expiredTime ?: "1970-01-01T00:00:00Z")

        // duration is in days. Converting to Long before multiplying by 86,400,000 keeps 30 days
        // (2,592,000,000 ms) from overflowing Int. A null duration becomes 1 ms, so any remaining
        // time clamps to 100.
        return calculatePercentage(currentTimeMillis, expireDateMillis * 1000, duration?.let { it.toLong() * 86400000 } ?: 1L)
    }
    /**
     * 使用Long类型参数计算百分比
     * @param currentTime 当前时间（毫秒级时间戳）
     * @param expiredDate 过期时间（毫秒级时间戳）
     * @param totalDuration 总时长（毫秒）
     */
    private fun calculatePercentage(currentTime: Long, expiredDate: Long, totalDuration: Long): Int {
        // Share of the plan still left: 3.5 days remaining of a 7-day plan is 302,400,000 /
        // 604,800,000 = 0.5, giving 50. A zero or negative duration, or an expiry already passed,
        // returns 0. Remaining time longer than the duration is clamped to 100.
        val remainingTime = expiredDate - currentTime

        if (totalDuration <= 0 || remainingTime <= 0) return 0

        val ratio = remainingTime.toDouble() / totalDuration.toDouble()
        return (ratio * 100).toInt().coerceIn(0, 100)
    }

    /**
     * Applies ableCall to the call section, then inverts it. When the section opens, the
     * description appears only for callEnable 1 with non-blank text. That rule is stricter than
     * the one in initView, which needs only non-empty text.
     */
    private fun ableCallDisplay(order: Order) {
        llCanCall?.visibility = if (ableCall) View.VISIBLE else View.GONE
        if (ableCall) {
            vw16?.visibility = View.VISIBLE
            tvCanCallDesc?.apply {
                visibility =
                    if (order.callEnable != null && order.callEnable == 1 && !order.voiceSmsDescription.isNullOrBlank()) View.VISIBLE else View.GONE
            }
            // For this section an arrow at 0° marks open and 180° marks closed.
            ivArrow6?.animate()?.rotation(0f)?.start()
        } else {
            vw16?.visibility = View.GONE
            tvCanCallDesc?.visibility = View.GONE
            ivArrow6?.animate()?.rotation(180f)?.start()
        }

        ableCall = !ableCall
    }

    /**
     * 动态展开 安装说明书
     */
    private fun illustrateDisplay() {
        // Applies showInstall, then inverts it. initView calls it once with the card's validity,
        // so the first tap on ivArrow does the opposite. As with the call section, 0° marks open
        // here, while the other sections use 180° for open.
        llInstall?.visibility = if (showInstall) View.VISIBLE else View.GONE
        vw5?.visibility = if (showInstall) View.VISIBLE else View.GONE

        if (showInstall) {
            ivArrow?.animate()?.rotation(0f)?.start()
        } else {
            ivArrow?.animate()?.rotation(180f)?.start()
        }

        showInstall = !showInstall
    }


    private var showMore = true
    /**
     * showMore starts true, so the first tap opens llMore, which onResume hides on each resume; an
     * arrow at 180° marks open.
     */
    private fun moreDisplay() {
        llMore?.visibility = if (showMore) View.VISIBLE else View.GONE
        vw8?.visibility = if (showMore) View.VISIBLE else View.GONE

        if (showMore) {
            ivArrow2?.animate()?.rotation(180f)?.start()
        } else {
            ivArrow2?.animate()?.rotation(0f)?.start()
        }

        showMore = !showMore
    }

    private var countryshow = true
    /**
     * countryshow starts true, so the first tap on ivArrow3 shows the country list and vw13.
     */
    private fun includeCountryDisplay() {
        vw13?.visibility = if (countryshow) View.VISIBLE else View.GONE
        rv?.visibility = if (countryshow) View.VISIBLE else View.GONE

        if (countryshow) {
            ivArrow3?.animate()?.rotation(180f)?.start()
        } else {
            ivArrow3?.animate()?.rotation(0f)?.start()
        }

        countryshow = !countryshow
    }

    companion object {
        /**
         * Scheme URIs handed to SchemeRouter.routeUri by the install and switch buttons.
         */
        const val IOS = "wifiesim://home/teach_ios"
        const val ANDROID = "wifiesim://home/teach_android"
        /**
         * Argument keys shared by the factory and initView; both sides must use the same keys.
         */
        const val ORDER = "ORDER"
        const val IS_VALID = "IS_VALID"

        @JvmStatic
        fun getDataPlanDetailBottomSheet(order: Order?, isValid: Boolean): DataPlanDetailNewBottomSheet {
            val dataPlanDetailSheet = DataPlanDetailNewBottomSheet()
            val bundle = Bundle()
            bundle.putBoolean(IS_VALID, isValid)
            bundle.putParcelable(ORDER, order)
            dataPlanDetailSheet.arguments = bundle
            return dataPlanDetailSheet
        }
    }


    override fun getHeight(): Int {
        // 690 dp converted to pixels for the base class; returns 0 when the fragment has no
        // context.
        context?.let { return UiUtils.dpToPx(it, 690f) }
        return 0
    }

    override fun getLayoutResId(): Int {
        return R.layout.dialog_plan_detail_new
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView(view: View?) {
        // Without a context ctx cannot be set, so the sheet closes before any view is touched.
        if (context == null) {
            dismiss()
            return
        }

        context?.let { ctx = it }
        // Bundle.getBoolean returns false for a missing key, so true is the fallback only when
        // there are no arguments at all.
        isValid = arguments?.getBoolean(IS_VALID) ?: true
        orderModel = arguments?.getParcelable(ORDER)

        if (orderModel == null) {
            dismiss()
            return
        }

        icCardStatus = view?.findViewById<View>(R.id.icCardStatus)
        llInstall = view?.findViewById<View>(R.id.llInstall)
        llCanCall = view?.findViewById<View>(R.id.llCanCall)
        llMore = view?.findViewById<View>(R.id.llMore)
        icDetailInuseDeleteDisableFinish =
            view?.findViewById<View>(R.id.ic_detail_inuse_delete_disable_finish)
        icDetailActive = view?.findViewById<View>(R.id.icDetailActive)
        llMoreInfo = view?.findViewById<View>(R.id.llMoreInfo)
        icText = view?.findViewById<View>(R.id.icText)
        (icDetailActive?.findViewById<TextView>(R.id.tvSwitch) as TextView).setOnClickListener {
            SchemeRouter.routeUri(
                context,
                ANDROID
            )
            dismiss()
        }



        vw1 = view?.findViewById<View>(R.id.vw)
        vw2 = view?.findViewById<View>(R.id.vw2)
        vw3 = view?.findViewById<View>(R.id.vw3)
        vw4 = view?.findViewById<View>(R.id.vw4)
        vw5 = view?.findViewById<View>(R.id.vw5)
        vw6 = view?.findViewById<View>(R.id.vw6)
        vw7 = view?.findViewById<View>(R.id.vw7)
        vw8 = view?.findViewById<View>(R.id.vw8)
        vw9 = view?.findViewById<View>(R.id.vw9)
        vw10 = view?.findViewById<View>(R.id.vw10)
        vw13 = view?.findViewById<View>(R.id.vw13)
        vw14 = view?.findViewById<View>(R.id.vw14)
        vw15 = view?.findViewById<View>(R.id.vw15)
        vw16 = view?.findViewById<View>(R.id.vw16)
        ivHide = view?.findViewById<ImageView>(R.id.ivHide)
        ivHideMore = view?.findViewById<ImageView>(R.id.ivHideMore)
        ivArrow = view?.findViewById<ImageView>(R.id.ivArrow)
        ivArrow2 = view?.findViewById<ImageView>(R.id.ivArrow2)
        ivArrow3 = view?.findViewById<ImageView>(R.id.ivArrow3)
        ivArrow4 = view?.findViewById<ImageView>(R.id.ivArrow4)
        ivArrow5 = view?.findViewById<ImageView>(R.id.ivArrow5)
        ivArrow6 = view?.findViewById<ImageView>(R.id.ivArrow6)
        tvCanCallDesc = view?.findViewById<TextView>(R.id.tvCanCallDesc)
        tvCanNotCall = view?.findViewById<TextView>(R.id.tvCanNotCall)
        tvMoreDesc = view?.findViewById<TextView>(R.id.tvMoreDesc)
        tvCountry = view?.findViewById<TextView>(R.id.tvCountry)
        tvTermService = view?.findViewById<TextView>(R.id.tvTermService)
        tvMoreInfoDesc = view?.findViewById<TextView>(R.id.tvMoreInfoDesc)
        tvOtherInfo = view?.findViewById<TextView>(R.id.tvOtherInfo)
        tvCountryValue = view?.findViewById<TextView>(R.id.tvCountryValue)
        tvTypeValue = view?.findViewById<TextView>(R.id.tvTypeValue)
        tvVolumValue = view?.findViewById<TextView>(R.id.tvVolumValue)
        tvPurchase = view?.findViewById<TextView>(R.id.tvPurchase)
        tvDuration = view?.findViewById<TextView>(R.id.tvDuration)
        tvInstallStep = view?.findViewById<TextView>(R.id.tvInstallStep)
        ivCanCall = view?.findViewById<ImageView>(R.id.ivCanCall)
        rv = view?.findViewById<RecyclerView>(R.id.rv)
        btnMore = view?.findViewById<Button>(R.id.btnMore)
        btnMoreInfo = view?.findViewById<Button>(R.id.btnMoreInfo)
        // Non-null because of the check right after the arguments are read.
        val order = orderModel!!

        // With a null view nothing below runs, so no text, listener or status panel gets set.
        if (view != null) {

            tvCountryValue?.text = order.areaName

            val planTypeStr =
                DataPlanType.planTypeStr(view.context, order.dataPlanType ?: "")
            tvTypeValue?.text = planTypeStr

            // -1 is the unlimited marker; a null total is formatted as 0.
            val volumeText = when {
                order.totalVolume == -1L -> ctx.getString(R.string.order_Volume_Daypass_Label_2) // 无限流量
                else -> SizeFormatter.formatSize(view.context, order.totalVolume ?: 0L)
            }
            tvVolumValue?.text = volumeText
            // A quantity of 2 shows as X2.
            tvPurchase?.text = "X" + order.purchaseQuantity

            // DAYPASS plans show the pass count as days, e.g. 3 passes gives 3 plus the day label;
            // other plans show duration. This compares the raw string, while checkOrderStatus uses
            // DataPlanType.isDayPass.
            tvDuration?.text =
                 if (order.dataPlanType == "DAYPASS") {
                "${order.purchaseQuantity}${view.context.getString(R.string.order_durationDay)}"
            } else {
                    "${order.duration}${view.context.getString(R.string.order_durationDay)}"
                }
            view.findViewById<TextView>(R.id.tvOrderNo)?.text = order.orderNo.toString()
            view.findViewById<TextView>(R.id.tvOrderTimeValue)?.text = order.correctOrderTime()

            view.findViewById<TextView>(R.id.tvPlanName)
                ?.setText(order.areaName + " " + order.dataPlanName)

            icCardStatus?.findViewById<TextView>(R.id.tv_user_status)
                ?.setText(order.orderState)

            // Default expiry text, which checkOrderStatus overwrites for most statuses at the end
            // of this method.
            icText?.findViewById<TextView>(R.id.tvValue)
                ?.setText(order.correctExpireTime())
            // Both !! require the badge and its tv_user_status to be present in the layout.
            cardStatusUpdate(
                icCardStatus!!,
                icCardStatus?.findViewById<TextView>(R.id.tv_user_status)!!,
                order
            )

            //立即安裝
            view.findViewById<Button>(R.id.btnIosInstall)?.setOnClickListener {
                SchemeRouter.routeUri(
                    ctx,
                    IOS
                )
                dismiss()
            }
            view.findViewById<Button>(R.id.btnAndroidInstall)?.setOnClickListener {
                SchemeRouter.routeUri(
                    ctx,
                    ANDROID
                )
                dismiss()
            }


            ///隐藏展开界面
            ivArrow6?.setOnClickListener {
                ableCallDisplay(order)
            }
            ivArrow?.setOnClickListener {
                illustrateDisplay()
            }


            // The country header, arrow and vw10 show only when the order lists at least one
            // location network, and the adapter is attached only then.
            val showCountry =
                order.locationNetworkList != null && order.locationNetworkList!!.isNotEmpty()
            tvCountry?.setVisibility(if (showCountry) View.VISIBLE else View.GONE)
            ivArrow3?.setVisibility(if (showCountry) View.VISIBLE else View.GONE)
            vw10?.setVisibility(if (showCountry) View.VISIBLE else View.GONE)
            ivArrow3?.setOnClickListener {
                includeCountryDisplay()
            }
            if (showCountry) {
                // 创建适配器并设置数据
                rv?.layoutManager = LinearLayoutManager(ctx)
                rv?.adapter = CountryAdapter(ctx, order.locationNetworkList!!)
            }

            // Only callEnable 1 counts as enabled; null or any other value picks the stop icon and
            // the callEnable_0 text.
            val callEnable = order.callEnable

            ivCanCall?.apply {
                this.setImageDrawable(
                    ctx.getDrawable(
                        if (callEnable == null || callEnable != 1) {
                            R.drawable.ic_stop_ffb300
                        } else {
                            R.drawable.ic_tips_green
                        }
                    )
                )
            }
            // Shown for any non-empty description, whitespace included; ableCallDisplay applies
            // its own rule on the next toggle.
            tvCanCallDesc?.apply {
                this.visibility =
                    if ((order.voiceSmsDescription?.length ?: 0) > 0) View.VISIBLE else View.GONE
            }
            tvCanCallDesc?.text = order.voiceSmsDescription
            tvCanNotCall?.text = ctx.getString(
                if (callEnable == null || callEnable != 1) {
                    R.string.order_callEnable_0
                } else {
                    R.string.order_callEnable_1
                }
            )
            // The template turns a null status into the text null before isValidCard sees it. The
            // following illustrateDisplay call applies the result as the first state.
            showInstall = CardStatus.isValidCard("${order.orderStatus}")
            illustrateDisplay()
            tvMoreDesc?.text = order.dataPlanDescription
            // isExpanded starts false, so the first tap lifts the 5-line limit set in onResume and
            // hides ivHide; the second tap restores both.
            btnMore?.setOnClickListener {
                if (isExpanded) {
                    tvMoreDesc?.maxLines = 5 // 默认最大行数
                    ivHide?.visibility = View.VISIBLE
                    btnMore?.text = ctx.getString(R.string.order_btn_more)
                } else {
                    tvMoreDesc?.maxLines = Int.MAX_VALUE // 显示所有内容
                    ivHide?.visibility = View.GONE
                    btnMore?.text = ctx.getString(R.string.order_btn_close)
                }
                isExpanded = !isExpanded
            }
            ivArrow2?.setOnClickListener {
                moreDisplay()
            }

            // cancellationType 1 picks the type_1 terms; null or any other value picks type_2.
            tvTermService?.text = ctx.getString(
                if (order.cancellationType == null || order.cancellationType != 1) {
                    R.string.order_cancellationType_2
                } else {
                    R.string.order_cancellationType_1
                }
            )
            ivArrow4?.setOnClickListener {
                termServiceDisplay()
            }

            // The header and arrow show only when extraInfo is non-empty.
            tvOtherInfo?.setVisibility(if ((order.extraInfo?.length ?: 0) > 0) View.VISIBLE else View.GONE)
            ivArrow5?.setVisibility(if ((order.extraInfo?.length ?: 0) > 0) View.VISIBLE else View.GONE)
            tvMoreInfoDesc?.text = order.extraInfo

            // Same pattern as btnMore: isMoreInfoExpanded starts false, so the first tap shows all
            // lines.
            btnMoreInfo?.setOnClickListener {
                if (isMoreInfoExpanded) {
                    tvMoreInfoDesc?.maxLines = 5 // 默认最大行数
                    ivHideMore?.visibility = View.VISIBLE
                    btnMoreInfo?.text = ctx.getString(R.string.order_btn_more)
                } else {
                    ivHideMore?.visibility = View.GONE
                    tvMoreInfoDesc?.maxLines = Int.MAX_VALUE // 显示所有内容
                    btnMoreInfo?.text = ctx.getString(R.string.order_btn_close)
                }
                isMoreInfoExpanded = !isMoreInfoExpanded
            }
            ivArrow5?.setOnClickListener {
                otherInfoDisplay()
            }

            // Runs after all bindings because it reads icText, the panels and ctx.
            // setupIllustrationView runs last so isValid has the final say on the install section
            // over the earlier illustrateDisplay call.
            checkOrderStatus(order)
            setupIllustrationView()
        }


    }


    private var otherInfoShow = true
    /**
     * otherInfoShow starts true, so the first tap opens llMoreInfo, which onResume hides; an arrow
     * at 180° marks open.
     */
    private fun otherInfoDisplay() {
        vw15?.setVisibility(if (otherInfoShow) View.VISIBLE else View.GONE)
        llMoreInfo?.setVisibility(if (otherInfoShow) View.VISIBLE else View.GONE)

        if (otherInfoShow) {
            ivArrow5?.animate()?.rotation(180f)?.start()
        } else {
            ivArrow5?.animate()?.rotation(0f)?.start()
        }
        otherInfoShow = !otherInfoShow
    }

    private fun setupIllustrationView() {
        // Applied last in initView, so an invalid order hides the install block, its step text and
        // the arrow whatever showInstall set. With the arrow hidden the section cannot be
        // reopened.
        llInstall?.visibility = if (isValid) View.VISIBLE else View.GONE
        tvInstallStep?.visibility = if (isValid) View.VISIBLE else View.GONE
        ivArrow?.visibility = if (isValid) View.VISIBLE else View.GONE
        vw5?.visibility = if (isValid == false) View.GONE else View.VISIBLE
    }


    private var serviceShow = true
    /**
     * serviceShow starts true, so the first tap on ivArrow4 shows the terms text and vw14.
     */
    private fun termServiceDisplay() {
        vw14?.setVisibility(if (serviceShow) View.VISIBLE else View.GONE)
        tvTermService?.setVisibility(if (serviceShow) View.VISIBLE else View.GONE)

        if (serviceShow) {
            ivArrow4?.animate()?.rotation(180f)?.start()
        } else {
            ivArrow4?.animate()?.rotation(0f)?.start()
        }

        serviceShow = !serviceShow
    }

    /**
     * 更新用卡状态
     */
    private fun cardStatusUpdate(icCardStatus: View, tv: TextView, order: Order) {
        // Colors the badge by orderStatus, with EXPIRED, CANCELED and OVERDUE sharing the grey
        // style. A status matching no branch keeps the layout's background and text color.
        tv.text = order.orderState

        if (order.orderStatus == (CardStatus.PROCESSING.name)) {
            icCardStatus.setBackgroundResource(R.drawable.f9ce42_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_212121))
        } else if (order.orderStatus == (CardStatus.PENDING.name)) {
            icCardStatus.setBackgroundResource(R.drawable.ff8f00_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.white))
        } else if (order.orderStatus == (CardStatus.ACTIVATED.name)) {
            icCardStatus.setBackgroundResource(R.drawable.ecf6fe_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_42a5f5))
        } else if (order.orderStatus == (CardStatus.IN_USE.name)) {
            icCardStatus.setBackgroundResource(R.drawable.e8f5e9_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_4caf50))
        } else if (order.orderStatus == (CardStatus.DELETED.name)) {
            icCardStatus.setBackgroundResource(R.drawable.ffebee_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_f44336))
        } else if (order.orderStatus == (CardStatus.EXPIRED.name) || order.orderStatus == (
                    CardStatus.CANCELED.name
                    ) || order.orderStatus == (CardStatus.OVERDUE.name)
        ) {
            icCardStatus.setBackgroundResource(R.drawable.fafafa_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_616161))
        } else if (order.orderStatus == (CardStatus.DISABLED.name)) {
            icCardStatus.setBackgroundResource(R.drawable.fcf9ed_r6_bg)
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_cdaa37))
        }
    }

    private var orderModel: Order? = null
    /**
     * 检查当前机型是否和购买的订单匹配
     */
    private fun checkIsDevice(order: Order): Boolean {
        // Compares the stored device id with the order's uniqueDeviceId. On a mismatch it hides
        // icText, restyles the badge grey with the not-found text and returns false.
        if (deviceId != order.uniqueDeviceId) {
            icText?.visibility = View.GONE
            icCardStatus?.apply {
                findViewById<TextView>(R.id.tv_user_status)
                    ?.setText(ctx.getString(R.string.order_orderState_UDID_not_Found))
                this.setBackgroundResource(R.drawable.fafafa_r6_bg)

                findViewById<TextView>(R.id.tv_user_status)
                    ?.setTextColor(ContextCompat.getColor(ctx, R.color.color_616161))
            }
            return false
        }
        return true
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onPause() {
        super.onPause()
        // Any pause, such as leaving the app, closes the sheet, so it is not shown again on
        // resume.
        dismiss()
    }

    /**
     * 因为是动态高度，所以需要在onResume中检查展示程度
     * -> 展示被剪切的view
     */
    override fun onResume() {
        super.onResume()


        // 检查文本是否超过5行
        tvMoreDesc?.post {

            val size = tvMoreInfoDesc?.lineCount
            Log.e("xxMorex>>", "${size ?: 0}")
            // Posted so it runs after layout, when lineCount is known. More than 5 lines reveals
            // btnMore. Either way the text is clamped to 5 lines and llMore starts hidden,
            // matching showMore = true.
            if ((tvMoreDesc?.lineCount ?: 0) > 5) {
                btnMore?.visibility = View.VISIBLE
                tvMoreDesc?.maxLines = 5
                llMore?.visibility = View.GONE
            } else {
                btnMore?.visibility = View.GONE
                tvMoreDesc?.maxLines = 5
                llMore?.visibility = View.GONE
            }
        }

        // Same check for the extra info: more than 5 lines shows ivHideMore and btnMoreInfo.
        // llMoreInfo starts hidden, matching otherInfoShow = true.
        tvMoreInfoDesc?.post {
            // 检查文本是否超过5行
            if ((tvMoreInfoDesc?.lineCount ?: 0) > 5) {
                ivHideMore?.visibility = View.VISIBLE
                btnMoreInfo?.visibility = View.VISIBLE
                tvMoreInfoDesc?.maxLines = 5
                llMoreInfo?.visibility = View.GONE
            } else {
                ivHideMore?.visibility = View.GONE
                btnMoreInfo?.visibility = View.GONE
                tvMoreInfoDesc?.maxLines = 5
                llMoreInfo?.visibility = View.GONE
            }
        }
    }


}
