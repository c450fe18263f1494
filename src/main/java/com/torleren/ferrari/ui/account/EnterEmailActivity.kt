/*
 * Collects an email address for registration or password recovery, and enables Continue only once
 * the debounced text passes InputValidator.isValidEmail. onCreate reads the from_type extra that
 * createIntent sets, adjusts the title and tips, and wires the text stream and click handler
 * through bindInputs. On Continue, the session store's checkRegister runs, and its success flag
 * together with fromType chooses between ForgetEnterActivity, VerificationCodeActivity and a
 * toast. countDown and currentTime hold what VerificationCodeActivity returns under request code
 * 768, and they are handed back to it on the next launch.
 */
package com.torleren.ferrari.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Toast

import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.CheckRegisterRequest
import com.torleren.ferrari.ui.basic.BaseActivity

import app.ui.binding.textChanges
import app.config.AppComponents
import app.dialogs.InputValidator
import app.dialogs.TermsTextBuilder
import app.dialogs.UiUtils
import app.error.ActivityErrorHandler
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_enter_email.*
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.transform.DebounceTransformer

class EnterEmailActivity : BaseActivity() {

    /**
     * Holds only the checkRegister call started by the latest Continue click; a new click
     * overwrites it and onDestroy disposes it.
     */
    private var subscription: Disposable? = null

    /**
     * Read from the from_type extra with a default of 0, so a launch without the extra behaves as
     * TYPE_REGISTER.
     */
    private var fromType: Int? = null
    private var emailValid = false
    /**
     * Turns true the first time the field gains focus and is never reset, so no error is shown
     * before that.
     */
    private var emailFocused = false

    /**
     * Both start at zero and are replaced only by a RESULT_OK for request 768.
     */
    private var countDown: Int? = 0
    private var currentTime: Long? = 0L

    /**
     * The Int values travel as the from_type extra; this screen branches on REGISTER and
     * FORGET_PSW, and ForgetEnterActivity also branches on UPDATE_PSW.
     */
    enum class EmailEntryType(val value: Int) {
        TYPE_REGISTER(0),
        TYPE_FORGET_PSW(1),
        TYPE_UPDATE_PSW(2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_email)

        fromType = intent.getIntExtra("from_type", 0)

        var title = getString(R.string.forgot_password)
        // Only registration shows the terms text, and LinkMovementMethod makes its links respond
        // to taps; every other type keeps the forgot-password title.
        if (fromType == EmailEntryType.TYPE_REGISTER.value) {
            val spannableString = TermsTextBuilder.buildTermsText(this)
            tvTips1.visibility = View.VISIBLE
            tvTips1.text = spannableString
            tvTips1.movementMethod = LinkMovementMethod.getInstance()
            title = getString(R.string.register_account)
            tvTips.text = getString(R.string.sign_up_tips)
        }
        setTitleText(title)

        bindInputs()
        etEmail.requestFocus()
        UiUtils.showKeyboardDelayed(etEmail)
    }

    override fun onDestroy() {
        super.onDestroy()
        subscription?.dispose()
    }

    private fun bindInputs() {
        // Each debounced edit recomputes validity, which also updates the error state, and the
        // Boolean result then drives the button.
        etEmail.textChanges().compose(DebounceTransformer())
            .map { text -> validateEmail(text.toString()) }
            .subscribe { isValid ->
                updateContinueButton(isValid)
            }
        etEmail.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) emailFocused = true
        }
        btn_continue.setOnClickListener { onContinueClick() }
    }

    private fun validateEmail(editText: String): Boolean {
        emailValid = InputValidator.isValidEmail(editText)
        showEmailError(editText)
        return emailValid
    }

    private fun showEmailError(editText: String?) {
        if (emailFocused) {
            if (!emailValid) {
                // An invalid address shows the error only past four characters: "abcde" shows it,
                // while "abc" leaves the error state as it already was.
                if (editText != null && editText.length > 4) {
                    layoutEmail.isErrorEnabled = true
                    layoutEmail.error = resources.getString(R.string.invalid_email)
                }
            } else {
                layoutEmail.isErrorEnabled = false
            }
        } else {
            layoutEmail.isErrorEnabled = false
        }
    }

    private fun updateContinueButton(isValid: Boolean) {
        btn_continue.isEnabled = isValid
        if (isValid) {
            iv_continue.setImageResource(R.drawable.icon_continue_enable)
        } else {
            iv_continue.setImageResource(R.drawable.icon_continue_disable)
        }
    }

    private fun onContinueClick() {
        AppComponents.getInstance(this).refresh()
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the toasts and activity launches happen; failures go to ActivityErrorHandler.
        subscription = AppComponents.getInstance(this)
            .sessionStore
            .checkRegister(CheckRegisterRequest(etEmail.text.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ basicResponse -> if (basicResponse.success) {
                // A success flag with FORGET_PSW shows a toast and stays; any other success opens
                // ForgetEnterActivity. A failed flag with REGISTER shows a toast; any other
                // failure opens the verification code screen.
                if (fromType != null && fromType == EmailEntryType.TYPE_FORGET_PSW.value) {
                    Toast.makeText(this, R.string.email_no_regitster, Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                goToForgetEnter()
            } else {
                if (fromType != null && fromType == EmailEntryType.TYPE_REGISTER.value) {
                    Toast.makeText(this, R.string.email_used, Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                goToVerificationCode()
            } }, ActivityErrorHandler(this))
    }

    private fun goToForgetEnter() {
        // Always passes TYPE_REGISTER and a null password, so ForgetEnterActivity shows its
        // set-password title; this screen then finishes.
        startActivity(
            ForgetEnterActivity.createIntent(
                this, EmailEntryType.TYPE_REGISTER.value,
                etEmail.text.toString(), null
            )
        )
        finish()
    }

    private fun goToVerificationCode() {
        // Returns without launching if the email text is null; request code 768 lets
        // onActivityResult keep the countdown state for the next launch.
        startActivityForResult(
            VerificationCodeActivity.createIntent(
                this, etEmail.text?.toString() ?: return,
                null,
                countDown ?: 0,
                currentTime ?: 0L
            ), 768
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 768 && resultCode == Activity.RESULT_OK) {
            // A null data Intent gives null for both fields, and the elvis defaults in
            // goToVerificationCode turn that back into 0.
            countDown = data?.getIntExtra("count_down", 0)
            currentTime = data?.getLongExtra("current_time", 0L)
        }
    }

    companion object {

        fun createIntent(context: Context, fromType: Int): Intent {
            return Intent(context, EnterEmailActivity::class.java).apply {
                putExtra("from_type", fromType)
            }
        }
    }
}
