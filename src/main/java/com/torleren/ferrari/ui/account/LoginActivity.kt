/*
 * Drives an e-mail and password sign-in screen. Debounced text streams from both fields run
 * through validators that store each field's validity in shared flags, and the combined result
 * enables or disables the sign-in button. Focus listeners decide when inline errors may appear, so
 * a field shows no error until it has once gained focus. A throttled sign-in click passes both
 * texts and the page number from the launching intent to LoginUtil, and any error code it returns
 * is shown on the e-mail field. A preference read in onCreate decides whether the forgot-password
 * link and a password visibility toggle are shown.
 */
package com.torleren.ferrari.ui.account

import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import io.reactivex.disposables.Disposable
import com.jakewharton.rxbinding3.view.clicks
import com.google.android.material.textfield.TextInputLayout
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.LoadingActivity
import app.errors.ErrorCode
import kotlinx.android.synthetic.main.activity_login_v2.*
import io.reactivex.android.schedulers.AndroidSchedulers
import app.ui.binding.textChanges
import rx.transform.DebounceTransformer
import rx.transform.ThrottleFirstTransformer
import app.dialogs.AppPreferences
import app.dialogs.InputValidator
import app.dialogs.LoginUtil
import app.dialogs.UiUtils

class LoginActivity : LoadingActivity() {
    /**
     * The validators write these validity flags and both streams read them, so each stream's
     * result also reflects the other field's last check.
     */
    private var passwordValid = false
    private var emailDisposable: Disposable? = null
    private var passwordDisposable: Disposable? = null
    private var signInDisposable: Disposable? = null
    /**
     * Each is set when its field first gains focus and is never reset; until then the matching
     * update*Error method keeps that field's error hidden.
     */
    private var emailFocused = false
    private var passwordFocused = false
    private var forgotPwdEnabled = false
    private var emailValid = false
    /**
     * Holds the launching intent's "page" extra, or -1 when it is absent; it is assigned after
     * bindInputs but only read when sign-in is clicked.
     */
    private var page: Int = -1

    private fun bindInputs() {
        // Each debounced change re-validates the e-mail, and the button is enabled only when both
        // the e-mail and password flags are true.
        emailDisposable = etEmail.textChanges()
            .compose(DebounceTransformer())
            .map(this::validateEmail)
            .subscribe { updateSignInButton(it && emailValid) }

        // The filter is set before the stream, so every edit passes through PasswordInputFilter,
        // including text set in code.
        etPassword.filters = arrayOf(PasswordInputFilter())
        passwordDisposable = etPassword.textChanges()
            .compose(DebounceTransformer())
            .map(this::validatePassword)
            .subscribe { updateSignInButton(it && emailValid) }

        etEmail.setOnFocusChangeListener { _, hasFocus ->
            Log.d(TAG, "etEmail hasFocus: $hasFocus")
            if (hasFocus) {
                emailFocused = true
            }
        }
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            Log.d(TAG, "etPassword hasFocus: $hasFocus")
            if (hasFocus) {
                passwordFocused = true
            }
        }

