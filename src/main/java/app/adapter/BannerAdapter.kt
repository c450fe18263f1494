/*
 * Feeds a banner pager with string items: every view type inflates item_banner, and each
 * BannerViewHolder, built with the adapter's corner radius, receives the data, position and page
 * size.
 */
package app.adapter

import android.view.View
import com.jetfi.wifiesim.R
import com.zhpan.bannerview.BaseBannerAdapter
import ui.banner.BannerViewHolder

class BannerAdapter(private val cornerRadius: Float) :
    BaseBannerAdapter<String, BannerViewHolder>() {

    override fun createViewHolder(itemView: View, viewType: Int): BannerViewHolder {
        return BannerViewHolder(itemView, cornerRadius)
    }

    override fun onBind(holder: BannerViewHolder?, data: String?, position: Int, pageSize: Int) {
        // A null holder is skipped, so nothing is bound for that page.
        if (holder != null) {
            holder.bindData(data, position, pageSize)
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_banner
    }
}
