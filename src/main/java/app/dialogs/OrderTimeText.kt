package app.dialogs

import android.content.Context
import app.auth.TimeUtil
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.OrderModel

/** The time line of the order detail for a plan that is used up, timed out or not yet in use. */
object OrderTimeText {
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    fun usageText(context: Context, order: OrderModel): String =
        context.getString(R.string.used_up) + " " + TimeUtil.formatDateTime(order.endTime ?: 0L)

    fun timeText(context: Context, order: OrderModel): String =
        context.getString(R.string.order_expiredTime_Title) + " " + TimeUtil.formatDateTime(order.endTime ?: 0L)

    fun validText(context: Context, order: OrderModel): String =
        context.getString(R.string.active_before) + " " +
            TimeUtil.formatDateTime(order.createTime + order.validDay * DAY_MS)
}
