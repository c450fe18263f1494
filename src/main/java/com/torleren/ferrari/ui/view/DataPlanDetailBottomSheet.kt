/*
 * Shows one purchased data-plan order in a bottom sheet. initView reads the order from the
 * fragment arguments, binds the views and picks one of three renderers from the order status, eSIM
 * resource status and payment status. The three renderers are the in-use view with usage bars, the
 * valid-but-not-installed view with an optional activation QR code, and the finished or refunded
 * view. The bound views are kept in nullable fields, and each renderer only toggles their
 * visibility and text. initView then fills the shared parts: the order channel icon, the top-up
 * list, the usage update time, the usage instructions and the coverage networks.
 */
package com.torleren.ferrari.ui.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.OrderModel
import com.torleren.ferrari.net.service.model.enums.BundleType
import com.torleren.ferrari.net.service.model.enums.CardStatus
import com.torleren.ferrari.net.service.model.enums.OrderStatus
import com.torleren.ferrari.net.service.model.enums.PayStatus

import java.util.ArrayList

import app.adapter.TopUpAdapter
import app.adapter.ViewState
import app.adapter.NetworkAdapter

import app.ui.dialog.AreaDetailDialog.ServiceInstructionAdapter as TextListAdapter

import app.dialogs.UiUtils as DisplayUtils
import app.dialogs.OrderTimeText

import app.auth.SizeFormatter as DataSizeFormatter
import com.jetfi.wifiesim.R.drawable
import com.torleren.ferrari.ui.view.QrCodeGenerator
import app.auth.TimeUtil as TimeFormatter

import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder

import esim.EsimSupport as SimHelper

/**
 * Bottom sheet that displays the details of a purchased data plan.
 */
class DataPlanDetailBottomSheet : BaseBottomSheetFragment() {

  private var layout_status: View? = null
  private var tv_user_status: TextView? = null
  private var iv_in_use: ImageView? = null
  private var ll_in_use_content: View? = null
  private var tv_time_use: TextView? = null
  /**
   * Assigned in initView before any renderer runs; updateUnValidView reads it with a non-null
   * assertion rather than taking it as a parameter, so it must not run before this is set.
   */
  private var orderModel: OrderModel? = null
  private var ll_in_use: View? = null
  private var tvNoCdrTip: TextView? = null
  private var tv_data_left: TextView? = null
  private var rlData: RelativeLayout? = null
  private var pb_data_left: ProgressBar? = null
  private var tv_time_left: TextView? = null
  private var pb_time_left: ProgressBar? = null
  private var tvInfo: View? = null
  private var listView: NestingListView? = null
  private var tv_update: TextView? = null
  private var recycleView: RecyclerView? = null
  private var coverageNet: TextView? = null
  private var networks: RecyclerView? = null
  private var tv_areaName: TextView? = null
  private var iv_qr_code: ImageView? = null
  private var order_resource: ImageView? = null

  /**
   * Joins the label and value with one space into a two-colour span. For label "Time left:" and
   * value "3 days", the text is "Time left: 3 days". The label colour covers 0 to 10, and the
   * value colour covers 10 to 17, so the separating space takes the value colour.
   */
  private fun getFormatData(label: String, value: String): SpannableStringBuilder {
    val text = "$label $value"
    val span = SpannableStringBuilder(text)
    span.setSpan(
      ForegroundColorSpan(
        requireContext().getColor(R.color.subtextPrimary)
      ),
      0,
      label.length,
      Spannable.SPAN_EXCLUSIVE_INCLUSIVE
    )
    span.setSpan(
      ForegroundColorSpan(requireContext().getColor(R.color.textPrimary)),
      label.length,
      text.length,
      Spannable.SPAN_EXCLUSIVE_INCLUSIVE
    )
    return span
  }

