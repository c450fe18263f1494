/*
 * Shows regions as cards, each with a rounded background image, the region name and a formatted
 * floor price. The adapter accepts a list of any type but binds only AreaModel entries, and all
 * rows share one layout and one holder class. Tapping a card opens DataDetailsActivity with the
 * area id and name when the device is online; otherwise it shows a short network-error toast.
 */
package app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.net.service.model.data.AreaModel
import com.torleren.ferrari.ui.data.DataDetailsActivity
import app.dialogs.UiUtils
import app.util2.CommonUtil

class TransRegionalAdapter(transList:List<Any>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The given list is kept by reference and no setter exists here. A later change by the caller
     * shows only after a notify call on this adapter.
     */
    private var items: List<Any> = transList

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Entries that are not AreaModel are skipped, so their row keeps whatever a recycled
        // holder last showed, or the bare inflated layout.
        if (holder is RegionalViewHolder) {
            val item = items[position]
            if (item is AreaModel) {
                holder.bind(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_trans_regional, parent, false)
        return RegionalViewHolder(view)
    }

    class RegionalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(areaModel: AreaModel) {
            // CenterCrop runs before RoundedCorners, so the 20-pixel corner radius is cut on the
            // already cropped image. The placeholder shows while the URL loads.
            Glide.with(itemView.context)
                .load(areaModel.areaLogo?.backgroundLogoUrl)
                .apply(
                    RequestOptions().transform(
                        CenterCrop(),
                        RoundedCorners(20)
                    )
                )
                .placeholder(R.drawable.default_bg_area)
                .into(itemView.findViewById<ImageView>(id.ivTransBg))
            itemView.findViewById<TextView>(id.tvTransName).text = areaModel.name
            itemView.findViewById<TextView>(id.tvTransPrice).text =
                UiUtils.formatPrice(itemView.context, areaModel.floorPrice)

            // The listener is set again on every bind, so it always captures this row's current
            // model, not one the holder showed earlier.
            itemView.findViewById<RelativeLayout>(id.cvRegional).setOnClickListener {
                val context = itemView.context
                // Connectivity is checked only at tap time. The id and name are passed under the
                // keys "areaId" and "areaName", which the details screen has to read.
                if (CommonUtil.isNetworkConnected(context)) {
                    val intent = Intent(itemView.context, DataDetailsActivity::class.java)
                    intent.putExtra("areaId", areaModel.id)
                    intent.putExtra("areaName", areaModel.name)
                    itemView.context.startActivity(intent)
                } else {
                    Toast.makeText(
                        itemView.context,
                        R.string.net_connect_exception,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
