/*
 * Lists countries, each row showing the location name, a divider and a nested vertical list of
 * that country's operators shown through OperatorAdapter. The nested list gets a new
 * LinearLayoutManager and, when operators exist, a new adapter on every bind, so a recycled row
 * starts from a fresh layout state instead of the previous country's.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.LocationNetwork

class CountryAdapter(val context: Context, private val countries: List<LocationNetwork>) :
    androidx.recyclerview.widget.RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    class CountryViewHolder(itemView: View) : AreaAdapter.BaseViewHolder(itemView) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_include_country, parent, false)
        return CountryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return countries.size
    }

    @SuppressLint("StringFormatInvalid")
    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val tvCountryName = holder.getView<View>(R.id.tvCountryName) as TextView?
        val vw = holder.getView<View>(R.id.vw)
        val rv = holder.getView<View>(R.id.rv) as androidx.recyclerview.widget.RecyclerView?
        val country = countries[position]
        // The divider is hidden only below the last row: with 3 countries, positions 0 and 1 show
        // it and position 2 hides it.
        vw?.visibility = if (position == countries.size - 1) View.GONE else View.VISIBLE
        tvCountryName?.text = country.locationName
        rv?.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        val operatorList = country.operatorList
        // When operatorList is null, the nested list gets no adapter, so a recycled view shows no
        // operators of an earlier country.
        if (operatorList != null && rv != null) {
            rv.adapter = OperatorAdapter(context, operatorList)
        } else {
            rv?.adapter = null
        }
    }
}
