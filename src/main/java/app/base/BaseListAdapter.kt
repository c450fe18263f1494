package app.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * ListView adapter over a list the caller keeps and changes in place. A row's holder is kept in its
 * view's tag, so a recycled row is only bound again.
 */
abstract class BaseListAdapter<T>(protected val context: Context, private val list: List<T>) : BaseAdapter() {

    abstract fun createViewHolder(parent: ViewGroup, position: Int, viewType: Int): BaseViewHolder

    abstract fun bindViewHolder(holder: BaseViewHolder, model: T?, position: Int)

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): T? = list.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = convertView?.tag as? BaseViewHolder
            ?: createViewHolder(parent, position, getItemViewType(position)).also { it.itemView.tag = it }
        bindViewHolder(holder, getItem(position), position)
        return holder.itemView
    }

    open class BaseViewHolder(val itemView: View)
}
