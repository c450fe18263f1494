/*
 * Shows a bottom sheet where the user picks one of four refund reasons and submits a refund for an
 * order id set beforehand. initView wires three controls: a header row that opens and closes the
 * reason panel, a list whose item click fills in the reason and collapses the panel, and a submit
 * button that hands the shown reason text to submitRefund. submitRefund runs only when there is an
 * order id, an attached activity and a cached account. It shows a loading dialog and subscribes to
 * the repository refund call with polling and retry. The stored subscription is disposed in
 * onDestroyView.
 */
package app.refund

import io.reactivex.disposables.Disposable
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cache.AppCache
import app.adapter.ReplyRefundAdapter
import app.auth.PollingRetry
import app.auth.RetryOnError
import app.config.AppComponents
import app.dialogs.EsimDialogs
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.RefundRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.ui.account.PageStatusActivity
import com.torleren.ferrari.ui.view.BaseBottomSheetFragment
import logging.AppLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.Locale

class RefundBottomSheet : BaseBottomSheetFragment() {
    /**
     * Holds the refund subscription so onDestroyView can cancel it.
     */
    private var disposable: Disposable? = null
    private var mOrderId: String? = null

    /**
     * Must be called before submit, because a null or empty id makes submitRefund return without
     * showing a dialog or sending anything.
     */
    fun setOrderId(orderId: String?) {
        mOrderId = orderId
    }

    companion object {

    }

    override fun getLayoutResId(): Int {
        return R.layout.dialog_repply_refund
    }

    override fun initView(view: View?) {
        val rl = view?.findViewById<RelativeLayout>(R.id.rl)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        val tv_reason = view?.findViewById<TextView>(R.id.tv_reason)
        val reasonPanel = view?.findViewById<RelativeLayout>(R.id.rl_bg)
        val iv_arrow = view?.findViewById<ImageView>(R.id.iv_arrow)
        val btnSubmit = view?.findViewById<Button>(R.id.btnSubmit)
        rl?.setOnClickListener { toggleReasonList(reasonPanel, iv_arrow, rl, this, it) }
        btnSubmit?.setOnClickListener { onSubmitClick(tv_reason, this, it) }
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        val list: ArrayList<String?> = ArrayList()
        list.add(context?.getString(R.string.change_data_plan))
        list.add(context?.getString(R.string.not_know_useEsim))
        list.add(context?.getString(R.string.not_active_data_plan))
        list.add(context?.getString(R.string.not_need_esim))
        val adapter = ReplyRefundAdapter(list)
        recyclerView?.adapter = adapter
        // Besides enabling submit, a click writes list[position] into tv_reason, collapses the
        // panel and restores the collapsed arrow and background, matching the GONE branch of
        // toggleReasonList. The text color changes only while an activity is attached.
        adapter.setOnItemClickListener { position ->
            btnSubmit?.setEnabled(true)
            val activity = getActivity()
            if (activity != null) {
                tv_reason?.setTextColor(ContextCompat.getColor(activity, R.color.color_26265e))
            }
            tv_reason?.text = list.get(position)
            reasonPanel?.visibility = View.GONE
            iv_arrow?.setImageResource(R.drawable.ic_down)
            rl?.background = getActivity()?.getDrawable(R.drawable.shape_20_13ffffff)
        }
    }

    private fun toggleReasonList(
        reasonPanel: RelativeLayout?,
        iv_arrow: ImageView?,
        rl: RelativeLayout,
        sheet: RefundBottomSheet,
        it: View?
    ) {
        // A null reasonPanel falls through to the else branch, so only the arrow and background
        // change.
        if (reasonPanel != null && reasonPanel.visibility == View.VISIBLE) {
            reasonPanel.visibility = View.GONE
            iv_arrow?.setImageResource(R.drawable.ic_down)
            rl.setBackground(sheet.activity?.getDrawable(R.drawable.shape_20_13ffffff))
        } else {
            iv_arrow?.setImageResource(R.drawable.ic_up)
            rl.setBackground(sheet.activity?.getDrawable(R.drawable.shape_tr_20_13ffffff))
            reasonPanel?.visibility = View.VISIBLE
        }
    }

    private fun onSubmitClick(tv_reason: TextView?, sheet: RefundBottomSheet, it: View?) {
        // When tv_reason is null, the safe call gives null and toString turns it into the string
        // "null", which is then sent as the reason.
        sheet.submitRefund(tv_reason?.text.toString())
    }

    private fun submitRefund(reason: String) {
        if (mOrderId.isNullOrEmpty()) {
            return
        }

        val activity = getActivity()
        if (activity == null) {
            return
        }
        val component = AppComponents.getInstance(activity)
        val repository = component.sessionStore
        val account = AppCache.getAccount(activity)
        // The mutable property is copied into a local val so the null check below smart-casts it
        // for RefundRequest.
        val orderId = mOrderId
        if (account == null || orderId == null) {
            return
        }
        // The loading dialog is dismissed only by the success or error callbacks.
        val loadingDialog = EsimDialogs.createLoadingDialog(activity, activity.getString(R.string.refunding2))

        val refundRequest = RefundRequest(account, orderId, reason)
        // repeatWhen re-subscribes after the call completes and retryWhen re-subscribes after an
        // error, each configured with 3 and 2000L. takeUntil passes on each response and ends the
        // stream after the first one whose success is true. Every response before that still
        // reaches onRefundSuccess.
        disposable = repository.refund(refundRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .repeatWhen(PollingRetry(3, 2000L))
            .retryWhen(RetryOnError(3, 2000L))
            .takeUntil(
                { t: BasicResponse ->
                    return@takeUntil isSuccess(t)
                })
            .subscribe(
                    { response ->
                        onRefundSuccess(
                            activity,
                            this,
                            loadingDialog,
                            response
                        )
                    }, { e -> onRefundError(loadingDialog, e) })
    }

    private fun isSuccess(response: BasicResponse): Boolean {
        return response.success
    }

    private fun onRefundSuccess(
        context: FragmentActivity,
        sheet: RefundBottomSheet,
        loadingDialog: AlertDialog,
        response: BasicResponse
    ) {
        // Only a successful response opens the status page. The sheet and the loading dialog are
        // closed for any response that arrives.
        if (response.success) {
            val status = PageStatusActivity.Status.SUBMITTED_SUCCESSFULLY.code
            PageStatusActivity.launch(context, status)
        }

        sheet.dismiss()
        EsimDialogs.dismissDialog(loadingDialog)

        // Locale.ENGLISH keeps the log text independent of the device locale.
        val message = String.format(Locale.ENGLISH, "refund success: %s, msg: %s",
                response.success,
                response.msg)
        AppLogger.d("ApplyRefundBottomSheet", message)
    }

    private fun onRefundError(
        loadingDialog: AlertDialog,
        e: Throwable
    ) {
        EsimDialogs.dismissDialog(loadingDialog)
        AppLogger.w("ApplyRefundBottomSheet", "refund error: " + e)
    }

    /**
     * With no activity the value 550 is returned as is. Otherwise 550 dp is converted to pixels
     * for the current display.
     */
    override fun getHeight(): Int {
        val activity = getActivity()
        return if (activity == null)
            550
        else
            UiUtils.dpToPx(activity, 550f)
    }

    override fun isStateExpanded(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops later refund responses or errors from running callbacks after the view
        // is gone.
        disposable?.dispose()
    }
}