  /**
   * True for the AIS prepaid bundle whatever its state. Otherwise true only when the eSIM is
   * enabled or disabled and the order is VALID. updateInUseView uses this to decide whether to
   * hide the status label or the in-use icon.
   */
  private fun isUnGetCdr(orderModel: OrderModel): Boolean {
    if (orderModel.bundleType == BundleType.BundleTypeAISPrepaid.type) {
      return true
    }
    return (orderModel.resourceStatus == CardStatus.ENABLED.name || orderModel.resourceStatus == CardStatus.DISABLED.name)
      && orderModel.orderStatus == OrderStatus.VALID.name
  }

  /**
    Update the status of the current installation package
   */
  private fun updateInUseView(orderModel: OrderModel) {
    if (context == null) {
      return
    }
    tv_time_use?.visibility = View.GONE
    ll_in_use_content?.visibility = View.VISIBLE
    // The status label stays visible unless the eSIM is enabled or disabled on a VALID order. That
    // covers DELETED resources and INUSE orders.
    if (!(orderModel.resourceStatus == CardStatus.ENABLED.name || orderModel.resourceStatus == CardStatus.DISABLED.name)
      || orderModel.orderStatus != OrderStatus.VALID.name
    ) {
      tv_user_status?.visibility = View.VISIBLE
    } else {
      tv_user_status?.visibility = View.GONE
    }
    val isDeleted = orderModel.resourceStatus == CardStatus.DELETED.name
    if (isDeleted) {
      tv_user_status?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_fb6d3a))
      tv_user_status?.text = context?.getString(R.string.eism_status_deleted)
    } else {
      tv_user_status?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_419d3e))
      tv_user_status?.text = context?.getString(R.string.in_activated)
      // An empty ICCID from the device is turned into null, so an empty result matches only a null
      // qrIccid in TextUtils.equals.
      val activeSubscriptionInfo =
        SimHelper.getInstance(requireContext()).enabledEmbeddedIccid.ifEmpty { null }
      // When this order's eSIM is the one enabled on the device, the in-use icon is shown.
      // Otherwise the icon is hidden only for orders isUnGetCdr accepts, and keeps its layout
      // visibility for the rest.
      if (TextUtils.equals(activeSubscriptionInfo, orderModel.qrIccid)) {
        iv_in_use?.visibility = View.VISIBLE
        if (isUnGetCdr(orderModel)) {
          tv_user_status?.visibility = View.GONE
        }
      } else {
        if (isUnGetCdr(orderModel)) {
          iv_in_use?.visibility = View.GONE
        }
      }
    }

    // AIS prepaid bundles have no usage data, so the usage block is swapped for a tip. The early
    // return leaves the time and data bars untouched.
    if (orderModel.bundleType == BundleType.BundleTypeAISPrepaid.type) {
      ll_in_use?.visibility = View.GONE
      tvNoCdrTip?.visibility = View.VISIBLE
      val drawable = context?.getResources()?.getDrawable(R.drawable.phone_cdr_ais)
      // Fixes the drawable at 408 by 50 pixels; an ImageSpan needs bounds set before it can draw.
      drawable?.setBounds(0, 0, 408, 50)
      val imageSpan = VerticalAlignImageSpan(drawable)
      tvNoCdrTip?.run {
        val stringBuilder = SpannableStringBuilder()
          .append(this@DataPlanDetailBottomSheet.context?.getString(R.string.no_cdr_tip))
          .append("  ")
          .apply {
            val begin = length
            // The placeholder characters only reserve span positions; the image span set on that
            // range draws the drawable in their place.
            append("<img/>")
            setSpan(imageSpan, begin, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
          }
        setText(SpannedString(stringBuilder))
      }
      return
    } else {
      ll_in_use?.visibility = View.VISIBLE
      tvNoCdrTip?.visibility = View.GONE
    }

    // With a positive endTime, the remaining time is counted from now to endTime. Without one, the
    // plan has not started its clock, so the full purchased day count is shown instead.
    if (orderModel.endTime != null && orderModel.endTime!! > 0) {
      val timeLeft = TimeFormatter.formatDuration(
        requireContext(),
        orderModel.endTime!!,
        System.currentTimeMillis()
      )
      tv_time_left?.run { text = getFormatData(requireContext().getString(R.string.time_left), timeLeft) }
    } else {
      tv_time_left?.run {
        //The remaining days
        text = getFormatData(
          requireContext().getString(R.string.time_left),
          requireContext().resources.getQuantityString(
            R.plurals.text_time_day,
            orderModel.day,
            orderModel.day
          )
        )
      }
    }
    // dataVolume is in megabytes; multiplying by 1048576 gives bytes to match cdrInfo.total. No
    // usage record counts as zero used.
    val totalMB = orderModel.dataVolume * 1048576L
    val used = orderModel.cdrInfo?.total ?: 0L
    val dataLeft = totalMB - used
    // Plans that do not report usage (supportCdr zero or negative) hide both the data row and its
    // bar.
    if (orderModel.supportCdr <= 0) {
      rlData?.visibility = View.GONE
      pb_data_left?.visibility = View.GONE
    } else {
      // Type 2 plans show data used rather than data left (the bar shows what is left, out of
      // 100), and their total scales with purchaseQuantity.
      if (orderModel.packageType == 2) {
        rlData?.visibility = View.VISIBLE
        pb_data_left?.visibility = View.VISIBLE
        val allTraffic = orderModel.dataVolume * 1048576L * orderModel.purchaseQuantity
        val usedTraffic = orderModel.cdrInfo?.total ?: 0L
        // Example: dataVolume 500, purchaseQuantity 2, and 250 MB used. allTraffic is 1000 MB,
        // percent is 25, and the bar is set to 75.
        val percent = (usedTraffic / allTraffic.toDouble() * 100).toInt()
        val usedText = DataSizeFormatter.formatSize(requireContext(), usedTraffic)
        tv_data_left?.run { text = getFormatData(requireContext().getString(R.string.data_used), usedText) }
        pb_data_left?.setProgress(100 - percent, true)
      } else {
        rlData?.visibility = View.VISIBLE
        pb_data_left?.visibility = View.VISIBLE
        // Example: dataVolume 1024 with 256 MB used. totalMB is 1073741824 bytes and dataLeft is
        // 805306368 bytes, so percent truncates to 75.
        val percent = (dataLeft / totalMB.toDouble() * 100).toInt()
        val dataLeftStr = DataSizeFormatter.formatSize(requireContext(), dataLeft)
        tv_data_left?.run { text = getFormatData(requireContext().getString(R.string.data_left), dataLeftStr)}
        pb_data_left?.setProgress(percent, true)
      }
    }
    // The whole plan length in milliseconds is the denominator for the time bar.
    val allDayTime = orderModel.day * 60 * 60 * 24 * 1000L
    val nowTimeMillis = System.currentTimeMillis()
    var timeLeftMS = (orderModel.endTime?.minus(nowTimeMillis) ?: 0L)
    // Without a positive endTime, the time left equals the full length, so the bar shows 100.
    // Example: a 30-day plan ending 10 days from now gives 864000000 of 2592000000 ms, which
    // truncates to 33.
    if (orderModel.endTime == null || orderModel.endTime!! <= 0) {
      timeLeftMS = allDayTime
    }
    val percent = (timeLeftMS / allDayTime.toDouble() * 100).toInt()
    pb_time_left?.setProgress(percent, true)
  }

  private fun updateServiceInstruction(
    description: String?,
    listView: ListView?
  ) {
    if (context == null) {
      return
    }
    var list: ArrayList<String>? = null
    // Splits the instructions into one row per line and drops empty lines. Lines of only spaces
    // are kept because isEmpty, not isBlank, is checked.
    val split = description?.split("\n")?.toTypedArray()
    if (split != null) {
      list = ArrayList()
      for (i in split.indices) {
        if (!TextUtils.isEmpty(split[i])) {
          list.add(split[i])
        }
      }
    }
    // A null description leaves list null, and the elvis return exits before any adapter is set.
    listView?.adapter = TextListAdapter(
      requireContext(),
      list ?: return,
      1
    )
  }

  /**
    * Shows the status of an order that can no longer be used
   */
  private fun updateUnValidView(status: String?) {
    if (context == null) {
      return
    }
    //hidden
    tv_time_use?.visibility = View.GONE
    ll_in_use_content?.visibility = View.GONE
    //display
    tv_user_status?.visibility = View.VISIBLE
    // Every finished state starts from the generic "finished" label in grey. The branches below
    // then replace the label or add a time line.
    tv_user_status?.text = context?.getString(R.string.finished)
    tv_user_status?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_949494))

    if (status == ViewState.REFUNDING.value) {
      tv_user_status?.text = context?.getString(R.string.refunding)
    } else if (status == ViewState.REFUNDED.value) {
      tv_user_status?.text = context?.getString(R.string.refunded)
    } else if (status == ViewState.USAGE_FINISHED.value) {
      tv_time_use?.visibility = View.VISIBLE
      tv_time_use?.text = OrderTimeText.usageText(requireContext(), orderModel!!)
    } else if (status == ViewState.TIME_FINISHED.value) {
      tv_time_use?.visibility = View.VISIBLE
      tv_time_use?.text = OrderTimeText.timeText(requireContext(), orderModel!!)
    } else if (status == ViewState.EXPIRED.value) {
      tv_time_use?.visibility = View.VISIBLE
      tv_time_use?.text = OrderTimeText.timeText(requireContext(), orderModel!!)
      tv_user_status?.text = context?.getString(R.string.order_status_expired)
    }
  }

  private fun updateValidView(orderModel: OrderModel) {
    if (context == null) {
      return
    }
    // Shows only the validity time line, because the plan has not reached the in-use stage yet.
    tv_time_use?.visibility = View.VISIBLE
    ll_in_use_content?.visibility = View.GONE
    tv_user_status?.visibility = View.GONE
    tv_time_use?.text = OrderTimeText.validText(requireContext(), orderModel)
    iv_qr_code?.run {
      // The QR icon appears only when an activation code exists, since tapping it encodes that
      // code.
      if (TextUtils.isEmpty(orderModel.activationCode)) {
        visibility = View.GONE
      } else {
        visibility = View.VISIBLE
        setOnClickListener {
          // Inside this run block, a bare context is the ImageView's own context. The inflater is
          // given the fragment's context explicitly.
          val view = LayoutInflater.from(this@DataPlanDetailBottomSheet.context).inflate(R.layout.dialog_qrcode, null, false)
          // Encodes the activation code into a square bitmap 300 dp on each side and shows it in
          // the dialog layout's image view.
          view.findViewById<ImageView>(R.id.iv_qr_code)
            .setImageBitmap(
              QrCodeGenerator.encode(
                orderModel.activationCode!!,
                DisplayUtils.dpToPx(context, 300f),
                DisplayUtils.dpToPx(context, 300f)
              )
            )
          DialogBuilder(context)
            .setTitle(R.string.scan_qrcode_install_esim)
            .setView(view)
            .setPositiveButton(R.string.got_it, null).show()
        }
      }
    }
  }

  override fun getHeight(): Int {
    // Without an attached context, the height falls back to 0; otherwise 690 dp is converted to
    // pixels.
    val context = context ?: return 0
    return DisplayUtils.dpToPx(context, 690f)
  }

  @SuppressLint("UseCompatLoadingForDrawables")
  override fun initView(view: View?) {
    // With no attached context, the sheet dismisses itself instead of binding views.
    val context = context ?: return dismiss()
    // The arguments must carry a non-null model under ORDER_MODEL. A missing or null value makes
    // this cast throw.
    orderModel = arguments?.getParcelable<OrderModel>(ORDER_MODEL) as OrderModel

    layout_status = view?.findViewById(R.id.layout_status)
    tv_user_status = view?.findViewById(R.id.tv_user_status)
    iv_in_use = view?.findViewById(R.id.iv_in_use)
    iv_qr_code = view?.findViewById(R.id.iv_qr_code)
    order_resource = view?.findViewById(R.id.order_resource)

    tv_areaName = view?.findViewById(R.id.tv_areaName)
    ll_in_use_content = view?.findViewById(R.id.ll_in_use_content)
    ll_in_use = view?.findViewById(R.id.ll_in_use)
    tvNoCdrTip = view?.findViewById(R.id.tv_no_cdr_tip)

    tv_data_left = view?.findViewById(R.id.tv_data_left)
    tv_update = view?.findViewById(R.id.tv_update)
    rlData = view?.findViewById(R.id.rl_data)
    pb_data_left = view?.findViewById(R.id.pb_data_left)
    tv_time_left = view?.findViewById(R.id.tv_time_left)
    pb_time_left = view?.findViewById(R.id.pb_time_left)
    tv_time_use = view?.findViewById(R.id.tv_time_use)  //When the status is not in use, this item has a value

    recycleView = view?.findViewById(R.id.recycleView)
    tvInfo = view?.findViewById(R.id.tvInfo)
    listView = view?.findViewById(R.id.listView)
    coverageNet = view?.findViewById(R.id.tv_coverageNet)
    networks = view?.findViewById(R.id.rv_networks)

    val status = orderModel?.resourceStatus
    val payStatus = orderModel?.payStatus
    tv_areaName?.text = orderModel?.areaName

    // VALID and INUSE orders are routed first by eSIM resource status and then by payment status.
    // A refunding or refunded payment always wins over the resource status. Not-yet-installed
    // resources get the valid view; enabled, disabled or deleted ones get the in-use view.
    if (orderModel?.orderStatus == OrderStatus.VALID.name) {
      if (status == CardStatus.UNDOWNLOAD.name || status == CardStatus.DOWNLOAD.name || status == CardStatus.INSTALLED.name) {
        if (payStatus == PayStatus.REFUNDING.name) {
          updateUnValidView(ViewState.REFUNDING.value)
        } else if (payStatus == PayStatus.REFUNDED.name) {
          updateUnValidView(ViewState.REFUNDED.value)
        } else {
          updateValidView(orderModel!!)
        }
      } else if (status == CardStatus.ENABLED.name || status == CardStatus.DISABLED.name) {
        if (payStatus == PayStatus.REFUNDING.name) {
          updateUnValidView(ViewState.REFUNDING.value)
        } else if (payStatus == PayStatus.REFUNDED.name) {
          updateUnValidView(ViewState.REFUNDED.value)
        } else {
          updateInUseView(orderModel!!)
        }
      } else if (status == CardStatus.DELETED.name) {
        if (payStatus == PayStatus.REFUNDING.name) {
          updateUnValidView(ViewState.REFUNDING.value)
        } else if (payStatus == PayStatus.REFUNDED.name) {
          updateUnValidView(ViewState.REFUNDED.value)
        } else {
          updateInUseView(orderModel!!)
        }
      }
    } else if (orderModel?.orderStatus == OrderStatus.INUSE.name) {
      // UNDOWNLOAD is not listed for INUSE orders, so such an order, like any unlisted status,
      // leaves the status views as inflated.
      if (status == CardStatus.DOWNLOAD.name || status == CardStatus.INSTALLED.name) {
        if (payStatus == PayStatus.REFUNDING.name) {
          updateUnValidView(ViewState.REFUNDING.value)
        } else if (payStatus == PayStatus.REFUNDED.name) {
          updateUnValidView(ViewState.REFUNDED.value)
        } else {
          updateValidView(orderModel!!)
        }
      } else if (status == CardStatus.ENABLED.name || status == CardStatus.DISABLED.name) {
        if (payStatus == PayStatus.REFUNDING.name) {
          updateUnValidView(ViewState.REFUNDING.value)
        } else if (payStatus == PayStatus.REFUNDED.name) {
          updateUnValidView(ViewState.REFUNDED.value)
        } else {
          updateInUseView(orderModel!!)
        }
      } else if (status == CardStatus.DELETED.name) {
        if (payStatus == PayStatus.REFUNDING.name) {
          updateUnValidView(ViewState.REFUNDING.value)
        } else if (payStatus == PayStatus.REFUNDED.name) {
          updateUnValidView(ViewState.REFUNDED.value)
        } else {
          updateInUseView(orderModel!!)
        }
      }
    } else if (orderModel?.orderStatus == OrderStatus.USAGE_FINISHED.name) {
      updateUnValidView(ViewState.USAGE_FINISHED.value)
      // Top-up capable plans relabel the used-up state after updateUnValidView has set its default
      // text.
      if (orderModel?.supportTopUp == 1) {
        tv_user_status?.text = context.getText(R.string.used_up)
      }
    } else if (orderModel?.orderStatus == OrderStatus.TIME_FINISHED.name) {
      updateUnValidView(ViewState.TIME_FINISHED.value)
    } else if (orderModel?.orderStatus == OrderStatus.EXPIRED.name) {
      updateUnValidView(ViewState.EXPIRED.value)
    }
    // Icon of the channel the order was placed through
    when(orderModel?.clientId){
      0->{
        order_resource?.setImageDrawable(context.getDrawable(drawable.order_resource_app))
      }
      1->{
        order_resource?.setImageDrawable(context.getDrawable(drawable.order_resource_web))
      }
      2101->{
        order_resource?.setImageDrawable(context.getDrawable(drawable.order_resource_partner))
      }
      3101->{
        order_resource?.setImageDrawable(context.getDrawable(drawable.order_resource_agent))
      }
    }
    recycleView?.run {
      layoutManager = LinearLayoutManager(context)
      // The layout manager is set before the elvis return, so a null top-up list leaves the list
      // empty but configured. A missing start time is passed as 0.
      adapter = TopUpAdapter(
        context,
        orderModel?.startTime ?: 0L,
        orderModel?.topUps ?: return@run
      )
    }

    // The update timestamp is shown only when usage data exists; otherwise the line is hidden.
    if (orderModel?.cdrInfo != null) {
      val loadTime = orderModel?.cdrInfo!!.loadTime
      tv_update?.text = context.getString(R.string.update_time, TimeFormatter.formatDateTime(loadTime))
    } else {
      tv_update?.visibility = View.GONE
    }

    val descriptionModel = orderModel?.packageDescription
    val useMethod = descriptionModel?.useMethod
    // A blank instruction text hides both the list and its header. updateServiceInstruction still
    // runs for any non-null text.
    if (useMethod.isNullOrBlank()) {
      listView?.visibility = View.GONE
      tvInfo?.visibility = View.GONE
    } else {
      listView?.visibility = View.VISIBLE
      tvInfo?.visibility = View.VISIBLE
    }
    useMethod?.let { updateServiceInstruction(it, listView) }
    val list = orderModel?.packageDescription?.areaNetworkList
    // Only the coverage header is toggled here; the network list gets an adapter only when there
    // are networks to show.
    if (list.isNullOrEmpty()) {
      coverageNet?.visibility = View.GONE
    } else {
      coverageNet?.visibility = View.VISIBLE
      networks?.run {
        layoutManager = LinearLayoutManager(context)
        adapter = NetworkAdapter(context, list)
      }
    }
  }

  override fun getLayoutResId(): Int {
    return R.layout.dialog_plan_detail
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {

    const val ORDER_MODEL = "ORDER_MODEL"

    @JvmStatic
    fun getDataPlanDetailBottomSheet(orderModel: OrderModel?): DataPlanDetailBottomSheet {
      val dataPlanDetailBottomSheet = DataPlanDetailBottomSheet()
      val bundle = Bundle()
      bundle.putParcelable(ORDER_MODEL, orderModel)
      dataPlanDetailBottomSheet.arguments = bundle
      return dataPlanDetailBottomSheet
    }
  }

}
