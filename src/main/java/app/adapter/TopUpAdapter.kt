package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.TimeUtil
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.TopUpModel

/**
 * The top-ups of one order: volume and days of each, and when it was bought. Top-ups bought before
 * the plan started (startTime) are dated at the plan's start, when they took effect.
 */
class TopUpAdapter(private val context: Context, private val startTime: Long, private val topUps: List<TopUpModel>) :
    RecyclerView.Adapter<TopUpAdapter.TopUpViewHolder>() {

    class TopUpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val timeView: TextView = itemView.findViewById(R.id.tv_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopUpViewHolder =
        TopUpViewHolder(LayoutInflater.from(context).inflate(R.layout.item_top_up, parent, false))

    override fun getItemCount(): Int = topUps.size

    override fun onBindViewHolder(holder: TopUpViewHolder, position: Int) {
        val topUp = topUps[position]
        val days = topUp.dayCount ?: 0
        holder.titleView.text = context.getString(R.string.text_mb, topUp.dataVolume ?: 0) + " - " +
            context.resources.getQuantityString(R.plurals.text_time_day, days, days)
        holder.timeView.text = TimeUtil.formatDateTime(maxOf(topUp.createTime ?: 0L, startTime))
    }
}
