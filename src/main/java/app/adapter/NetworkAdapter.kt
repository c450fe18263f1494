/*
 * Lists areas with a Glide-loaded logo, the area name and a text of operators with their network
 * types, one per line. After that text is built, every "3G", "4G" and "5G" in it becomes an image
 * span holding the matching drawable, so the labels show as icons aligned by
 * VerticalAlignImageSpan.
 */
package app.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaNetwork
import com.torleren.ferrari.ui.view.VerticalAlignImageSpan
import com.bumptech.glide.Glide

class NetworkAdapter(val context: Context, private val networks: List<AreaNetwork>) : RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder>() {

    class NetworkViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.iv_logo)
        val areaNameView: TextView = itemView.findViewById(R.id.tv_areaName)
        val networkView: TextView = itemView.findViewById(R.id.tv_network)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_network, parent, false)
        return NetworkViewHolder(view)
    }

    override fun getItemCount(): Int {
        return networks.size
    }

    override fun onBindViewHolder(holder: NetworkViewHolder, position: Int) {
        val network = networks[position]
        // AUTOMATIC lets Glide choose what to keep in its disk cache for each logo.
        Glide.with(context).load(network.areaLogo).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC).also {

            it.into(holder.logoView)
        }
        holder.areaNameView.text = network.areaName
        // Without an operator list, the network text is set empty.
        val operatorList = network.operatorList ?: emptyList()
        // Example: operators A with 4G and B with 5G build "A 4G\nB 5G".
        val str = StringBuilder()
        for (i in operatorList.indices) {

            val name = operatorList[i].operatorName
            //name是空 break跳出 不继续循环
            if (name == null || name.isEmpty()) {
                break
            }
            str.append(name)
            str.append(" ${operatorList[i].networkType}")
            //判断不是最后一行
            if (i < operatorList.size - 1) {
                str.append("\n")
            }
        }
        //需要处理的数据
        val spannableString = SpannableString(str)
        val label3G = "3G"
        var index = str.indexOf(label3G)
        //找到第一个 3g 索引就会大于 -1 进入循环重复查找 n 个 3g
        while (index >= 0) {
            // A drawable is fetched for each match, so every span gets its own instance and
            // bounds.
            val drawable = context.resources.getDrawable(R.drawable.g3)
            // Each icon gets fixed bounds of 70 by 50 pixels, and its span covers the two label
            // characters: in "A 4G\nB 5G" the 4G icon covers indices 2 and 3.
            drawable.setBounds(0, 0, 70, 50)
            //查找到关键字的索引位置
            val finalIndex = index
            val imageSpan = VerticalAlignImageSpan(drawable)
            spannableString.setSpan(
                imageSpan,
                finalIndex,
                finalIndex + 2,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Searching again from index + 1 finds each later occurrence; the loop ends when
            // indexOf returns -1.
            index = str.indexOf(label3G, index + 1)
        }

        //变化（重复）
        val label4G = "4G"
        index = str.indexOf(label4G)

        while (index >= 0) {
            val drawable = context.resources.getDrawable(R.drawable.g4)

            drawable.setBounds(0, 0, 70, 50)

            //查找到关键字的索引位置
            val finalIndex = index
            val imageSpan = VerticalAlignImageSpan(drawable)
            spannableString.setSpan(imageSpan, finalIndex, finalIndex + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            index = str.indexOf(label4G, index + 1)
        }

        val label5G = "5G"
        // The 5G pass works like the two before it; in "A 4G\nB 5G" it finds index 7 and spans
        // indices 7 and 8.
        index = str.indexOf(label5G)
        while (index >= 0) {
            val drawable = context.resources.getDrawable(R.drawable.g5)
            drawable.setBounds(0, 0, 70, 50)

            //查找到关键字的索引位置
            val finalIndex2 = index
            val imageSpan = VerticalAlignImageSpan(drawable)
            spannableString.setSpan(
                imageSpan,
                finalIndex2,
                finalIndex2 + 2,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            index = str.indexOf(label5G, index + 1)
        }
        holder.networkView.text = spannableString
    }
}
