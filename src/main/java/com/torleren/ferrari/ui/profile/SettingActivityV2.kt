/*
 * Shows and edits the signed-in user's profile settings, reading the cached user info from
 * AppCache once in initViews when the screen is created. The nickname field and the modify icon
 * share isEditingName: focus changes set it and the icon click reads it to either start an edit or
 * save the name. Other rows open the address picker (answered under request code 0x120), sign out
 * after a confirmation, start a password change, and on Android 13+ pick a per-app language. The
 * password flow sends countDownSeconds and currentTime to the verification screen and stores what
 * it returns under code 0x500, so the next visit can continue the countdown.
 */
package com.torleren.ferrari.ui.profile

import android.annotation.SuppressLint
import android.app.LocaleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.auth.GoogleLogin
import app.auth.SystemInfoUtil
import app.auth.UserInfoUpdater
import broadcast.BroadcastAction
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import app.cache.AppCache
import app.dialogs.AppPreferences
import app.dialogs.UiUtils
import com.facebook.login.LoginManager
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.account.VerificationCodeActivity
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.main.MainActivity
import java.util.Locale
import com.jakewharton.rxbinding3.view.clicks

class SettingActivityV2 : LoadingActivity() {
    /**
     * Set only by the name field's focus listener; the modify icon click reads it to choose
     * between saving and starting an edit.
     */
    private var isEditingName: Boolean = false
    /**
     * Last name shown or sent, compared with the edited text so an unchanged name is not sent
     * again.
     */
    private var displayName: String? = null
    /**
     * Nullable because getIntExtra on a null result Intent yields null here; callers fall back to
     * 0.
     */
    private var countDownSeconds: Int? = 0
    private var currentTime: Long? = 0

