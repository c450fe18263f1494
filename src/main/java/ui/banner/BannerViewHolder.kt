/*
 * Binds one banner page to a rounded image view. The corner radius, given in dp, is converted to
 * pixels and applied once when the holder is built. Each bind then loads the page's URL into that
 * view with Glide, showing a default placeholder while the image loads.
 */
package ui.banner

import android.view.View
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.view.CornerImageView
import com.zhpan.bannerview.BaseViewHolder
import com.bumptech.glide.Glide
import com.zhpan.bannerview.utils.BannerUtils

class BannerViewHolder(
    itemView: View,
    cornerRadius: Float
) : BaseViewHolder<String>(itemView) {

    init {
        // 🔥 关键：在构造时设置圆角，只做一次
        val imageView = findView(R.id.banner_image) as CornerImageView
        imageView.setRoundCorner(BannerUtils.dp2px(cornerRadius))
    }

    override fun bindData(url: String?, position: Int, pageSize: Int) {
        val imageViewForGlide = findView(R.id.banner_image) as CornerImageView
        Glide.with(imageViewForGlide)
            .load(url)
            .placeholder(R.drawable.icon_banner_default) // 默认占位图
            .into(imageViewForGlide)
    }
}
