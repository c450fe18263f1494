/*
 * Shows each string of the list as one row and reports the tapped row's string to one optional
 * callback. Binding sets the row's text and a click handler on its container. The click reads the
 * string at the position captured at bind time. While no listener is set, or after it is set to
 * null, taps do nothing.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jetfi.wifiesim.R

class AddressAdapter(private val context: Context, private val dataList: ArrayList<String>) :
    RecyclerView.Adapter<AddressAdapter.AddressViewHolder>() {
    /**
     * Null until setOnAddressClickListener is called, and the invoke below is skipped while it
     * stays null.
     */
    private var onAddressClickListener: ((String) -> Unit)? = null

    fun setOnAddressClickListener(listener: ((String) -> Unit)?) {
        onAddressClickListener = listener
    }

    /**
     * Both views are looked up once, when the row is inflated, so each bind only assigns text and
     * a handler.
     */
    class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView = itemView.findViewById<TextView>(R.id.tv_address)
        val container = itemView.findViewById<RelativeLayout>(R.id.rl_address)
    }

    private fun handleAddressClick(position: Int, view: View) {
        // Passes the string itself rather than the index; tapping row 2 of ["A", "B", "C"]
        // delivers "C".
        onAddressClickListener?.invoke(dataList[position])
    }

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        holder.textView.text = dataList[position]
        holder.container.setOnClickListener { view -> handleAddressClick(position, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_address, parent, false)
        return AddressViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The adapter keeps a reference to the caller's list, not a copy, so the count follows
        // changes the caller makes to it.
        return dataList.size
    }
}
