/*
 * Shows a grid of areas from a fixed list, each item with a center-cropped logo loaded by Glide,
 * the area name and a hot badge for top areas. Tapping an item's layout calls openArea, which
 * opens DataDetailsActivity for that area when CommonUtil.isNetworkConnected returns true and
 * otherwise shows a long toast. Child views are fetched by id through getView of
 * AreaAdapter.BaseViewHolder.
 */
package app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.util2.CommonUtil
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaModel
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.view.CornerImageView
import com.bumptech.glide.Glide

class AreaGridAdapter (private val context: Context, private val areas: List<AreaModel>) :

    RecyclerView.Adapter<AreaAdapter.BaseViewHolder>() {

    class AreaViewHolder(itemView: View):AreaAdapter.BaseViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AreaAdapter.BaseViewHolder {
        /**
         * Inflating with a null root drops the root layout parameters written in item_area, so the
         * item gets the layout manager's default parameters instead.
         */
        val view = LayoutInflater.from(context).inflate(R.layout.item_area, null, false)
        return AreaViewHolder(view)
    }

    override fun getItemCount(): Int {
        return areas.size
    }

    override fun onBindViewHolder(holder: AreaAdapter.BaseViewHolder, position: Int) {
        val bgView = holder.getView<View>(R.id.iv_bg) as CornerImageView
        val rl = holder.getView<View>(R.id.rl_area) as RelativeLayout?
        rl?.visibility = View.VISIBLE
        val ivArea = holder.getView<View>(R.id.iv_area) as ImageView?
        val areaName = holder.getView<View>(R.id.tv_areaName) as TextView?
        val ivHot = holder.getView<View>(R.id.iv_hot) as ImageView?
        val area = areas[position]

        // The request is built even when ivArea is missing, but into() is only called on a present
        // view, so no load starts without a target.
        Glide.with(context).load(area.areaLogo?.iphoneLogoUrl).apply(

            com.bumptech.glide.request.RequestOptions().transform(com.bumptech.glide.load.resource.bitmap.CenterCrop())).also {
            ivArea?.let { it1 -> it.into(it1) }
        }
        // Without the area image view the rest of the item is left untouched
        if (ivArea == null) return
        areaName?.text = area.name
        // The listener captures the area of this bind; a later bind of the same holder replaces
        // it.
        rl?.setOnClickListener {
            openArea(area, it)
        }

        // Both branches set the badge, so a recycled item that showed it loses it for a non-top
        // area.
        if (area.isTop) {
            ivHot?.visibility = View.VISIBLE
        }else{
            ivHot?.visibility = View.GONE
        }
        // The background image is hidden for every bound item.
        bgView.visibility = View.GONE
    }

    private fun openArea(area: AreaModel, view: View) {
        // The area id and name go as the "areaId" and "areaName" extras; without a connection
        // nothing is started and only the toast appears.
        if (CommonUtil.isNetworkConnected(context)) {
            val intent = Intent(context, DataDetailsActivity::class.java)
            intent.putExtra("areaId", area.id)
            intent.putExtra("areaName", area.name)
            context.startActivity(intent)
        } else {
            Toast.makeText(context, R.string.net_connect_exception, Toast.LENGTH_LONG).show()
        }
    }
}
