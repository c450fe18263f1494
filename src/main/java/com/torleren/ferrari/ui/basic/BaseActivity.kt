/*
 * Provides a shared base for screens: onCreate locks portrait orientation, colors the status and
 * navigation bars, sets up the up arrow and, unless a subclass opts out, registers a connectivity
 * callback that forwards network changes to overridable hooks on the UI thread. The first
 * network-available event seen while this activity is on top starts a one-time app version check.
 * If the answer calls for an update, a non-cancellable dialog leads to the store. Runtime
 * permissions go through requestPermissionsWithListener, which stores the listener that
 * onRequestPermissionsResult later answers, so the two work as a pair. onDestroy disposes the
 * update request and unregisters the callback.
 */
package com.torleren.ferrari.ui.basic

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.torleren.ferrari.net.service.model.data.UpdateAppVersionModel
import com.torleren.ferrari.net.service.model.request.UpdateAppVersionRequest
import app.config.AppComponents
import app.dialogs.AppPreferences
import app.dialogs.EsimDialogs
import esim.EsimSupport
import logging.AppLogger
import app.auth.ActivityTracker
import app.auth.AppInfo
import com.jetfi.wifiesim.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

open class BaseActivity : AppCompatActivity() {
    private var disposable: Disposable? = null
    /**
     * Holds the version-check subscription so onDestroy can dispose it and its result is not
     * delivered afterwards.
     */
    private var updateDisposable: Disposable? = null
    /**
     * Stays null when needsNetworkCallback returns false, which makes the null-safe call in
     * onDestroy skip unregistering.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set before the request is sent, so the version check runs at most once per activity
     * instance, even when the request fails or the network comes back repeatedly.
     */
    private var updateChecked = false
    /**
     * Only the most recent listener is kept; a second request made before the first result arrives
     * replaces the listener that will be answered.
     */
    private var permissionsListener: PermissionsListener? = null

    interface PermissionsListener {
        fun onPermissionResult(granted: Boolean)
    }

    /**
     * From API 26 only. It sets or clears the light-navigation flag while keeping the other
     * visibility bits: light=true ORs the flag in, and light=false ANDs with its inverse. The bar
     * color follows, giving the background color for light and black otherwise.
     */
    fun setLightNavigationBar(light: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        window.decorView.apply {
            systemUiVisibility = if (light) {
                systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
        window.navigationBarColor = if (light) getColor(R.color.background) else Color.BLACK
    }

    fun setStatusBarColorRes(activity: Activity, colorRes: Int) {
        window.statusBarColor = ContextCompat.getColor(activity, colorRes)
    }

    open fun usesBackButton(): Boolean = true

    /**
     * Uses the same bit handling as setLightNavigationBar, but for the status bar flag and from
     * API 23 on; on older devices nothing changes.
     */
    fun setLightStatusBar(light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags = window.decorView.systemUiVisibility
            if (light) {
                window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    fun setToolbarColor(color: Int) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, color))
    }

    // single toast
    fun showToast(id: Any?) {
        showToastWithDuration(id, Toast.LENGTH_SHORT)
    }

    /**
     * An Int is taken as a string resource id, and anything else is shown via toString, so a null
     * id becomes the text "null"; the text is logged before it is displayed.
     */
    fun showToastWithDuration(id: Any?, duration: Int) {
        val message = if (id is Int) {
            getString(id)
        } else {
            id.toString()
        }
        AppLogger.debug("Toast", message)
        Toast.makeText(this, message, duration).show()
    }

    open fun needsNetworkCallback(): Boolean = true

    /**
     * Returns false when the device supports eSIM; otherwise it shows the not-supported dialog and
     * returns true, so true means the caller should stop.
     */
    fun checkRegistration(): Boolean {
        if (EsimSupport.getInstance(this).isEsimSupported()) return false
        EsimDialogs.showNotSupportDialog(this, true)
        return true
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Called from the network callback rather than the UI thread. The request runs on the io
     * scheduler and its result is observed on the main thread, where the dialog is built. Only a
     * successful response whose model has updateVersion set shows the dialog; errors are only
     * logged.
     */
    fun requestAppUpdate() {
        updateChecked = true
        val body = UpdateAppVersionRequest(AppInfo.getVersionCode(this))
        updateDisposable = AppComponents.getInstance(this).sessionStore
            .updateAppVersion(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    response.obj?.let { model ->
                        if (model.updateVersion) {
                            // show update dialog
                            showUpdateDialog(model)
                        }
                    }
                }
            }, { e -> AppLogger.error("BaseActivity", "app update check failed: $e") })
    }

