/*
 * A bottom sheet that shows an area's name, its plan type, numbered service-instruction steps and
 * a list of networks, all read from the fragment arguments that newInstance packs. initView finds
 * the views and reads those arguments. It shows or hides the instruction list and the coverage
 * header, then passes the instruction text to populateInstructions, which splits it into rows for
 * ServiceInstructionAdapter. The networks go to a RecyclerView backed by NetworkAdapter. The
 * argument keys written in newInstance must match the keys read in initView.
 */
package app.ui.dialog

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NetworkAdapter
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaNetwork
import com.torleren.ferrari.ui.view.BaseBottomSheetFragment

class AreaDetailDialog : BaseBottomSheetFragment() {
    /**
     * Backs the instruction ListView, turning each string in items into one row with a step
     * number.
     */
    class ServiceInstructionAdapter(
        private var context: Context,
        private var items: List<String>,
        private val offset: Int,
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning false for each position means no row can be clicked or selected.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }
        /**
         * Looks up both TextViews on every bind. The step label is index plus one, so position 0
         * reads "1." and position 2 reads "3.".
         */
        class ViewHolder(private val itemView: View) {
            fun bind(text: String, index: Int, offset: Int) {
                // Strip literal "\n" escape sequences left in the text
                itemView.findViewById<TextView>(com.jetfi.wifiesim.R.id.tvContent).text = text.replace(" \\n", "").replace("\\n", "")
                itemView.findViewById<TextView>(com.jetfi.wifiesim.R.id.tvStep).text = "${index + 1}."
            }
        }
        /**
         * When ListView passes a recycled row, this reuses it and reads its holder from the view
         * tag. Otherwise it inflates a new row and stores a new holder in the tag, so later reuse
         * of that row finds it.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val itemView: View
            val viewHolder: ViewHolder?
            if (convertView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_service_instruction, null)
                viewHolder = ViewHolder(itemView)
                itemView.tag = viewHolder
            } else {
                itemView = convertView
                viewHolder = convertView.tag as ViewHolder?
            }

            // If the tag holds no ViewHolder, the row is returned as it was, without new text.
            viewHolder?.bind(items[position], position, offset)

            return itemView
        }
    }
    /**
     * Splits on newline and drops empty pieces, so "Step A\n\nStep B" gives two rows, numbered 1
     * and 2. Whitespace-only lines are kept. Nothing is set when the text is null or the fragment
     * has no activity.
     */
    private fun populateInstructions(serviceInstruction: String?, listView: ListView?) {
        val list = serviceInstruction?.split("\n")?.filter { !TextUtils.isEmpty(it) }
        activity?.let {
            list?.let { lst ->
                listView?.adapter = ServiceInstructionAdapter(it, lst, 0)
            }
        }
    }

    override fun getHeight(): Int {
        // A fixed 690 dp converted to pixels, or 0 when the fragment has no context.
        return context?.let { UiUtils.dpToPx(it, 690.0f) } ?: 0
    }

    override fun initView(view: View?) {
        val tvAreaName = view?.findViewById<TextView>(R.id.tv_areaName)
        val tvPlanType = view?.findViewById<TextView>(R.id.planType)
        val listView = view?.findViewById<ListView>(R.id.listView)
        val tvSeeMoreSeeLess = view?.findViewById<TextView>(R.id.tv_info)
        val tvCoverageNet = view?.findViewById<TextView>(R.id.tv_coverageNet)
        val rvNetworks = view?.findViewById<RecyclerView>(R.id.rv_networks)

        val areaName = arguments?.getString("areaName")
        val serviceInstruction = arguments?.getString("serviceInstruction")
        val planType = arguments?.getString("planType")
        // The cast is to a non-null type, so a missing "areaNetworks" argument throws here.
        // newInstance always stores a list under that key.
        val networks = arguments?.getSerializable("areaNetworks") as ArrayList<AreaNetwork>

        // Text that is only whitespace hides both views here, yet populateInstructions still
        // receives it below.
        if (serviceInstruction.isNullOrBlank()) {
            listView?.visibility = View.GONE
            tvSeeMoreSeeLess?.visibility = View.GONE
        } else {
            listView?.visibility = View.VISIBLE
            tvSeeMoreSeeLess?.visibility = View.VISIBLE
        }

        tvAreaName?.text = areaName
        tvPlanType?.text = planType
        populateInstructions(serviceInstruction, listView)

        // An empty network list only hides the header. The RecyclerView gets a layout manager and
        // adapter only when there are networks and a context.
        if (networks.isEmpty()) {
            tvCoverageNet?.visibility = View.GONE
        } else {
            tvCoverageNet?.visibility = View.VISIBLE
            context?.let {
                rvNetworks?.layoutManager = LinearLayoutManager(it)
                rvNetworks?.adapter = NetworkAdapter(it, networks)
            }
        }
    }


    override fun getLayoutResId(): Int {
        return R.layout.dialog_data_detail
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Creates the dialog with its arguments under the keys initView reads. Null titles,
         * subtitles and networks are allowed.
         */
        fun newInstance(
            title: String?,
            subTitle: String?,
            serviceInstruction: String,
            networks: List<AreaNetwork>?
        ): AreaDetailDialog {
            val instance = AreaDetailDialog()

            instance.arguments = Bundle().apply {
                putString("areaName", title)
                putString("planType", subTitle)
                putString("serviceInstruction", serviceInstruction)
                // Kept as an ArrayList, as initView reads it; no networks give an empty one.
                putSerializable("areaNetworks", ArrayList(networks.orEmpty()))
            }

            return instance
        }
    }
}
