package card.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.OrderAdapter
import app.errors.ErrorCode
import callback.DownloadCallback
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.Order
import com.torleren.ferrari.ui.basic.BaseActivity
import esim.EsimSupport

/**
 * One page of CardListFragment: the valid (type 0) or invalid (type 1) orders in a list. Orders
 * given before the view exists are shown once it is created.
 */
class CardStatusFragment : Fragment() {
    private val orders = ArrayList<Order>()
    private var adapter: OrderAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = OrderAdapter(requireContext(), orders, requireArguments().getInt(ARG_TYPE)).apply {
            onActivateClick = { install(it) }
            onReinstallClick = { install(it) }
        }
        recyclerView.adapter = adapter
    }

    /** Activate and Reinstall hand the row's order to the eSIM engine; a success reloads the list, any other result is shown. */
    private fun install(position: Int) {
        val order = orders[position]
        EsimSupport.getInstance(requireContext()).downloadProfile(requireActivity(), order.ac, order.orderNo, true, DownloadCallback { result ->
            if (result == 0) (parentFragment as? CardListFragment)?.requestData(false)
            else (activity as? BaseActivity)?.showToast(ErrorCode.messageOf(result.toString()))
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
    }

    /** iccids are the eSIMs on this device; the order rows do not use them. */
    fun showOrders(list: List<Order>, iccids: List<String>, type: Int) {
        orders.clear()
        orders.addAll(list)
        adapter?.notifyDataSetChanged()
    }

    companion object {
        private const val ARG_TYPE = "type"

        fun create(type: Int): CardStatusFragment {
            return CardStatusFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TYPE, type) }
            }
        }
    }
}
