/*
 * Shows a list of nullable strings as tappable title rows and reports the tapped position to an
 * optional callback. It takes no Context and inflates from the parent's. Views are found through
 * AreaAdapter.BaseViewHolder.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jetfi.wifiesim.R

class ReplyRefundAdapter(private val dataList: ArrayList<String?>) :
    RecyclerView.Adapter<ReplyRefundAdapter.ReplyRefundViewHolder>() {

    private var onItemClickListener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: ReplyRefundViewHolder, position: Int) {
        val item = holder.getView<TextView>(R.id.tv_title)
        // A null entry passes null to setText, which a TextView shows as empty text.
        item.text = dataList[position]

        val root = holder.getView<RelativeLayout>(R.id.rl)
        root.setOnClickListener { view -> handleItemClick(position, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyRefundViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_repply_refund, parent, false)
        return ReplyRefundViewHolder(itemView)
    }

    private fun handleItemClick(position: Int, view: View) {
        // Only the position is sent, so the caller resolves the entry from its own list.
        onItemClickListener?.invoke(position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    class ReplyRefundViewHolder(view: View) : AreaAdapter.BaseViewHolder(view)
}
