/*
 * Lays out continent/area models in one list as header rows and grid rows. getItemViewType picks
 * type 0 for a model with a continent name and type 1 for one without. onCreateViewHolder inflates
 * the header or the area layout by that type. onBindViewHolder then branches on the holder's
 * class. A grid row fills a nested two-column RecyclerView with that model's areaModels.
 * BaseViewHolder supplies a typed view lookup that the credit, data plan and refund adapters'
 * holders reuse.
 */
package app.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.ContinentAreaNameModel
import androidx.collection.SparseArrayCompat

class AreaAdapter(private val context: Context, private val dataList: List<ContinentAreaNameModel>) :
    RecyclerView.Adapter<AreaAdapter.BaseViewHolder>() {

    companion object {}

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The holder class stands in for the view type, because type 0 is the only type that
        // creates a ContinentViewHolder.
        if (holder is ContinentViewHolder) {
            val tvContinentName = holder.getView<TextView>(R.id.tvContinentName)
            tvContinentName.text = dataList[position].continentName
        } else {
            val recyclerView = holder.getView<RecyclerView>(R.id.recyclerView)
            // A fresh layout manager and adapter are set on every bind, so a recycled grid row
            // shows the current model's areas and not the ones it held before.
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            // With null areaModels, the inner list gets an empty adapter.
            recyclerView.adapter = AreaGridAdapter(context, dataList[position].areaModels ?: emptyList())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Any type other than 0 falls through to the area layout below.
        if (viewType == 0) {
            val inflate = LayoutInflater.from(context).inflate(R.layout.item_continent, null, false)
            return ContinentViewHolder(inflate)
        }
        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_item_area, null, false)
        return AreaViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    // Rows without a continent name hold the area grid
    override fun getItemViewType(position: Int): Int {
        // TextUtils.isEmpty is true for both null and "", so either gives 1 (grid), while a name
        // such as "Europe" gives 0 (header).
        return if (TextUtils.isEmpty(dataList[position].continentName)) 1 else 0
    }

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewCache = SparseArrayCompat<View>()

        /**
         * The cast to T is unchecked, so the caller must name the view's real class, or the
         * failure surfaces where the result is used.
         */
        fun <T : View> getView(id: Int): T {
            val view = viewCache.get(id) ?: itemView.findViewById<View>(id)
            return view as T
        }
    }

    class ContinentViewHolder(view: View) : BaseViewHolder(view)
    class AreaViewHolder(view: View) : BaseViewHolder(view)
}
