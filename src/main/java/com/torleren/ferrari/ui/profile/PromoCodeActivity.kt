/*
 * Screen where the user types a promo code and redeems it. The field gets a whitespace filter and
 * a watcher that enables the redeem button only while text is present. A click sends a
 * SubmitRedeemRequest through the session store and handles the reply on the main thread. On
 * success a toast is shown and PaymentHelper.ensureUserInfo runs before the activity finishes; one
 * API error code shows its server message directly, and all other errors go to
 * ActivityErrorHandler. The subscription is kept in redeemDisposable and disposed in onDestroy.
 */
package com.torleren.ferrari.ui.profile

import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.InputFilter
import android.widget.EditText
import android.widget.LinearLayout

import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.net.service.model.request.SubmitRedeemRequest
import com.torleren.ferrari.ui.basic.BaseActivity

import app.config.AppComponents
import io.reactivex.disposables.Disposable
import app.errors.ApiException
import app.error.ActivityErrorHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import app.dialogs.PaymentHelper
import app.dialogs.UiUtils

class PromoCodeActivity : BaseActivity() {
    /**
     * Holds the latest redeem subscription. Each click replaces it, and onDestroy disposes
     * whatever it holds at that time.
     */
    private var redeemDisposable: Disposable? = null

    // Rejects input that consists only of whitespace
    class PromoCodeInputFilter : InputFilter {
        override fun filter(
            source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int
        ): CharSequence {
            // Example: typing a single space gives a source of " ", which trims to empty and is
            // replaced by "", so the space is dropped. Pasting "AB C" trims to non-empty and is
            // kept whole, since the source is returned as typed.
            return if (source != null && TextUtils.isEmpty(source.trim())) {
                ""
            } else {
                source ?: ""
            }
        }
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Reads the field itself rather than s, so the button follows the full current text.
            // An empty field disables redeem.
            val result = findViewById<EditText>(id.tv_promo_code)?.text
            findViewById<MaterialButton>(id.btn_redeem).isEnabled = !TextUtils.isEmpty(result)
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    private fun setupViews() {
        findViewById<EditText>(id.tv_promo_code).addTextChangedListener(textWatcher)
        // Assigning a new array replaces any input filters the layout had set on this field.
        findViewById<EditText>(id.tv_promo_code).filters = arrayOf(PromoCodeInputFilter())
        findViewById<MaterialButton>(id.btn_redeem).setOnClickListener {
            var submitRedeemRequest = SubmitRedeemRequest()
            submitRedeemRequest.code = findViewById<EditText>(id.tv_promo_code).text.toString()
            // Each click starts a new request, even while an earlier one is still pending.
            redeemDisposable = AppComponents.getInstance(this).sessionStore.submitRedeem(submitRedeemRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A reply with success false shows no message and leaves the screen open.
                    if (it.success) {
                        showToast(R.string.promocode_submit_success)
                        // finish is passed as the callback, so the screen closes only once
                        // ensureUserInfo invokes it.
                        PaymentHelper.ensureUserInfo(this) { finish() }
                    }
                }, object : ActivityErrorHandler(this) {
                    override fun accept(t: Throwable) {
                        if (t is ApiException) {
                            // Only this code shows the server's own message. Any other
                            // ApiException or error goes to the default handling in super.accept.
                            if (t.code == "RT_NOBEL_ERROR_6015") {
                                showToast(t.errorMessage)
                                return
                            }
                        }
                        super.accept(t)
                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code)
        setMainTitle(getString(R.string.promocode_nav_title))
        setTitleColor(R.color.textPrimary)
        setToolbarColor(R.color.color_f3f5f9)
        setStatusBarColorRes(this, R.color.color_f3f5f9)
        setupViews()
        // Focus is requested first so the delayed keyboard opens on the promo field.
        findViewById<EditText>(id.tv_promo_code).requestFocus()
        UiUtils.showKeyboardDelayed(findViewById<EditText>(id.tv_promo_code)!!)
        // Tapping the root layout outside the field hides the keyboard.
        findViewById<LinearLayout>(id.ll_root)?.setOnClickListener {
            UiUtils.hideKeyboard(findViewById<EditText>(id.tv_promo_code)!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the redeem callback from showing a toast or finishing after the activity
        // is destroyed.
        redeemDisposable?.dispose()
    }

    companion object
}
