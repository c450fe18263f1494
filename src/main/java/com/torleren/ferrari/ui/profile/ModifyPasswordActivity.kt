/*
 * Screen that asks the signed-in user for their current password before a password update.
 * onCreate sets the layout, then setupListeners wires a debounced strength check on the password
 * field; that check drives the field's error text and, through refreshButton, the continue button.
 * Continue compares the typed text with the stored password and passes it, with the cached email,
 * to ForgetEnterActivity. The forgot link opens VerificationCodeActivity for a result, and
 * onActivityResult keeps its countdown state in countDown and currentTime for the next launch.
 */
package com.torleren.ferrari.ui.profile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.ui.account.EnterEmailActivity
import com.torleren.ferrari.ui.account.ForgetEnterActivity
import com.torleren.ferrari.ui.account.VerificationCodeActivity
import com.torleren.ferrari.ui.basic.LoadingActivity

import app.ui.binding.textChanges
import app.cache.AppCache
import app.util2.CommonUtil
import app.util2.JsonUtil
import rx.transform.DebounceTransformer
import app.dialogs.AppPreferences
import app.dialogs.InputValidator

class ModifyPasswordActivity : LoadingActivity() {

    @SuppressLint("CheckResult")
    private fun setupListeners() {
        findViewById<TextView>(id.tvTips).visibility = View.GONE
        // Each debounced emission stores the new passwordValid before the subscriber reads it.
        // Error state and button therefore follow the settled text, not every keystroke.
        findViewById<TextInputEditText>(id.etPassword)
            .textChanges()
            .compose(DebounceTransformer())
            .map {
                passwordValid = InputValidator.isStrongPassword(it.toString())
                passwordValid
            }.subscribe {
                // No error shows until the field has had focus at least once. Before that the
                // error is switched off even for a weak or empty value.
                if (passwordFocused) {
                    if (!passwordValid) {
                        findViewById<TextInputLayout>(id.layoutPassword).run {
                            isErrorEnabled = true
                            error = resources.getString(R.string.at_least_characters)
                        }
                    } else {
                        findViewById<TextInputLayout>(id.layoutPassword).isErrorEnabled = false
                    }
                } else {
                    findViewById<TextInputLayout>(id.layoutPassword).isErrorEnabled = false
                }
                // Runs on every debounced change, whichever branch above was taken, so the button
                // always matches the latest passwordValid.
                refreshButton()
            }
        // The flag is only ever set, never cleared, so errors stay visible after the field loses
        // focus.
        findViewById<TextInputEditText>(id.etPassword).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) passwordFocused = true
        }

        findViewById<MaterialButton>(id.btn_continue).setOnClickListener {
            if (!CommonUtil.isNetworkConnected(this)) {
                showToast(R.string.net_error)
                return@setOnClickListener
            }
            // The stored value is compared with the JSON form of the typed text, not the raw text.
            // Any mismatch stops here with a retype prompt.
            if (AppPreferences.getUserPsw(this)
                != JsonUtil.toJson(findViewById<TextInputEditText>(id.etPassword).text.toString())
            ) {
                showToast(R.string.retype_original_password)
                return@setOnClickListener
            }
            // With no cached user or email, the elvis return ends the click with no navigation and
            // no message.
            startActivity(ForgetEnterActivity.createIntent(
                this,
                EnterEmailActivity.EmailEntryType.TYPE_UPDATE_PSW.value,
                AppCache.getUserInfo(this)?.email ?: return@setOnClickListener,
                findViewById<TextInputEditText>(id.etPassword).text.toString()
            ))
        }

        findViewById<TextView>(id.tv_forget).setOnClickListener {
            if (!CommonUtil.isNetworkConnected(this)) {
                showToast(R.string.net_error)
                return@setOnClickListener
            }
            val email = AppCache.getUserInfo(this)?.email ?: return@setOnClickListener
            // Request code 1024 must match the check in onActivityResult. The last countdown
            // values, or 0 when none came back, let the verification screen resume an earlier
            // countdown.
            startActivityForResult(
                VerificationCodeActivity.createIntent(this, email, null, countDown ?: 0, currentTime ?: 0L),
                1024
            )
        }
    }

    /**
     * Mirrors passwordValid onto both the continue button's enabled state and its icon.
     */
    private fun refreshButton() {
        findViewById<MaterialButton>(id.btn_continue).isEnabled = passwordValid
        // Drawable resource ids for the enabled and disabled continue icon
        if (passwordValid) {
            findViewById<ImageView>(id.iv_continue).setImageResource(R.drawable.icon_continue_enable)
        } else {
            findViewById<ImageView>(id.iv_continue).setImageResource(R.drawable.icon_continue_disable)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_old_password)
        setTitleById(R.string.title_update_password)
        setupListeners()
    }

    /**
     * Becomes true the first time the password field gains focus, and gates error display.
     */
    private var passwordFocused: Boolean = false
    private var passwordValid = false
    /**
     * Countdown state returned by VerificationCodeActivity. These are nullable because
     * onActivityResult assigns them through data?, which gives null when no Intent comes back.
     */
    private var countDown: Int? = 0
    private var currentTime: Long? = 0L

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes or a non-OK result leave the previous countdown values unchanged.
        if (requestCode == 1024 && resultCode == Activity.RESULT_OK) {
            countDown = data?.getIntExtra("count_down", 0)
            currentTime = data?.getLongExtra("current_time", 0L)
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ModifyPasswordActivity::class.java))
        }
    }
}
