/*
 * Shows credit plans with name, price and a selected state, and after a tap marks only the tapped
 * plan. Selection lives in each CreditPlanModel's isSelect flag, which the adapter writes on the
 * list it was given, so the caller's models change too; an optional listener receives the tapped
 * position.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.CreditPlanModel

class CreditPlanAdapter  (private val context: Context, private val plans:ArrayList<CreditPlanModel>) :  RecyclerView.Adapter<CreditPlanAdapter.CreditPlanViewHolder>() {

    private var onItemSelectedListener: ((Int) -> Unit)?=null;

    fun setOnItemSelectedListener(listener: ((Int) -> Unit)?) {
        onItemSelectedListener = listener
    }

    override fun onBindViewHolder(holder: CreditPlanViewHolder, position: Int) {
        val plan = plans[position]
        holder.planNameView.text = plan.ruleName
        holder.priceView.text = context.getString(R.string.purchase_price, UiUtils.toDollarString( plan.price?:0))
        holder.planLayout.isSelected = plan.isSelect;
        holder.planLayout.setOnClickListener {
            // The position captured here stays valid because every selection change rebinds all
            // rows.
            selectPlan(position,it)
        }
    }

    /**
     * The listener runs before the flags change, so a listener that reads the plans still sees the
     * old selection. Afterwards only the tapped index keeps isSelect true and the list is redrawn:
     * tapping position 2 of 4 plans leaves only plans[2] selected.
     */
    private fun selectPlan(position: Int, view: View) {
        onItemSelectedListener?.invoke(position)
        plans.forEachIndexed { index, creditPlanModel ->
            creditPlanModel.isSelect = position == index
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditPlanViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_credit_plan, null, false)
        return CreditPlanViewHolder(view)
    }

    override fun getItemCount(): Int {
        return plans.size
    }

    class CreditPlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val planNameView = itemView.findViewById<TextView>(R.id.tv_plan_name)
        val priceView = itemView.findViewById<TextView>(R.id.tv_price)
        val planLayout = itemView.findViewById<LinearLayout>(R.id.ll_plan)

    }
}