    @SuppressLint("CheckResult")
    private fun initViews() {
        val userInfo = AppCache.getUserInfo(this)
        val email = userInfo?.email
        val nickName = userInfo?.nickName
        displayName = if (nickName.isNullOrEmpty()) email?.split("@")?.get(0) else nickName
        findViewById<EditText>(R.id.edit_name).setText(displayName)
        findViewById<TextView>(R.id.tv_email).text = email

        val locale = userInfo?.locale
        // A null or empty locale shows the continent hint instead.
        findViewById<TextView>(R.id.tv_address).text = locale.takeUnless {
            it.isNullOrEmpty()
        } ?: getString(R.string.hint_continent)
        findViewById<TextView>(R.id.tv_currency).text = "USD"
        findViewById<EditText>(R.id.edit_name).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                isEditingName = true
                findViewById<ImageView>(R.id.iv_modify).setImageResource(R.drawable.icon_edit)
                // Puts the cursor after the last character; a null text counts as length 0.
                findViewById<EditText>(R.id.edit_name).setSelection(findViewById<EditText>(R.id.edit_name).text?.length ?: 0)
                UiUtils.showKeyboardDelayed(findViewById<EditText>(R.id.edit_name))

            } else {
                isEditingName = false
                UiUtils.hideKeyboard(findViewById(R.id.edit_name))
                findViewById<ImageView>(R.id.iv_modify).setImageResource(R.drawable.icon_enable_modify)
            }
        }
        // While editing, a trimmed non-empty name clears focus, which runs the focus listener to
        // hide the keyboard and restore the icon; a blank name keeps editing. Otherwise requesting
        // focus enters edit mode through the same listener.
        findViewById<ImageView>(R.id.iv_modify).setOnClickListener {
            if (isEditingName) {
                val nameNew = findViewById<EditText>(R.id.edit_name).text.toString().trim()
                if (nameNew.isNotEmpty()) {
                    findViewById<EditText>(R.id.edit_name).clearFocus()
                    if (nameNew != displayName) {
                        displayName = nameNew
                        // The result callback is ignored, and displayName already holds the new
                        // value.
                        UserInfoUpdater.updateUserInfo(nameNew, null, this) { _ -> }
                    }
                }
            } else {
                findViewById<EditText>(R.id.edit_name).requestFocus()
            }
        }
        findViewById<RelativeLayout>(R.id.rl_address).setOnClickListener {
            // Passes the currently shown address; onActivityResult writes the chosen one back for
            // request code 0x120.
            AddressSelectActivity.start(this, findViewById<TextView>(R.id.tv_address).text.toString())
        }
        // The RxBinding subscription's Disposable is dropped, which is why CheckResult is
        // suppressed. With no cached account the button opens the login page; otherwise it asks
        // for confirmation first.
        findViewById<TextView>(R.id.tv_login_out).clicks().subscribe {
            val account = AppCache.getAccount(this)
            if (account.isNullOrEmpty()) {
                LoginWebActivity.start(this, 1)
            } else {
                DialogBuilder(this)
                    .setTitle(getString(R.string.logout))
                    .setMessage(getString(R.string.alert_title_signout))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                        LoginManager.getInstance().logOut()
                        GoogleLogin.signOut()
                        AppCache.saveAccount(this, null)
                        AppCache.saveOrders(this, null)
                        AppCache.saveCards(this, null)
                        AppCache.saveToken(this, null)
                        AppPreferences.setUserPsw(this, null)
                        showToast(R.string.logged_out)
                        sendLogoutBroadcast()
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("page", 0)
                        startActivity(intent)
                        finish()
                    }.show()
            }
        }
        findViewById<RelativeLayout>(R.id.rl_change_psw).setOnClickListener {
            val loginType = AppPreferences.getLoginType(this)
            // Any login type other than "ACCOUNT_LOGIN" changes the password through an emailed
            // code; without a cached email the click does nothing.
            if (loginType != "ACCOUNT_LOGIN") {
                val info = AppCache.getUserInfo(this)
                val email = info?.email ?: return@setOnClickListener
                // Request code 0x500 matches the branch in onActivityResult that saves the
                // returned countdown state.
                startActivityForResult(VerificationCodeActivity.createIntent(this, email, null, countDownSeconds ?: 0, currentTime ?: 0), 0x500)
            } else {
                ModifyPasswordActivity.start(this)
            }
        }
        // Per-app languages through LocaleManager exist only from Android 13 (TIRAMISU), so the
        // row is hidden on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            findViewById<RelativeLayout>(R.id.rl_language).visibility = View.VISIBLE
            val applicationLocales = getSystemService(LocaleManager::class.java).applicationLocales
            // An empty list means the app follows the system language.
            if (applicationLocales.isEmpty) {
                findViewById<TextView>(R.id.tv_current_language).text = getString(R.string.my_setting_detail_language_default)
            } else {
                findViewById<TextView>(R.id.tv_current_language).text = SystemInfoUtil.getLanguageDisplayName(this, applicationLocales.toLanguageTags())
            }
            findViewById<RelativeLayout>(R.id.rl_language).setOnClickListener {
                val languageDisplayNames = SystemInfoUtil.getLanguageDisplayNames(this)
                // Index of the displayed name in the list, or -1 when it is not found, which
                // leaves no item checked.
                var checkedItem = languageDisplayNames.indexOf(findViewById<TextView>(R.id.tv_current_language).text)
                DialogBuilder(this)
                    .setTitle(R.string.my_setting_detail_language)
                    .setSingleChoiceItems(languageDisplayNames, checkedItem) { _, which ->
                        checkedItem = which
                    }.setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        // The first entry stands for the system default language
                        if (checkedItem == 0) {
                            getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.getEmptyLocaleList()
                        } else {
                            // Maps the chosen display name back to a language tag and sets it as
                            // the only app locale.
                            getSystemService(LocaleManager::class.java).applicationLocales =
                                LocaleList(Locale.forLanguageTag(SystemInfoUtil.getLanguageTagFromName(this, languageDisplayNames[checkedItem])))
                        }
                    }.show()
            }
        } else {
            findViewById<RelativeLayout>(R.id.rl_language).visibility = View.GONE
        }
    }

    private fun sendLogoutBroadcast() {
        // The action string is the enum constant's name, and a local broadcast reaches only
        // receivers inside this app.
        val logoutIntent = Intent(BroadcastAction.LOGOUT.name)
        logoutIntent.putExtra("page", 0)
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(logoutIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The address is written whatever the result code; a missing extra leaves the field empty.
        if (requestCode == 0x120) {
            findViewById<TextView>(R.id.tv_address).text = data?.getStringExtra("update_address")
        } else if (requestCode == 0x500 && resultCode == RESULT_OK) {
            // Missing extras default to 0.
            countDownSeconds = data?.getIntExtra("count_down", 0)
            currentTime = data?.getLongExtra("current_time", 0)
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_v2)
        setTitleText("")
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any name update still pending when the screen is destroyed.
        UserInfoUpdater.cancelUpdate()
    }

    companion object
}
