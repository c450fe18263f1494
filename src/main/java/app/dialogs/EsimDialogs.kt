package app.dialogs

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jetfi.wifiesim.R

/**
 * The app's shared dialogs: the loading dialog and the eSIM support notices.
 */
object EsimDialogs {

    /**
     * Builds and shows a loading dialog that the user cannot cancel; the caller dismisses it.
     * A null or empty message hides the text line.
     */
    fun createLoadingDialog(context: Context, msg: String?): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)
        if (msg.isNullOrEmpty()) {
            tvLoading.visibility = View.GONE
        } else {
            tvLoading.text = msg
        }
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }

    fun dismissDialog(dialog: AlertDialog?) {
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /** Tells the user that this device cannot use eSIM, so the action asked for is not available. */
    fun showNotSupportDialog(activity: Activity, cancelable: Boolean): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.esim_dialog_unsupported_title)
            .setMessage(R.string.esim_dialog_not_support_msg)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showSupportedTip(activity: Activity, cancelable: Boolean): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.esim_dialog_supported_title)
            .setMessage(R.string.esim_dialog_supported_msg)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The start-up notice for a device without eSIM. Its "don't remind me again" box writes the
     * preference MainActivity reads before showing the notice.
     */
    fun showUnsupportedTip(activity: Activity, cancelable: Boolean): AlertDialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_unsupported_tip, null)
        val cbDontTip = view.findViewById<CheckBox>(R.id.cbDontTip)
        cbDontTip.isChecked = AppPreferences.isDontTipUnsupportESim(activity)
        cbDontTip.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setDontTipUnsupportESim(activity, isChecked)
        }
        return AlertDialog.Builder(activity)
            .setTitle(R.string.esim_dialog_unsupported_title)
            .setMessage(R.string.esim_dialog_unsupported_msg)
            .setView(view)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
