/*
 * Lists payment methods as selectable RecyclerView rows, each drawn from a PaymentsModel together
 * with the order amount the adapter holds. setPaymentList and setAmount replace that state and
 * redraw every row. onBindViewHolder then picks each row's title, flag, balance text, subtitle,
 * logo and enabled state, and treats the credit methods specially depending on how the amount
 * compares with the balance. A tap goes through selectItem, which calls the listener, marks only
 * that row checked and redraws the list, so the checked state lives in the models and not in the
 * views.
 */
package app.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.UserInfoUpdater
import app.config.PaymentMethod
import app.dialogs.UiUtils.toDollarString
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.PaymentsModel

/**
 * amount matters only through the test amount > balance in onBindViewHolder. Change it through
 * setAmount so that the rows are redrawn.
 */
class PaymentAdapter(private val context: Context, private var amount: Int) : RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder>() {
    /**
     * Called with the tapped position before the checked flags change, so the listener still sees
     * the old selection in the models.
     */
    private var onItemClick: ((position: Int) -> Unit)? = null

    /**
     * The adapter owns this list and setPaymentList copies elements into it. The PaymentsModel
     * objects themselves are shared with the caller, and selectItem overwrites their isChecked
     * flags.
     */
    private var paymentList:ArrayList<PaymentsModel> = ArrayList()

    override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
        val vl = paymentList[position]
        // Placeholder icon chosen by payment method id
        val img = when (vl.id) {
            1 -> {
                R.drawable.paypal
            }
            2 -> {
                R.drawable.alipay
            }
            5 -> {
                R.drawable.my_credit
            }
            6 -> {
                R.drawable.credit_card
            }
            12 -> {
                R.drawable.mixpay
            }
            else -> {
                R.drawable.my_credit
            }
        }
        // A null or blank title falls back to name, which may itself be null.
        var title = if (vl.title.isNullOrBlank()) vl.name else vl.title
        holder.titleView.text = title

        // The badge shows only for a non-blank flag, and never for id 5, whose flag is ignored
        // even when set.
        if (!vl.flag.isNullOrBlank()){
            holder.flagLayout.visibility = View.VISIBLE
            holder.flagView.text = vl.flag
            if (vl.id == 5){
                holder.flagLayout.visibility = View.GONE
            }
        } else {
            holder.flagLayout.visibility = View.GONE
        }

        // The box is driven by the model, so a recycled holder shows the right state after
        // selectItem marks the models.
        holder.checkBox.isChecked = vl.isChecked
        // A holder reused from a disabled or short credit row is enabled again, in its own colours.
        holder.itemLayout.isEnabled = true
        holder.titleView.setTextColor(holder.textColors)
        holder.subTitleView.setTextColor(holder.textColors)
        holder.balanceView.setTextColor(holder.textColors)

        // The position is captured at bind time. That holds here because every list change goes
        // through notifyDataSetChanged, which rebinds all rows.
        holder.itemLayout.setOnClickListener {
            selectItem(this, position, it)
        }

        // A missing obj or balance counts as 0, so any positive amount exceeds it in the check
        // below.
        var balance = vl.obj?.balance?.toInt() ?: 0

        // For consumers the balance text is set even when it is 0, and only the credit rows below
        // show it. For everyone else a 0 balance hides the field.
        if (UserInfoUpdater.isConsumer(context)) {
            holder.balanceView.visibility = View.GONE
            holder.balanceView.text = "(" + context.getString(
                R.string.purchase_price,
                toDollarString(balance)
            ) + ")"
        } else if(balance == 0) {
            holder.balanceView.visibility = View.GONE
        } else {
            holder.balanceView.visibility = View.VISIBLE
            holder.balanceView.text = "(" + context.getString(
                R.string.purchase_price,
                toDollarString(balance)
            ) + ")"
        }

