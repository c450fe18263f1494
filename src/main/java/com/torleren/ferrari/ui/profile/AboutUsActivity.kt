/*
 * Shows the about page. Two rows open the terms and privacy pages in WebViewActivity, and the
 * version label shows the app's version name. Taps on the detail and version labels arrive as
 * RxBinding click streams and feed two counters held on the activity, so both counts start from
 * zero each time the activity is created. Enough detail taps clear the stored login data and send
 * the user back to MainActivity, and enough version taps turn on network logging.
 */
package com.torleren.ferrari.ui.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.auth.AppInfo
import app.auth.GoogleLogin
import broadcast.BroadcastAction
import app.cache.AppCache
import app.dialogs.AppPreferences
import com.facebook.login.LoginManager
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_about_us.*
import com.jakewharton.rxbinding3.view.clicks

class AboutUsActivity : BaseActivity() {
    private var developerTapCount = 0
    private var logoutTapCount = 0

    private fun openTermsPage(activity: AboutUsActivity, view: View) {
        // Both page openers hand the target address to WebViewActivity under the "url" extra.
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("url", "https://www.vendor.example/terms.php")
        activity.startActivity(intent)
    }

    private fun openPrivacyPage(activity: AboutUsActivity, view: View) {
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("url", "https://www.vendor.example/privacy.php")
        activity.startActivity(intent)
    }

    // Every 20th tap signs out, clears cached data and returns to the main page
    private fun onDetailTapped(activity: AboutUsActivity, unit: Unit) {
        // The counter keeps climbing after a reset, so the 40th and 60th taps reset again.
        activity.logoutTapCount++
        if (activity.logoutTapCount % 20 == 0) {
            AppPreferences.setEnvironment(activity)

            LoginManager.getInstance().logOut()
            GoogleLogin.signOut()

            // Clears the saved password and the cached account, orders, cards and token by storing
            // null for each.
            AppPreferences.setUserPsw(activity, null)
            AppCache.saveAccount(activity, null)
            AppCache.saveOrders(activity, null)
            AppCache.saveCards(activity, null)
            AppCache.saveToken(activity, null)
            // Receivers registered for the local LOGOUT action get it before MainActivity opens on
            // page 0, and finish then drops this page from the back stack.
            activity.sendLogoutBroadcast()
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra("page", 0)
            activity.startActivity(intent)
            activity.finish()
        }
    }

    private fun sendLogoutBroadcast() {
        val intent = Intent(BroadcastAction.LOGOUT.name)
        intent.putExtra("page", 0)
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    // Every 5th tap enables developer mode
    private fun onVersionTapped(activity: AboutUsActivity, unit: Unit) {
        activity.developerTapCount++
        if (activity.developerTapCount % 5 == 0) {
            activity.showToast("You are now a developer!")
            // Each later fifth tap, such as the 10th or 15th, shows the toast again and sets the
            // same flag again.
            AppPreferences.setNetLog(activity, true)
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setTitleText("")

        val activity = this
        rl_use.setOnClickListener { openTermsPage(activity, it) }
        rl_policy.setOnClickListener { openPrivacyPage(activity, it) }
        tv_detail.clicks().subscribe { onDetailTapped(activity, it) }
        tv_version.clicks().subscribe { onVersionTapped(activity, it) }
        // Fills the version string resource with the app's version name.
        tv_version.text = getString(R.string.version, AppInfo.getAppVersionName(this))

    }

}
