/*
 * Tracks one loading dialog per activity: each new message first dismisses the previous dialog,
 * then replaces the reference with one created by EsimDialogs.
 */
package com.torleren.ferrari.ui.basic

import androidx.appcompat.app.AlertDialog
import app.dialogs.EsimDialogs
import com.jetfi.wifiesim.R

open class LoadingActivity : BaseActivity() {
    private var loadingDialog: AlertDialog? = null

    fun dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    fun showLoading() {
        showLoadingMessage(getString(R.string.loading))
    }

    fun showLoadingMessage(message: String?) {
        dismissLoading()
        loadingDialog = EsimDialogs.createLoadingDialog(this, message)
    }
}