        // TextUtils.isEmpty treats null and "" as empty, so a subtitle made only of spaces stays
        // visible.
        holder.subTitleView.visibility = if (TextUtils.isEmpty(vl.subTitle)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        holder.subTitleView.text = vl.subTitle

        // Example: amount 500 with balance 300 takes this branch. A REDTEAGO_CREDIT or
        // ENTERPRISE_CREDIT row then shows its balance and, in place of its subtitle, the
        // insufficient-balance tip in the warning colour, while other methods only load their
        // logo. With amount 300 and balance 500 the else branch runs instead.
        if (amount > balance) {
            //余额不足时且是积分支付时，显示余额不足提示
            if (vl.id == PaymentMethod.REDTEAGO_CREDIT.code
                || vl.id == PaymentMethod.ENTERPRISE_CREDIT.code) {

                holder.balanceView.visibility = View.VISIBLE
                holder.subTitleView.visibility = View.VISIBLE
                holder.subTitleView.text =
                    context.getString(R.string.balance_insufficient_tip_label_title)
                holder.subTitleView.setTextColor(context.getColor(R.color.color_fb6d3a))
            }

            Glide.with(context)
                .load(vl.logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(img)
                .into(holder.logoView)
        } else {
            if (vl.id == PaymentMethod.REDTEAGO_CREDIT.code) {
                holder.balanceView.visibility = View.VISIBLE

                // Only an explicit false disables the row; a null obj or flag goes to the else
                // branch and the row stays usable. The disabled row gets the grey drawable and
                // grey text and skips Glide. The tip is added only when no subtitle was sent.
                if (vl.obj?.rightUserCreditPayment == false) {
                    holder.itemLayout.isEnabled = false
                    holder.logoView.setImageResource(R.drawable.my_credit_disable)
                    holder.titleView.setTextColor(context.getColor(R.color.color_a3a3a4))
                    if (TextUtils.isEmpty(vl.subTitle)) {
                        holder.subTitleView.visibility = View.VISIBLE
                        holder.subTitleView.text = context.getString(R.string.unuse_credit_tip)
                    }

                    holder.balanceView.setTextColor(context.getColor(R.color.color_a3a3a4))
                } else {
                    Glide.with(context)
                        .load(vl.logoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(img)
                        .into(holder.logoView)
                }
            } else if(vl.id == PaymentMethod.ENTERPRISE_CREDIT.code){
                // The enterprise credit row has no disabled state. It only forces the balance
                // visible, even for consumers, for whom it was hidden above.
                holder.balanceView.visibility = View.VISIBLE
                Glide.with(context)
                    .load(vl.logoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(img)
                    .into(holder.logoView)
            } else {
                Glide.with(context)
                    .load(vl.logoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(img)
                    .into(holder.logoView)
            }
        }
    }

    /**
     * Every model is cleared and only the one at position is set, so at most one row is checked; a
     * position outside the list leaves none checked. notifyDataSetChanged then rebinds all rows,
     * which also reapplies the enabled and colour resets.
     */
    private fun selectItem(ad: PaymentAdapter, position: Int, it: View) {
        ad.onItemClick?.invoke(position)

        ad.paymentList.forEachIndexed { index, paymentsModel ->
            paymentsModel.isChecked = false
            if (index == position) {
                paymentsModel.isChecked = true
            }
        }
        ad.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_payment, null, false)
        return PaymentViewHolder(view)
    }

    override fun getItemCount(): Int {
        return paymentList.size
    }

    class PaymentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvPayment)
        // The layout's own text colours, which the disabled and shortfall rows change.
        val textColors: ColorStateList = titleView.textColors
        val logoView: ImageView = itemView.findViewById(R.id.ivLogo)
        val flagLayout = itemView.findViewById<View>(R.id.rlFlag)
        val flagView: TextView = itemView.findViewById(R.id.tvFlag)
        val balanceView: TextView = itemView.findViewById(R.id.tv_balance)
        val subTitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb)
        val itemLayout: RelativeLayout = itemView.findViewById(R.id.rlPayment)
    }

    fun setOnItemClickListener(listener: ((position: Int) -> Unit)?) {
        this.onItemClick = listener
    }

    /**
     * Every row is redrawn because the shortfall branch in onBindViewHolder depends on amount.
     */
    fun setAmount(newAmount: Int) {
        amount = newAmount
        notifyDataSetChanged()
    }

    /**
     * The rows are replaced, not merged. Previous rows are dropped, and the checked state comes
     * from the isChecked flags already set on the new models.
     */
    fun setPaymentList(dataList: java.util.ArrayList<PaymentsModel>) {
        paymentList.clear()

        paymentList.addAll(dataList)
        notifyDataSetChanged()
    }
}