        if (!forgotPwdEnabled){
            // Touching the password field fills in the default password once the e-mail is valid.
            viewPassword.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (emailValid) {
                        etPassword.setText("PASSWORD_PLACEHOLDER")
                        updateSignInButton(true)
                    }
                    // Returning true consumes every touch on viewPassword, whether or not the
                    // e-mail is valid.
                    return true
                }
            })
        }

        signInDisposable = btnSignIn.clicks()
                .compose(ThrottleFirstTransformer())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    UiUtils.hideKeyboard(btnSignIn)
                    // Both fields are read at click time rather than taken from the validated
                    // streams, and page is passed exactly as it was read from the intent.
                    LoginUtil.loginOauthWithEmail(
                        etEmail.text.toString(),
                        etPassword.text.toString(),
                        null,
                        null,
                        "ACCOUNT_LOGIN",
                        this, page
                    ) { errCode: String -> showEmailError(errCode) }
                }

        tvForgotPwd.clicks()
                .compose(ThrottleFirstTransformer())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Opens EnterEmailActivity in its forget-password mode; this screen is not
                    // finished and stays beneath it.
                    startActivity(
                        EnterEmailActivity.createIntent(this, EnterEmailActivity.EmailEntryType.TYPE_FORGET_PSW.value)
                    )
                }
    }

    // Rejects whitespace-only input and anything that would make the text longer than 31 characters.
    private class PasswordInputFilter : InputFilter {
        /**
         * For example, a dest of length 30 with no selection (dstart == dend) and a 2-character
         * paste gives 30 - 0 + 2 = 32 > 31, so nothing is inserted. A deletion's empty source hits
         * the first branch and returns the same empty replacement.
         */
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
            if(source != null && TextUtils.isEmpty(source.trim())){
                return ""
            }
            // The text kept outside [dstart, dend) plus the source must fit in 31 characters; a
            // longer insertion is dropped whole. A null source inserts nothing.
            return if(source == null || (dest?.length ?: 0) - (dend - dstart) + (end - start) > 31) "" else source
        }
    }

    private fun validateEmail(email: CharSequence?): Boolean {
        // The text is trimmed before the check, so surrounding spaces do not make an address
        // invalid.
        emailValid = InputValidator.isValidEmail(email?.trim()?.toString())
        updateEmailError(email)

        if (!emailValid) {
            // Clearing the password fires the password stream, which re-validates the now-empty
            // password and refreshes the button.
            etPassword.setText("")
        }

        return emailValid && passwordValid
    }

    private fun validatePassword(password: CharSequence?): Boolean {
        passwordValid = InputValidator.isLetterPassword(password?.trim()?.toString())
        updatePasswordError()

        return passwordValid && emailValid
    }

    private fun updateSignInButton(enable: Boolean) {
        btnSignIn.isEnabled = enable
    }

    private fun updateEmailError(email: CharSequence?) {
        if (emailFocused) {
            if (!emailValid) {
                // Invalid input of 4 characters or fewer leaves the error state as it was, so a
                // partial entry such as "ab@c" shows nothing new while typing.
                if (email != null && email.length > 4) {
                    layoutEmail.isErrorEnabled = true;
                    layoutEmail.error = resources.getString(R.string.invalid_email)
                }
            } else {
                layoutEmail.isErrorEnabled = false;
            }
        } else {
            layoutEmail.isErrorEnabled = false;
        }
    }

    private fun updatePasswordError() {
        if (passwordFocused) {
            // Unlike the e-mail error, this one appears for any invalid password, even an empty
            // one, once the field has had focus.
            if (!passwordValid) {
                layoutPassword.isErrorEnabled = true
                layoutPassword.error = resources.getString(R.string.at_least_characters)
            } else {
                layoutPassword.isErrorEnabled = false;
            }
        } else {
            layoutPassword.isErrorEnabled = false;
        }
    }

    /**
     * Shows login failures returned by LoginUtil; the code is mapped to text by
     * ErrorCode.messageOf and shown whatever the focus flags say.
     */
    private fun showEmailError(error: String) {
        layoutEmail.isErrorEnabled = true
        layoutEmail.error = ErrorCode.messageOf(error);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_v2)
        setTitleText(getString(R.string.log_in))

        bindInputs()

        page = intent.getIntExtra("page", -1)

        etEmail.requestFocus()
        UiUtils.showKeyboardDelayed(etEmail)

        ll_root.setOnClickListener {
            UiUtils.hideKeyboard(etEmail)
        }
        forgotPwdEnabled = AppPreferences.isLoginPasswordEnter(this)
        // Switches the password field to normal typing with a visibility toggle and a counter; the
        // cursor drawable call exists only from Android Q.
        if (forgotPwdEnabled){
            tvForgotPwd.visibility = View.VISIBLE
            viewPassword.visibility = View.GONE
            etPassword.isFocusable = true
            etPassword.isFocusableInTouchMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                etPassword.setTextCursorDrawable(getDrawable(R.drawable.cursor_color))
            }
            layoutPassword.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            layoutPassword.isCounterEnabled = true;
            layoutPassword.isErrorEnabled = true;
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the stored subscriptions after the base class teardown has run.
        emailDisposable?.dispose()
        passwordDisposable?.dispose()
        signInDisposable?.dispose()
    }

    companion object {
        private const val TAG = "LoginActivity"
    }

}
