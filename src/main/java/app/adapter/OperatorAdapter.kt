/*
 * Shows one row per operator holding only its operatorName, and is the nested adapter
 * CountryAdapter creates for each country. Rows inflate item_operator against the parent without
 * attaching it, so the row keeps the layout parameters from its XML; when getView gives null for
 * tvOperator, no name is set.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.Operator

class OperatorAdapter(private val context: Context, private val operators: List<Operator>) :
    androidx.recyclerview.widget.RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder>() {

    class OperatorViewHolder(itemView: View) : AreaAdapter.BaseViewHolder(itemView) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OperatorViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_operator, parent, false)
        return OperatorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return operators.size
    }

    @SuppressLint("StringFormatInvalid")
    override fun onBindViewHolder(holder: OperatorViewHolder, position: Int) {
        val tvOperator = holder.getView<View>(R.id.tvOperator) as TextView?
        val operator = operators[position]
        tvOperator?.text = operator.operatorName
    }
}
