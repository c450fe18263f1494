/*
 * Shows a list of AreaModel rows through BaseListAdapter. Each row is built from
 * item_search_location and shows the area name plus, depending on displayMode, either a round area
 * logo or a search icon.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseListAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaModel

class AreaSearchAdapter(
    context: Context,
    list: List<AreaModel>,
    private val displayMode: Int
) : BaseListAdapter<AreaModel>(context, list) {

    /**
     * Each call builds a new row view and wraps it in a holder. The holder looks up its three
     * child views once, so binding does not search the layout again.
     */
    override fun createViewHolder(parent: ViewGroup, position: Int, viewType: Int): BaseListAdapter.BaseViewHolder {
        val view = View.inflate(context, R.layout.item_search_location, null)
        return AreaSearchViewHolder(view)
    }

    override fun bindViewHolder(holder: BaseListAdapter.BaseViewHolder, model: AreaModel?, position: Int) {
        val areaSearchHolder = holder as AreaSearchViewHolder

        // displayMode is fixed for the adapter, so every row takes the same branch. A value of 1
        // loads the logo URL cropped to a circle, and 0 hides the icon and shows the search
        // drawable. Any other value leaves both image views as the layout inflated them.
        if (displayMode == 1) {
            Glide.with(context)
                .load(model?.areaLogo?.iphoneLogoUrl)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(areaSearchHolder.iconView)
        } else if (displayMode == 0) {
            areaSearchHolder.iconView.visibility = View.GONE
            areaSearchHolder.searchView.setImageResource(R.drawable.icon_search)
        }

        // A null model gives a null name, which leaves the text view empty.
        areaSearchHolder.nameView.text = model?.name
    }

    private class AreaSearchViewHolder(view: View) : BaseListAdapter.BaseViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tvAreaName)
        val iconView: ImageView = view.findViewById(R.id.areaIcon)
        val searchView: ImageView = view.findViewById(R.id.ivSearch)
    }

}