    /**
     * Not cancellable and with only a positive button, so the dialog stays until the user goes to
     * the store via openMarket.
     */
    private fun showUpdateDialog(model: UpdateAppVersionModel) {
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.app_update)
            .setMessage(getString(R.string.update_content))
            .setCancelable(false)
            .setPositiveButton(R.string.update_now) { _, _ ->
                openMarket()
            }.create()
        dialog.show()
    }

    /**
     * Below API 33 the notification permission is dropped before checking. For example, on API 31
     * with [READ_PHONE_STATE, POST_NOTIFICATIONS] only READ_PHONE_STATE is checked; if it is
     * already granted, the listener gets true at once and no system prompt appears. An input with
     * nothing left after filtering also reports true.
     */
    open fun requestPermissionsWithListener(permissions: Array<String>, permissionsListener: PermissionsListener) {
        this.permissionsListener = permissionsListener
        // the notification permission is only requested from Android 13 on
        val permissionsArray = ArrayList<String>()
        for (permission in permissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permission, Manifest.permission.POST_NOTIFICATIONS)) {
                continue
            } else {
                permissionsArray.add(permission)
            }
        }
        val array = permissionsArray.toTypedArray()
        if (!hasPermissions(*array)) {
            ActivityCompat.requestPermissions(this, array, REQUEST_CODE_PERMISSIONS)
        } else {
            permissionsListener.onPermissionResult(true)
        }
    }

    /**
     * Checks if all permission is granted.
     */
    private fun allGranted(grantResults: IntArray): Boolean {
        // An empty result array counts as not granted.
        if (grantResults.isEmpty()) {
            return false
        }
        // Check all permission results
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Show dialog when one of requested permissions has been denied.
     */
    private fun showPermissionRationale(permissions: Array<String>) {
        val appName = getString(R.string.app_name)
        // Holds which rationale led to settings: 1001 for phone state, 1002 for notifications.
        // Only the first matching permission is used because break leaves the for loop, so
        // [POST_NOTIFICATIONS, READ_PHONE_STATE] yields 1002 and the notification text. With
        // neither permission present, the code stays 0.
        var requestCode = 0
        val buffer = StringBuilder()
        for (permission in permissions) {
            when {
                TextUtils.equals(permission, Manifest.permission.READ_PHONE_STATE) -> {
                    requestCode = 1001
                    buffer.append(getString(R.string.permission_phone_dialog_tip, appName, appName))
                    break
                }
                TextUtils.equals(permission, Manifest.permission.POST_NOTIFICATIONS) -> {
                    requestCode = 1002
                    buffer.append(getString(R.string.permission_notification_dialog_tip, appName, appName))
                    break
                }
            }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.title_tips)
            .setMessage(buffer.toString())
            .setCancelable(true)
            .setPositiveButton(R.string.go_settings) { dialog, _ ->
                openAppSettings(requestCode)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The request code is handed to startActivityForResult so an overriding activity can tell
     * which rationale led to settings; nothing here handles the result.
     */
    open fun openAppSettings(requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivityForResult(intent, requestCode)
    }
    /**
     * Check if all permissions are granted.
     */
    open fun hasPermissions(vararg permissions: String): Boolean {
        // Stops at the first missing permission; an empty argument list returns true.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every subclass is fixed to portrait unless it changes requestedOrientation after calling
        // super.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStatusBarColorRes(this, R.color.background)
        setLightStatusBar(true)
        setLightNavigationBar(true)
        // initBackButton uses null-safe calls, so if no support action bar exists yet, no up arrow
        // is set.
        if (usesBackButton()) {
            initBackButton()
        }
        AppPreferences.markUserAction(this)
        // Registered here and unregistered in onDestroy, matching the activity's lifetime.
        registerNetworkCallback()
    }

    override fun onDestroy() {
        super.onDestroy();
        disposable?.dispose()
        updateDisposable?.dispose()
        // connectivityManager is only assigned together with networkCallback, so when it is
        // non-null the callback is set too.
        connectivityManager?.unregisterNetworkCallback(networkCallback!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the activity, and the event is still passed to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so any permission result in this activity goes to the
        // stored listener. On denial, the listener gets false before the rationale dialog offering
        // app settings appears; nothing happens if no listener was stored.
        if (!allGranted(grantResults)) {
            AppLogger.error("BaseActivity", String.format("Grant permission failed: requestCode %s permission %s", requestCode, permissions.contentToString()))
            if (permissionsListener != null) {
                permissionsListener!!.onPermissionResult(false)
                showPermissionRationale(permissions)
            }
        } else {
            if (permissionsListener != null) {
                permissionsListener!!.onPermissionResult(true)
            }
        }
    }

    fun setTitleById(title: Int) {
        setTitleText(getString(title))
    }

    fun setTitleText(toolbarTitle: String?) {
        setToolbarTitle(true, toolbarTitle)
    }

    /**
     * Expects the layout to contain rlBack; both title setters call this, so each title change
     * sets the same click listener again.
     */
    open fun setBackClickListener() {
        (findViewById<RelativeLayout>(R.id.rlBack)).setOnClickListener {
            this@BaseActivity.finish()
        }
    }
    /**
     * Switches to tv_main_title, hiding toolbarTitle, and puts the text there.
     */
    fun setMainTitle(toolbarTitle: String?) {
        (findViewById<View>(R.id.tv_main_title) as TextView).visibility = View.VISIBLE
        (findViewById<View>(R.id.toolbarTitle) as TextView).visibility = View.GONE
        (findViewById<View>(R.id.tv_main_title) as TextView).text = toolbarTitle
        setBackClickListener()
    }

    fun setToolbarTitle(show: Boolean, toolbarTitle: String?) {
        // With show false, the whole app bar is hidden and the title text is ignored.
        if (show) {
            (findViewById<View>(R.id.toolbarTitle) as TextView).text = toolbarTitle
            setBackClickListener()
        } else {
            val appBar = findViewById<AppBarLayout>(R.id.appbar)
            appBar.visibility = View.GONE
        }
    }

    fun setBackIcon(icon: Int) {
        val navigateButton = findViewById<View>(R.id.iv_back) as ImageView
        navigateButton.setImageResource(icon)
    }

    /**
     * Overrides the Activity method but treats color as a color resource id and applies it to
     * tv_main_title, not toolbarTitle.
     */
    override fun setTitleColor(color: Int) {
        val titleView = findViewById<View>(R.id.tv_main_title) as TextView
        titleView.setTextColor(getColor(color))
    }

    /**
     * Tries the market URI first, then the web store page, and shows a toast if neither has a
     * handler; the same intent is reused with only its data changed.
     */
    fun openMarket() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=$packageName")
        }
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            // market app not available. Open web browser
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                showToast(getString(R.string.no_market_browser))
            }
        }
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
    }

    private fun initBackButton() {
        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    open fun onNetworkAvailable() {}

    open fun onNetworkUnavailable() {}

    private fun registerNetworkCallback() {
        if (!needsNetworkCallback()) {
            return
        }
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Matches networks that offer internet over Wi-Fi or cellular. The callbacks are not run
        // on the UI thread, so the hooks are posted with runOnUiThread.
        val networkRequest = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                AppLogger.debug("BaseActivity", "CONNECTIVITY_SERVICE: onAvailable(${Thread.currentThread()})")
                runOnUiThread {
                    this@BaseActivity.onNetworkAvailable()
                }

                // The update check runs only if none has run yet and ActivityTracker.isTopActivity
                // accepts this activity, so activities below the top one do not start their own
                // request.
                if (!updateChecked) {
                    if (ActivityTracker.isTopActivity(this@BaseActivity)) {
                        requestAppUpdate()
                    }
                }
            }

            // onUnavailable and onLost both map to onNetworkUnavailable, so subclasses get a
            // single signal for both.
            override fun onUnavailable() {
                super.onUnavailable()
                runOnUiThread {
                    this@BaseActivity.onNetworkUnavailable()
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                runOnUiThread {
                    this@BaseActivity.onNetworkUnavailable()
                }
            }
        }
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    companion object {
        /**
         * Code passed by requestPermissionsWithListener; onRequestPermissionsResult does not
         * compare against it.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1
    }
}
