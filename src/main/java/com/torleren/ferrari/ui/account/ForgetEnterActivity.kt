/*
 * Lets the user type a new password twice and submits it in one of three ways chosen by the
 * from_type extra: a reset with a verification code, a hand-off to VerificationCodeActivity for
 * registration, or an update that needs the old password. Two debounced text streams set
 * passwordValid and repeatValid, and btnConfirm is enabled only while both hold; the repeat field
 * is re-checked each time the first field changes. A reset ends by clearing the cached session and
 * social logins and showing PageStatusActivity. An update does the same on a success flag and also
 * finishes ModifyPasswordActivity and SettingActivityV2 through ActivityTracker.
 */
package com.torleren.ferrari.ui.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter

import com.facebook.login.LoginManager
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.PasswordEnterRequest
import com.torleren.ferrari.net.service.model.request.UpdatePwdRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.profile.ModifyPasswordActivity
import com.torleren.ferrari.ui.profile.SettingActivityV2

import app.ui.binding.textChanges
import app.cache.AppCache
import app.auth.ActivityTracker
import app.auth.GoogleLogin
import app.config.AppComponents
import app.dialogs.AppPreferences
import app.dialogs.InputValidator
import io.reactivex.disposables.Disposable
import app.error.ActivityErrorHandler
import kotlinx.android.synthetic.main.activity_modify_password.*
import io.reactivex.Observable
import app.util2.JsonUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.transform.DebounceTransformer
import rx.transform.MainThreadTransformer

class ForgetEnterActivity : LoadingActivity() {

    /**
     * Each subscription holds the latest request of its kind, and both are disposed in onDestroy.
     */
    private var verifySubscription: Disposable? = null

    private var resetSubscription: Disposable? = null

    private var passwordValid = false
    private var repeatValid = false
    /**
     * Both focus flags turn true on first focus and are never reset; until then validation runs
     * without showing errors.
     */
    private var passwordFocused = false
    private var repeatFocused = false
    /**
     * Defaults to 0, which is TYPE_REGISTER, when the extra is absent.
     */
    private var fromType: Int? = null

