/*
 * Renders each order as a status card in a RecyclerView list, picking which section of the card to
 * show from the order's status string. onBindViewHolder looks up the holder's subviews into
 * adapter fields, styles the status badge, fills the title and plan lines, and then hands off to
 * one status-specific bind method. Those bind methods and the usage helpers read the same fields,
 * so they act on whichever holder was bound last, and each must run after onBindViewHolder has set
 * the fields it uses. Button taps are passed back to the host as the bound position through the
 * nullable callback properties.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.auth.SizeFormatter
import app.auth.SystemInfoUtil
import app.auth.TimeUtil
import app.dialogs.FormatUtil
import app.dialogs.SchemeRouter
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.enums.CardStatus
import com.torleren.ferrari.net.service.model.enums.DataPlanType
import com.torleren.ferrari.net.service.model.response.Order
import com.torleren.ferrari.ui.view.DataPlanDetailNewBottomSheet
import java.sql.Timestamp
import java.time.Instant

/**
 * orders is read by adapter position, and mode is only compared with 0 when the detail bottom
 * sheet is opened.
 */
class OrderAdapter(
    val context: Context,
    private val orders: ArrayList<Order>,
    private var mode: Int
) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {

    /**
     * These view fields are overwritten on every bind with views from the holder being bound; they
     * are not per-item state.
     */
    private var cardStatusView: View? = null
    private var processNoDeviceView: View? = null
    private var pendingView: View? = null
    private var inUseView: View? = null
    private var activeView: View? = null
    private var checkLeftDailySixView: View? = null
    private var checkLeftDailyNoView: View? = null

    private var statusText: TextView? = null
    private var areaNameText: TextView? = null
    private var planTypeText: TextView? = null
    private var dataUsedText: TextView? = null
    /**
     * Public, like the two progress bars below; bindInUseState assigns them before the usage
     * helpers write to them.
     */
    var timeLeftText: TextView? = null
    private var activateTimeText: TextView? = null
    private var detailLayout: LinearLayout? = null
    private var reinstallButton: Button? = null

    init {
        // The returned value is discarded.
        SystemInfoUtil.getAndroidId()
    }

    var dataProgressBar: ProgressBar? = null
    var timeProgressBar: ProgressBar? = null
    private var activateButton: Button? = null

    /**
     * Each callback receives the position captured at bind time. The activate button fires
     * onActivateClick and the reinstall button fires onReinstallClick.
     */
    var onCardClick: ((Int) -> Unit)? = null
    var onReinstallClick: ((Int) -> Unit)? = null
    var onActivateClick: ((Int) -> Unit)? = null
    var onTimeClick: ((Int) -> Unit)? = null
    var onExtraClick: ((Int) -> Unit)? = null
    var onDataClick: ((Int) -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        // Returning the position makes each row its own view type, so a holder is only recycled
        // for the same position, and sections made VISIBLE for one order are not carried onto
        // another order's card.
        return position
    }

    /**
     * getView, used throughout binding, comes from the AreaAdapter base holder.
     */
    class OrderViewHolder(itemView: View) : AreaAdapter.BaseViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        /**
         * The same layout is inflated for every view type; the status sections inside it start in
         * whatever visibility the layout declares.
         */
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_new_card_status, parent, false)
        return OrderViewHolder(view)
    }

    @SuppressLint("StringFormatInvalid")
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        // Throws IndexOutOfBoundsException if the list shrank without the adapter being notified.
        val order = orders[position]

        //卡片状态 正在处理、待激活、已激活，使用中。。。。只赋值
        cardStatusView = holder.getView(R.id.icCardStatus)
        statusText = cardStatusView?.findViewById(R.id.tv_user_status)
        // Must follow the two lookups above, because it styles cardStatusView and statusText.
        bindStatusStyle(order)
        areaNameText = holder.getView(R.id.tv_areaName) as TextView?
        areaNameText?.text = "${order.areaName} ${order.dataPlanName}"
        planTypeText = holder.getView(R.id.tv_plan_type) as TextView?
        planTypeText?.text = (context.getString(
            R.string.card_content,
            DataPlanType.planTypeStr(context, order.dataPlanType ?: ""),
            if (order.dataPlanType == "DAYPASS") order.purchaseQuantity.toString() + context.getString(R.string.order_durationDay) else order.duration.toString() + context.getString(
                R.string.order_durationDay
            )
        ))


        //正在处理 无数据信息
        processNoDeviceView = holder.itemView.findViewById(R.id.icProcessNoDevice)
        //待激活
        pendingView = holder.itemView.findViewById(R.id.icPending)
        //已激活
        activeView = holder.itemView.findViewById(R.id.icActive)
        //使用中，4序数据
        inUseView = holder.itemView.findViewById(R.id.icInuseDisableExpire)
        checkLeftDailyNoView = holder.itemView.findViewById(R.id.icCheckLeftDailNo)
        checkLeftDailySixView = holder.itemView.findViewById(R.id.icCheckLeftDailNoSix)

        //第一个已激活view //最后使用时间
        activeView?.findViewById<TextView>(R.id.tvLastActive)?.text =
            ((if (SystemInfoUtil.isJapanese()) "" else context.getString(R.string.order_Tips_UeseSIM_1)) +
                    order.correctLastActivationTime() + context.getString(R.string.order_Tips_UeseSIM_2))

        detailLayout = holder.getView(R.id.ll_detail) as LinearLayout?
        detailLayout?.setOnClickListener {
            // The lambda reads orders[position] when it is tapped, not the order captured at bind
            // time.
            val dataPlanDetailBottomSheet = DataPlanDetailNewBottomSheet.getDataPlanDetailBottomSheet(orders[position], mode == 0)
            dataPlanDetailBottomSheet.show((context as FragmentActivity).supportFragmentManager, "dataPlanDetail")
        }

        // Only one section is made visible per status. A status matching none of these branches
        // leaves every section at its layout default.
        if (order.orderStatus == CardStatus.CANCELED.name || order.orderStatus == CardStatus.OVERDUE.name || order.orderStatus == CardStatus.PROCESSING.name) {
            bindTimeLabel(order)
        } else if (order.orderStatus == CardStatus.PENDING.name) {
            bindPendingState(order, position)
        } else if (order.orderStatus == CardStatus.ACTIVATED.name) {
            bindActivatedState(order)
        } else if (order.orderStatus == CardStatus.DELETED.name ||
            order.orderStatus == CardStatus.DISABLED.name ||
            order.orderStatus == CardStatus.EXPIRED.name ||
            order.orderStatus == CardStatus.IN_USE.name
        ) {
            bindInUseState(order, position)
        }
    }

    /**
     * With add true, a valid card shows its expire time. With add false it shows its order time.
     * For an invalid card, OVERDUE shows the expire time and every other status shows the cancel
     * time. onBindViewHolder uses the default, so add is true there.
     */
    @SuppressLint("StringFormatInvalid")
    fun bindTimeLabel(order: Order, add: Boolean = true) {
        processNoDeviceView?.visibility = VISIBLE
        activateTimeText = processNoDeviceView?.findViewById(R.id.tv_time_activate)

        activateTimeText?.let { textView ->
            if (add) {
                textView.text = FormatUtil.buildTwoColorText(
                    context,
                    if (CardStatus.isValidCard(order.orderStatus ?: ""))
                        context.getString(R.string.order_time)
                    else context.getString(R.string.order_invalidTime_Title),
                    if (CardStatus.isValidCard(order.orderStatus ?: ""))
                        order.correctExpireTime()
                    else
                        if (order.orderStatus == CardStatus.OVERDUE.name)
                            order.correctExpireTime()
                        else order.correctCancelTime()
                )
            } else {
                textView.text = FormatUtil.buildTwoColorText(
                    context,
                    if (CardStatus.isValidCard(order.orderStatus ?: ""))
                        context.getString(R.string.order_time)
                    else context.getString(R.string.order_invalidTime_Title),
                    if (CardStatus.isValidCard(order.orderStatus ?: ""))
                        order.correctOrderTime()
                    else if (order.orderStatus == CardStatus.OVERDUE.name)
                        order.correctExpireTime()
                    else order.correctCancelTime()
                )
            }
        }
    }

    /**
     * Shows the activate-before deadline as the last activation time. The button reports the bound
     * position through onActivateClick.
     */
    @SuppressLint("StringFormatInvalid")
    fun bindPendingState(order: Order, position: Int) {
        pendingView?.visibility = VISIBLE

        activateTimeText = pendingView?.findViewById(R.id.tv_time_activate)

        activateButton = pendingView?.findViewById(R.id.btnActivate)

        activateTimeText?.text = FormatUtil.buildTwoColorText(
            context,
            context.getString(R.string.active_before),
            order.correctLastActivationTime()
        )
        activateButton?.setOnClickListener {
            onActivateClick?.invoke(position)
        }
    }

    /**
     * The order argument is not read. The expired-time line uses two fixed strings.
     */
    @SuppressLint("StringFormatInvalid")
    fun bindActivatedState(order: Order) {
        activeView?.visibility = VISIBLE
        activateTimeText = activeView?.findViewById(R.id.tv_time_activate)

        // Throws NullPointerException when activeView or its tvSwitch child is missing.
        val switch = activeView?.findViewById<TextView>(R.id.tvSwitch) ?: throw NullPointerException("null cannot be cast to non-null type android.widget.TextView")

        activateTimeText?.text = FormatUtil.buildTwoColorText(
            context,
            context.getString(R.string.order_expiredTime_Title),
            context.getString(R.string.order_expiredTimeLabel)
        )
        switch.setOnClickListener {
            // Opens this in-app scheme URI through SchemeRouter.
            SchemeRouter.routeUri(context, "wifiesim://home/teach_android")
        }
    }

    /**
     * Handles DELETED, DISABLED, EXPIRED and IN_USE. Product-specific views are toggled first.
     * Then DELETED or DISABLED orders without an expiry stop early, and every other order gets
     * live data and time usage bound.
     */
    @SuppressLint("StringFormatInvalid")
    fun bindInUseState(order: Order, position: Int) {
        inUseView?.visibility = VISIBLE
        reinstallButton = inUseView?.findViewById(R.id.btnReinstall)


        // The reinstall button appears only for DELETED orders.
        reinstallButton?.visibility = if ((order.orderStatus
                ?: "") == CardStatus.DELETED.name
        ) {
            VISIBLE
        } else {
            GONE
        }

        reinstallButton?.setOnClickListener {
            onReinstallClick?.invoke(position)
        }

        // Only product id 560 shows checkLeftDailyNoView.
        if (order.productId == 560) {
            checkLeftDailyNoView?.visibility = VISIBLE
        } else {
            checkLeftDailyNoView?.visibility = GONE
        }

        // Product ids 52 and 1 show checkLeftDailySixView instead.
        if (order.productId == 52 || order.productId == 1) {
            checkLeftDailySixView?.visibility = VISIBLE
        } else {
            checkLeftDailySixView?.visibility = GONE
        }

        // For 560 only the data line and bar are hidden. For 1 and 52 the whole usage block is
        // hidden, although the usage fields below are still bound.
        if (order.productId == 560) {
            inUseView?.apply {
                findViewById<TextView>(R.id.tv_data_left)?.visibility = GONE
                findViewById<ProgressBar>(R.id.pb_data_left)?.visibility = GONE
            }
        } else if (order.productId == 1 || order.productId == 52) {
            inUseView?.findViewById<View>(R.id.layout_using_content)?.visibility = GONE
        }

        // && binds tighter than ||, so this reads (DELETED and no expiry) or (DISABLED and no
        // expiry).
        if (order.orderStatus == CardStatus.DELETED.name && order.expiredTime == null ||
            order.orderStatus == CardStatus.DISABLED.name && order.expiredTime == null
        ){
            // There is no expiry to count down from, so the usage block is hidden.
            inUseView?.findViewById<View>(R.id.layout_using_content)?.visibility = GONE
            if (order.orderStatus == CardStatus.DELETED.name){
                //获取最后一次控件并更新为最后使用时间，
                val tvLastUseTime = inUseView?.findViewById<TextView>(R.id.tv_time_activate)
                activateTimeText = tvLastUseTime
                activateTimeText?.apply {
                    // Inside this branch the status is always DELETED, so this sets VISIBLE.
                    visibility = if (order.orderStatus == CardStatus.DELETED.name) VISIBLE else GONE
                }
                activateTimeText?.text =
                    FormatUtil.buildTwoColorText(context, context.getString(R.string.order_lastActivationTime_Title), order.correctLastActivationTime())
            }else{
                //否则只绑定第一个卡片显示状态, correctLastActivationTime无关联的
                bindActivatedState(order)
            }
            // Skips the usage binding, so the shared progress and text fields keep the views from
            // the last holder that reached it.
            return
        }
        // Assigns the shared fields that bindDayPassUsage and bindUsageRemaining write to, so this
        // must run before either of them.
        inUseView?.apply {
            dataProgressBar = findViewById(R.id.pb_data_left)
            timeProgressBar = findViewById(R.id.pb_time_left)
            setDetailLayout(findViewById(R.id.ll_in_activate))

            setDataUsedText(findViewById(R.id.tv_data_left))
            timeLeftText = findViewById(R.id.tv_time_left)
        }

        // Day passes show data used and measure time against purchaseQuantity days. Other plans
        // show data remaining and measure time against duration days.
        if (DataPlanType.isDayPass(order.dataPlanType ?: "")) bindDayPassUsage(order)
        else bindUsageRemaining(order)
    }

    /**
     * A null expiry gives toMillis 0, so the remaining time is negative and the result is 0. A
     * null duration gives totalMillis 1, so any time left is clamped to 100. For example, 10 days
     * with 5 left gives 432,000,000 / 864,000,000, which is 50.
     */
    private fun calcTimeProgress(expiredTimeStr: String?, durationDays: Int?): Int = calcProgressPercent(
        from = System.currentTimeMillis(),
        toMillis = expiredTimeStr?.let { FormatUtil.parseIsoTimeToSeconds(it) * 1000 } ?: 0,
        totalMillis = durationDays?.let { it.toLong() * 24 * 60 * 60 * 1000 } ?: 1L
    )

    /**
     * expiredTime must be an ISO-8601 instant here, because Instant.parse throws
     * DateTimeParseException on other text. Without one, no time is left.
     */
    private fun formatTimeLeft(expiredTimeStr: String?): String = TimeUtil.formatDuration(
        context,
        Timestamp.from(expiredTimeStr?.let { Instant.parse(it) } ?: Instant.now()).time,
        System.currentTimeMillis()
    )

    /**
     * Truncates toward zero, so 250 of 1000 gives 25. A zero total divides to Infinity or NaN, and
     * toInt turns those into Int.MAX_VALUE or 0.
     */
    private fun calcUsagePercent(used: Long, total: Long): Int = ((used.toDouble() / total) * 100).toInt()

    /**
     * Without totalVolume, the data text and bar are left untouched.
     */
    private fun bindUsageRemaining(order: Order) {
        order.totalVolume?.let { total ->
            val remaining = total.toLong() - (order.orderUsage ?: 0L)
            val dataText = SizeFormatter.formatSize(context, remaining)
            dataUsedText?.text = FormatUtil.buildTwoColorText(
                context, context.getString(R.string.order_Remaining_orderUsage_Title), dataText
            )
            dataProgressBar?.max = 100
            // The bar is fed the remaining share, so 750 of 1000 shows 75.
            dataProgressBar?.setProgress(calcUsagePercent(remaining, total.toLong()), true)
        }

        val timeLeft = formatTimeLeft(order.expiredTime)
        timeLeftText?.text = FormatUtil.buildTwoColorText(
            context, context.getString(R.string.time_left), timeLeft
        )
        // The bar's max is not set here, so it keeps the layout's value.
        timeProgressBar?.setProgress(calcTimeProgress(order.expiredTime, order.duration), true)
    }

    /**
     * Shows the amount used. If there is no total volume or no bar, this switches to the unlimited
     * label with a full bar.
     */
    private fun bindDayPassUsage(order: Order) {
        val usedText = SizeFormatter.formatSize(context, order.orderUsage ?: 0)
        dataUsedText?.text = FormatUtil.buildTwoColorText(
            context, context.getString(R.string.data_used), usedText
        )

        var unlimitedSet = false
        // unlimitedSet becomes true only when both totalVolume and dataProgressBar are non-null.
        order.totalVolume?.let { total ->
            val percent = calcUsagePercent(order.orderUsage ?: 0L, total.toLong())
            dataProgressBar?.let {
                it.setProgress(percent, true)
                unlimitedSet = true
            }
        }
        if (!unlimitedSet) {
            // Replaces the used-data text set above.
            dataUsedText?.text = context.getString(R.string.orderUsage_Unlimited_Title) + context.getString(R.string.order_Volume_Daypass_Label_2)
            dataProgressBar?.setProgress(100, true)
        }

        val timeLeft = formatTimeLeft(order.expiredTime)
        timeLeftText?.text = FormatUtil.buildTwoColorText(
            context, context.getString(R.string.time_left), timeLeft
        )
        // purchaseQuantity serves as the number of days here.
        timeProgressBar?.setProgress(calcTimeProgress(order.expiredTime, order.purchaseQuantity), true)
    }

    /**
     * Returns the remaining share of totalMillis as 0 to 100, and returns 0 when the period is
     * non-positive or already past.
     */
    private fun calcProgressPercent(from: Long, toMillis: Long, totalMillis: Long): Int {
        val remain = toMillis - from
        if (totalMillis <= 0 || remain <= 0) return 0
        return ((remain.toDouble() / totalMillis) * 100).toInt().coerceIn(0, 100)
    }

    /**
     * The badge text comes from orderState, while the colours are chosen from orderStatus.
     * Statuses that match no branch keep the layout's background and colour.
     */
    private fun bindStatusStyle(order: Order) {
        statusText?.text = order.orderState
        if (order.orderStatus == CardStatus.PROCESSING.name) {
            cardStatusView?.setBackgroundResource(R.drawable.f9ce42_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.color_212121))
        } else if (order.orderStatus == CardStatus.PENDING.name) {
            cardStatusView?.setBackgroundResource(R.drawable.ff8f00_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else if (order.orderStatus == CardStatus.ACTIVATED.name) {
            cardStatusView?.setBackgroundResource(R.drawable.ecf6fe_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.color_42a5f5))
        } else if (order.orderStatus == CardStatus.IN_USE.name) {
            cardStatusView?.setBackgroundResource(R.drawable.e8f5e9_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.color_4caf50))
        } else if (order.orderStatus == CardStatus.DELETED.name){
            cardStatusView?.setBackgroundResource(R.drawable.ffebee_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.color_f44336))
        } else if (order.orderStatus == CardStatus.EXPIRED.name || order.orderStatus == CardStatus.CANCELED.name || order.orderStatus == CardStatus.OVERDUE.name) {
            cardStatusView?.setBackgroundResource(R.drawable.fafafa_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.color_616161))
        } else if (order.orderStatus == CardStatus.DISABLED.name){
            cardStatusView?.setBackgroundResource(R.drawable.fcf9ed_r6_bg)
            statusText?.setTextColor(ContextCompat.getColor(context, R.color.color_cdaa37))
        }
    }

    /**
     * One card per order.
     */
    override fun getItemCount(): Int {
        return orders.size
    }

    // The passed layout is not stored.
    fun setDetailLayout(detailLayout: LinearLayout?) {
    }

    /**
     * Returns the field last set by setDataUsedText, which may belong to another holder.
     */
    fun getDataUsedText(): TextView? {
        return dataUsedText
    }

    /**
     * bindInUseState sets this before the usage helpers write to it.
     */
    fun setDataUsedText(dataUsedText: TextView?) {
        this.dataUsedText = dataUsedText
    }
}
