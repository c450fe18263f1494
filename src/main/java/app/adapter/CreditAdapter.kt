/*
 * Shows each Transaction as a row with a description, a formatted creation time and the amount
 * text the model already formats. The description is the transaction's remark. For ordinary types
 * the area name and a "volume - days" text built from ext.values follow it. Transactions without
 * ext, and those typed SHARE or SHARE_ORDER_ACTIVE, show the remark alone. The holder reuses
 * AreaAdapter.BaseViewHolder's lookup.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.TimeUtil
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.Transaction

class CreditAdapter(private val context: Context, private val dataList: ArrayList<Transaction>) :
    RecyclerView.Adapter<CreditAdapter.CreditViewHolder>() {
    class CreditViewHolder(itemView: View) : AreaAdapter.BaseViewHolder(itemView)

    override fun onBindViewHolder(holder: CreditViewHolder, position: Int) {
        //流量和天数描述
        val transaction = dataList[position]
        /**
         * A missing ext or values counts as 0 bytes and 0 days, so formatting never has to handle
         * null.
         */
        val dataVolume = transaction.ext?.values?.dataVolume ?: 0L
        val formatDataVolume = UiUtils.formatDataVolume(context, dataVolume)
        val day = transaction.ext?.values?.day ?: 0
        /**
         * The day count both picks the plural form and fills in the number, so 1 and 30 can read
         * differently.
         */
        val dayStr = context.resources.getQuantityString(R.plurals.text_time_day, day, day)
        /**
         * Built for every row, even when the type check below discards it.
         */
        val des = "$formatDataVolume - $dayStr"
        //描述
        val ext = transaction.ext
        /**
         * The non-empty branch starts with a space so it joins onto the remark, giving "remark
         * area volume - days".
         */
        val desStr = when {
            ext == null -> {
                ""
            }

            ext.type == "SHARE" -> {
                ""
            }

            ext.type == "SHARE_ORDER_ACTIVE" -> {
                ""
            }

            else -> {
                " ${ext.values?.areaName} $des"
            }
        }

        val tvType = holder.getView<TextView>(R.id.tv_type)
        tvType.text = dataList[position].remark + desStr
        val tvTime = holder.getView<TextView>(R.id.tv_time)
        /**
         * A null createTime is formatted as 0L rather than skipped.
         */
        tvTime.text = TimeUtil.formatDateTime(dataList[position].createTime ?: 0L)
        val tvBalance = holder.getView<TextView>(R.id.tv_balance)
        tvBalance.text = dataList[position].amountFormatter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_credit, parent, false)
        return CreditViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
