/*
 * Runs the email verification step for two flows: registration, when a password extra is present,
 * and password reset, when it is absent. initState reads the email, password and resend cooldown
 * (countDown plus the time it was recorded), requests a code at once, and wires the code input and
 * the resend button. A completed code goes either to registerAccount, which registers and then
 * logs in, or to verifyPassword, which leads to ForgetEnterActivity. The cooldown is carried
 * across recreation by onSaveInstanceState and returned to the caller through finish's result
 * intent. startCountDown turns it into remaining seconds. Every subscription is kept in a
 * disposable and disposed in onDestroy.
 */
package com.torleren.ferrari.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.PasswordVerifyRequest
import com.torleren.ferrari.net.service.model.request.RegisterRequest
import com.torleren.ferrari.net.service.model.request.VerificationCodeRequest
import com.torleren.ferrari.ui.basic.LoadingActivity
import app.config.AppComponents
import app.auth.ActivityTracker
import app.dialogs.AppPreferences
import app.dialogs.LoginUtil
import app.errors.ApiException
import app.errors.ErrorCode
import app.error.ActivityErrorHandler
import kotlinx.android.synthetic.main.activity_verification_code.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class VerificationCodeActivity : LoadingActivity() {
    private var sendCodeDisposable: Disposable? = null
    private var verifyDisposable: Disposable? = null
    private var registerDisposable: Disposable? = null

    private var email: String? = null
    private var password: String? = null
    /**
     * Seconds left on the resend cooldown at startTime. A value of 3 or more is resumed as a live
     * cooldown, and anything lower starts a fresh one.
     */
    private var countDown: Int? = null
    /**
     * Wall-clock milliseconds at which countDown was recorded. startCountDown subtracts the time
     * elapsed since then.
     */
    private var startTime: Long? = null
    private var timerDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_code)
        setTitleText("")
        initState(savedInstanceState)
    }

    private fun initState(savedInstanceState: Bundle?) {
        email = intent.getStringExtra(PARAM_EMAIL)
        password = intent.getStringExtra(PARAM_PASSWORD)
        // Saved state takes precedence over the intent extras, so a recreated screen resumes from
        // its last saved cooldown.
        countDown = if (savedInstanceState != null) {
            savedInstanceState.getInt(STATUS_COUNT_DOWN)
        } else {
            intent.getIntExtra(PARAM_COUNT_DOWN, 0)
        }
        startTime = if (savedInstanceState != null) {
            savedInstanceState.getLong(STATUS_CURRENT_TIME)
        } else {
            intent.getLongExtra(PARAM_CURRENT_TIME, 0)
        }
        // Runs on every creation. If a cooldown is still live, this only restarts the timer and
        // sends nothing.
        requestVerificationCode()
        ver_code.mCompleteListener = {
            verifyCode(it)
        }
        tv_sendCode.setOnClickListener {
            requestVerificationCode()
        }
    }

    private fun verifyCode(verificationCode: String) {
        // A non-empty password marks the registration flow; otherwise the code is checked as a
        // password-reset code.
        if (!password.isNullOrEmpty()) {
            registerAccount(verificationCode)
        } else {
            verifyDisposable = AppComponents.getInstance(this).sessionStore
                .verifyPassword(
                    PasswordVerifyRequest(
                        email ?: return,
                        verificationCode
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Closes any open EnterEmailActivity before moving on to the reset screen.
                    ActivityTracker.finishActivitiesOf(EnterEmailActivity::class.java)
                    openForgetEnter(verificationCode)
                }, ActivityErrorHandler(this))
        }
    }

    private fun openForgetEnter(verificationCode: String) {
        // On the path from verifyCode the password is empty, so this resolves to TYPE_FORGET_PSW.
        val entryType = if (password.isNullOrEmpty()) {
            EnterEmailActivity.EmailEntryType.TYPE_FORGET_PSW
        } else {
            EnterEmailActivity.EmailEntryType.TYPE_REGISTER
        }.value
        startActivity(
            Intent(this, ForgetEnterActivity::class.java)
                .putExtra(PARAM_ACCOUNT, email)
                .putExtra(PARAM_VERIFICATION_CODE, verificationCode)
                .putExtra(PARAM_FROM_TYPE, entryType)
        )
        finish()
    }

    private fun loginAccount() {
        // Logs in with the email and password that were just registered. The string tag and the
        // remaining arguments are passed as they stand.
        LoginUtil.loginOauthWithEmail(
            email ?: return,
            password,
            null,
            null,
            "ACCOUNT_LOGIN",
            this,
            0,
            {}
        )
    }

    private fun registerAccount(verificationCode: String) {
        showLoading()
        registerDisposable = AppComponents.getInstance(this).sessionStore
            .register(
                RegisterRequest(
                    email ?: return,
                    password ?: return,
                    verificationCode
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The password is stored only when success is true, but loginAccount runs whenever
                // the call emits.
                if (it.success) {
                    AppPreferences.setUserPsw(this, password ?: "")
                }
                dismissLoading()
                loginAccount()
            },
                object : ActivityErrorHandler(this) {
                    override fun accept(t: Throwable) {
                        super.accept(t)
                        // In addition to the default handling, an error code containing either
                        // listed ErrorCode value adds a register-failure toast.
                        if (t is ApiException && (t.code.orEmpty().contains(ErrorCode.RT_NOBEL_ERROR_1001.code) || t.code.orEmpty().contains(
                                ErrorCode.RT_NOBEL_ERROR_1003.code
                            ))
                        ) {
                            showToast(getString(R.string.register_fail))
                        }
                        dismissLoading()
                    }
                })
    }

    private fun requestVerificationCode() {
        // Example: countDown 45 saved 10 s ago resumes the timer at 35 s without requesting a new
        // code.
        if ((countDown ?: 0) >= 3) { //倒计数
            startCountDown()
            return
        }
        tv_sendCode.text = getString(R.string.sending_verification_code)
        val request = if (password.isNullOrEmpty()) {
            VerificationCodeRequest(email ?: return)
        } else {
            VerificationCodeRequest(
                email ?: return,
                password ?: return
            )
        }
        sendCodeDisposable = AppComponents.getInstance(this).sessionStore.verifyCode(
            request
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The cooldown starts whenever the call emits, even when success is false. The
                // toast appears only on success.
                startCountDown()
                if (it.success) {
                    showLongToast(this, getString(R.string.toast_veri_tip) + " " + email + getString(R.string.verification_5_minutes))
                }
            }, object : ActivityErrorHandler(this) {
                override fun accept(t: Throwable) {
                    super.accept(t)
                    // Re-enables the button and stops any running timer, so the user can retry at
                    // once.
                    resetSendCodeButton()
                    tv_sendCode.text = getString(R.string.resend_verification_code)
                }
            })
    }

    private fun resetSendCodeButton() {
        tv_sendCode.apply {
            text = getString(R.string.resend_verification_code)
            setTextColor(getColor(R.color.btn_white_foreground))
            isEnabled = true
        }
        timerDisposable?.dispose()
    }

    private fun showLongToast(context: Context, message: String) {
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_LONG).show()
    }

    private fun startCountDown() {
        //重新计算一次倒计时
        val remainingSeconds = if ((countDown ?: 0) >= 3) {
            ((countDown ?: 0).toLong() - ((System.currentTimeMillis() - (startTime ?: 0L)) / 1000)).coerceAtLeast(0L)
        } else {
            // A fresh cooldown lasts 120 seconds.
            120L
        }
        // Emits 0 immediately and then one value per second, remainingSeconds values in total.
        // With 0 it completes at once and goes straight to the reset in doOnComplete.
        timerDisposable = Observable.intervalRange(
            0L,
            remainingSeconds,
            0L,
            1L,
            TimeUnit.SECONDS
        ).subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .take(remainingSeconds)
            .doOnNext {
                // Counts down from remainingSeconds to 1 (for example 40, 39 … 1). countDown is
                // updated on every tick so that saving or finishing captures the current value.
                val time = remainingSeconds - it
                tv_sendCode.isEnabled = false
                countDown = time.toInt()
                tv_sendCode.text = getString(R.string.time_s, time.toString())
                tv_sendCode.setTextColor(getColor(R.color.colorPrimary))
            }
            .doOnComplete {
                // Zero is below the resume threshold, so the next request sends a new code.
                countDown = 0
                resetSendCodeButton()
            }
            .subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        timerDisposable?.dispose()
        sendCodeDisposable?.dispose()
        verifyDisposable?.dispose()
        registerDisposable?.dispose()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs the current countDown with the time now, so a restore measures elapsed time from
        // this moment.
        outState.putInt(STATUS_COUNT_DOWN, countDown ?: 0)
        outState.putLong(
            STATUS_CURRENT_TIME,
            System.currentTimeMillis()
        )
    }

    override fun finish() {
        val result = Intent()
        // Returns the cooldown under the same keys that createIntent writes, so the caller can
        // pass it back on a later launch.
        result.putExtra(PARAM_COUNT_DOWN, countDown)
        result.putExtra(PARAM_CURRENT_TIME, System.currentTimeMillis())
        setResult(RESULT_OK, result)
        super.finish()
    }

    companion object {
        private const val PARAM_EMAIL = "email"
        private const val PARAM_PASSWORD = "password"
        private const val PARAM_COUNT_DOWN = "count_down"
        private const val PARAM_CURRENT_TIME = "current_time"
        private const val STATUS_COUNT_DOWN = "status_count_down"
        private const val STATUS_CURRENT_TIME = "status_current_time"
        private const val PARAM_ACCOUNT = "account"
        private const val PARAM_VERIFICATION_CODE = "verification_code"
        private const val PARAM_FROM_TYPE = "from_type"

        /**
         * Leave the password null for the reset flow. The extra is then never written and reads
         * back as null in initState.
         */
        fun createIntent(
            context: Context,
            email: String,
            password: String?,
            countDown: Int,
            currentTime: Long
        ): Intent {
            return Intent(context, VerificationCodeActivity::class.java).also {
                it.putExtra(PARAM_EMAIL, email)
                it.putExtra(PARAM_COUNT_DOWN, countDown)
                it.putExtra(PARAM_CURRENT_TIME, currentTime)
                if (password != null) {
                    it.putExtra(PARAM_PASSWORD, password)
                }
            }
        }
    }
}
