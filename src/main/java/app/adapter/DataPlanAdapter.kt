/*
 * Lists DataModel plans, each with a "volume - days" name and an already formatted price, and
 * keeps a single selection among them. Tapping a row sends its position to the optional listener.
 * It then sets isSelect on the tapped model only and redraws. Binding maps isSelect onto the root
 * view's selected state. The flag lives in the models, so the selection survives rebinding and is
 * visible to whoever holds the same list.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.DataModel

class DataPlanAdapter(private val context: Context, private val dataList: ArrayList<DataModel>) :
    RecyclerView.Adapter<DataPlanAdapter.DataPlanViewHolder>() {
    /**
     * Receives the plan's index, not the model; the caller looks the plan up in its own list.
     */
    private var onItemClickListener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        onItemClickListener = listener
    }

    class DataPlanViewHolder(itemView: View) : AreaAdapter.BaseViewHolder(itemView)

    override fun onBindViewHolder(holder: DataPlanViewHolder, position: Int) {
        val tvPlanName = holder.getView<TextView>(R.id.tv_plan_name)
        val tvPrice = holder.getView<TextView>(R.id.tv_price)
        val rlRoot = holder.getView<RelativeLayout>(R.id.rl_root)
        val dataPlan = dataList[position]
        /**
         * The handler captures the position this row was bound at.
         */
        rlRoot.setOnClickListener { view -> handleItemClick(position, view) }
        /**
         * A null volume or day count is shown as 0 rather than failing.
         */
        val formatDataVolume = UiUtils.formatDataVolume(context, dataPlan.dataVolume ?: 0L)
        val dayCount = dataPlan.dayCount ?: 0
        val day = context.resources.getQuantityString(R.plurals.text_time_day, dayCount, dayCount)
        tvPlanName.text = "$formatDataVolume - $day"
        tvPrice.text = dataPlan.priceFormatter
        /**
         * Set on every bind, so a recycled row never keeps another plan's highlight.
         */
        rlRoot.isSelected = dataPlan.isSelect
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataPlanViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_data_plan, parent, false)
        return DataPlanViewHolder(itemView)
    }

    private fun handleItemClick(position: Int, view: View) {
        // The listener runs before the flags change, so during the call dataList still carries the
        // previous selection.
        onItemClickListener?.invoke(position)
        dataList.forEachIndexed { index, dataModel ->
            dataModel.isSelect = position == index
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