    /**
     * Filled from a RESULT_OK for request 512 and passed back when registration launches
     * VerificationCodeActivity again.
     */
    private var countDown: Int? = 0
    private var currentTime: Long? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)

        // A value outside the three types sets no title here, and onConfirmClick then matches no
        // branch and does nothing.
        fromType = getIntent().getIntExtra("from_type", 0)
        if (fromType == EnterEmailActivity.EmailEntryType.TYPE_FORGET_PSW.value) {
            setTitleText(getString(R.string.set_new_password))
        } else if (fromType == EnterEmailActivity.EmailEntryType.TYPE_REGISTER.value) {
            setTitleText(getString(R.string.set_password))
        } else if (fromType == EnterEmailActivity.EmailEntryType.TYPE_UPDATE_PSW.value) {
            setTitleText(getString(R.string.title_update_password))
        }

        // Read once and captured by the confirm click listener below, so that listener works with
        // these launch-time values.
        val account: String? = intent.getStringExtra("account")
        val verifyCode: String? = intent.getStringExtra("verification_code")
        val password: String? = intent.getStringExtra("password")

        // The mapped result is discarded; passwordValid holds the outcome. The repeat is checked
        // again against the new password, and btnConfirm follows either field's change.
        etPassword.textChanges().compose(DebounceTransformer())
            .map { text -> onPasswordTextChanged(text) }
            .doOnNext { onRepeatTextChanged(etRepeatPassword.text.toString()) }
            .doOnNext { updateConfirmButton() }
            .subscribe()
        etPassword.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) passwordFocused = true
        }

        etRepeatPassword.textChanges().compose(DebounceTransformer())
            .map { text -> onRepeatTextChanged(text) }
            .doOnNext { valid -> updateConfirmButton() }
            .subscribe()
        etRepeatPassword.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) repeatFocused = true
        }

        btnConfirm.setOnClickListener { onConfirmClick(account, verifyCode, password) }

        // Both filters drop a typed lone space and any edit whose end is at position 31 or beyond.
        etPassword.filters = arrayOf<InputFilter>(PasswordInputFilter())
        etRepeatPassword.filters = arrayOf<InputFilter>(RepeatPasswordInputFilter())
    }

    override fun onDestroy() {
        super.onDestroy()

        verifySubscription?.dispose()
        resetSubscription?.dispose()
    }

    /**
     * Any value that fails isStrongPassword shows the same at-least-characters message once the
     * field has had focus.
     */
    private fun onPasswordTextChanged(text: CharSequence) {
        passwordValid = InputValidator.isStrongPassword(text.toString())
        if (passwordFocused) {
            if (!passwordValid) {
                layoutPassword.isErrorEnabled = true
                layoutPassword.error = resources.getString(R.string.at_least_characters)
            } else {
                layoutPassword.isErrorEnabled = false
            }
        } else {
            layoutPassword.isErrorEnabled = false
        }
    }

    private fun onRepeatTextChanged(text: CharSequence): Boolean {
        // Valid only if the trimmed repeat passes the strength check and the untrimmed repeat
        // equals the first field exactly.
        repeatValid = (InputValidator.isStrongPassword(text.toString().trim()) && text.toString() == etPassword.getText().toString())
        // Unlike the password field, the error is left untouched while this field has never had
        // focus.
        if (repeatFocused) {
            if (!repeatValid) {
                layoutRepeatPassword.isErrorEnabled = true
                layoutRepeatPassword.error = resources.getString(R.string.passwords_not_match)
            } else {
                layoutRepeatPassword.isErrorEnabled = false
            }
        }
        return repeatValid
    }

    private fun updateConfirmButton() {
        btnConfirm.isEnabled = passwordValid && repeatValid
    }

    private fun onConfirmClick(account: String?, verificationCode: String?, password: String?) {
        // FORGET_PSW stops when the new password matches the stored one or when account or code is
        // null. REGISTER makes no server call here and hands the password to
        // VerificationCodeActivity. UPDATE_PSW needs both the account and the old password extra.
        if (fromType == EnterEmailActivity.EmailEntryType.TYPE_FORGET_PSW.value) {
            if (!isPasswordSameAsOld()) {
                if (account == null) {
                    return
                }
                if (verificationCode == null) {
                    return
                }
                checkAccountAndReset(account, verificationCode)
            }
        } else if (fromType == EnterEmailActivity.EmailEntryType.TYPE_REGISTER.value) {
            // Request code 512 routes the returned countdown state into onActivityResult.
            startActivityForResult(
                VerificationCodeActivity.createIntent(
                    this, account ?: return, etPassword.text.toString(),
                    countDown ?: 0, currentTime ?: 0L
                ), 512
            )
        } else if (fromType == EnterEmailActivity.EmailEntryType.TYPE_UPDATE_PSW.value && !isPasswordSameAsOld()) {
            updatePassword(account ?: return, password ?: return)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 512 && resultCode == Activity.RESULT_OK) {
            this.countDown = data?.getIntExtra("count_down", 0)
            this.currentTime = data?.getLongExtra("current_time", 0L)
        }
    }

    private fun checkAccountAndReset(account: String, verifyCode: String) {
        // The email check is wrapped in an Observable, so an invalid account becomes an error in
        // the chain and reaches ActivityErrorHandler without any request being sent.
        verifySubscription = Observable.just(InputValidator.isValidEmail(account))
            .compose(MainThreadTransformer())
            .flatMap { isValid -> buildResetRequest(account, verifyCode, isValid) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ basicResponse -> onResetSuccess(basicResponse) }, ActivityErrorHandler(this))
    }

    private fun buildResetRequest(
        account: String,
        verifyCode: String,
        isValid: Boolean
    ): Observable<BasicResponse> {
        // RxJava turns an exception thrown inside the flatMap function into an onError signal for
        // the subscriber.
        if (!isValid) {
            throw Throwable("")
        }

        return AppComponents.getInstance(this)
            .sessionStore
            .enterPassword(
                PasswordEnterRequest(
                    account,
                    etPassword.text.toString(),
                    verifyCode
                )
            )
    }

    /**
     * Any emitted response leads to finishWithSuccess; the success flag is not read here.
     */
    private fun onResetSuccess(basicResponse: BasicResponse) {
        finishWithSuccess()
    }

    private fun isPasswordSameAsOld(): Boolean {
        // The new password goes through JsonUtil.toJson before the comparison, so a match needs
        // the stored value in that same form; on a match the toast tells the user, and the caller
        // stops.
        if (JsonUtil.toJson(etPassword.getText().toString()) == AppPreferences.getUserPsw(this)) {
            showToast(getString(R.string.two_newpassword_same))
            return true
        }
        return false
    }

    private fun finishWithSuccess() {
        // Session data is cleared before the status screen launches and this activity finishes.
        clearSessionData()
        PageStatusActivity.launch(this, PageStatusActivity.Status.SUCCESSFULLY_MODIFIED.code)
        finish()
    }

    private fun clearSessionData() {
        // Logs out of Facebook and Google, then writes null over the cached account, orders, cards
        // and token.
        LoginManager.getInstance().logOut()
        GoogleLogin.signOut()

        AppCache.apply {
            saveAccount(this@ForgetEnterActivity, null)
            saveOrders(this@ForgetEnterActivity, null)
            saveCards(this@ForgetEnterActivity, null)
            saveToken(this@ForgetEnterActivity, null)
        }
    }

    private fun updatePassword(account: String, oldPassword: String) {
        // The loading indicator shown here is dismissed in both onUpdateSuccess and the error
        // handler below.
        showLoading()
        resetSubscription = AppComponents.getInstance(this)
            .sessionStore
            .updatePassword(
                UpdatePwdRequest(
                    account,
                    oldPassword,
                    etPassword.text?.toString() ?: return
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ basicResponse -> onUpdateSuccess(basicResponse) }, object : ActivityErrorHandler(this) {
                // Keeps the base error handling and also dismisses the loading indicator.
                override fun accept(throwable: Throwable) {
                    super.accept(throwable)
                    dismissLoading()
                }
            })
    }

    private fun onUpdateSuccess(basicResponse: BasicResponse) {
        dismissLoading()
        // When the success flag is false, only the loading indicator is dismissed and this screen
        // stays open.
        if (basicResponse.success) {
            clearSessionData()
            ActivityTracker.finishActivitiesOf(
                ModifyPasswordActivity::class.java
            )
            ActivityTracker.finishActivitiesOf(
                SettingActivityV2::class.java
            )
            PageStatusActivity.launch(
                this,
                PageStatusActivity.Status.SUCCESSFULLY_MODIFIED.code
            )
        }
    }

    companion object {

        /**
         * The password extra is read only on the UPDATE_PSW path, where it is sent as the old
         * password; it may be null.
         */
        fun createIntent(
            context: Context,
            fromType: Int,
            account: String,
            password: String?
        ): Intent {
            val intent = Intent(context, ForgetEnterActivity::class.java)
            intent.putExtra("from_type", fromType)
            intent.putExtra("account", account)
            intent.putExtra("password", password)
            return intent
        }
    }
}
