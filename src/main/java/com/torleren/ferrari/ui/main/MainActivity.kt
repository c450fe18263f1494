/*
 * Hosts the main screen: a ViewPager of three fragments (home at index 0, cards at 1, profile at
 * 2), kept in step with a bottom navigation bar. Both onCreate and onNewIntent pass their intent
 * to handleIntent, which picks a tab from an extra or a wifiesim link. Local broadcasts for login,
 * logout, payment and order changes reload the affected fragments. The openedFromIntent flag is
 * shared by intent handling, the receiver and the page listener so that a tab switch made by code
 * does not fetch card data twice. Startup also copies remote config into AppPreferences and
 * uploads device details when they differ from the last saved upload.
 */
package com.torleren.ferrari.ui.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.auth.AppInfo
import app.auth.SystemInfoUtil
import app.cache.AppCache
import app.config.AppComponents
import app.dialogs.AppPreferences
import app.dialogs.EsimDialogs
import app.dialogs.LoginUtil
import app.dialogs.SchemeRouter
import app.util2.CommonUtil
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.DeviceTokenRequest
import com.torleren.ferrari.net.service.model.request.PushDeviceInfoRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.net.service.model.response.DeviceTokenResponse
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.basic.BaseActivity
import card.list.CardListFragment as CardsFragmentV2
import app.ui.ProfileFragment
import com.torleren.ferrari.ui.profile.WebViewActivity
import esim.EsimSupport
import dispatch.CallbackDispatcher
import callback.ActionCallback
import logging.AppLogger
import analytics.AnalyticsTracker
import broadcast.BroadcastAction
import app.areas.AreasFragment
import app.areas.HomeFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.perf.FirebasePerformance
import kotlinx.android.synthetic.main.activity_main.*
import com.google.android.gms.tasks.Task

/**
 * Suppresses lint warnings for RxJava results that are not kept, such as the subscription made in
 * onFcmTokenResult.
 */
@SuppressLint("CheckResult")
class MainActivity : BaseActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Set once in initView; every fragment cast in this class goes through its getItem, which
     * returns the same instance each time.
     */
    private var pagerAdapter: MainPagerAdapter? = null

    /**
     * Set just before code switches tabs itself and cleared in onPageSelected, so the listener
     * skips its own card refresh when the caller has already requested one.
     */
    private var openedFromIntent = false

    /**
     * Holds the latest device info upload; each call to uploadDeviceInfo replaces it, and
     * onDestroy disposes whichever is current.
     */
    private var pushDisposable: Disposable? = null
    private var deviceDisposable: Disposable? = null

    /**
     * True while the activity started offline; initView sets it from the current connection state,
     * and onNetworkAvailable clears it so the deferred refresh runs only once.
     */
    private var pendingStart = true

    /**
     * Registered in onCreate through LocalBroadcastManager and unregistered in onDestroy, so it
     * only hears in-process broadcasts while the activity exists.
     */
    private val bcReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppLogger.d(TAG, "${intent?.action}")
            when (intent?.action) {
                // After login the FCM token is sent again and the fragments reload; passing true
                // skips the card list's refreshData here.
                BroadcastAction.LOGIN.name -> {
                    requestFcmToken()

                    refreshFragments(true)

                    // Marked before showPage so that a switch to the cards tab does not trigger a
                    // second requestData from the page listener.
                    openedFromIntent = true

                    // Defaults to -1, so a login broadcast without a page extra leaves the current
                    // tab unchanged; a page of 0 or more also resets the card list to its first
                    // sub-page.
                    val page = intent!!.getIntExtra("page", -1)
                    if (page >= 0) {
                        (pagerAdapter?.getItem(1) as CardsFragmentV2).setCurrentPage(0)
                        showPage(page)
                    }
                }
                // Logout reloads home when it is not showing, refreshes the card list and reloads
                // the profile.
                BroadcastAction.LOGOUT.name -> {
                    refreshFragments(false)
                }
                BroadcastAction.PLAN_PAYMENT_SUCCESS.name -> {
                    (pagerAdapter?.getItem(1) as CardsFragmentV2).setCurrentPage(0)
                }
                BroadcastAction.UPDATE_ORDERS.name -> {
                    (pagerAdapter?.getItem(1) as CardsFragmentV2).requestData(false)
                }
                BroadcastAction.UPDATE_TOKEN.name -> {
                    intent?.getStringExtra("token")

                    (pagerAdapter?.getItem(1) as CardsFragmentV2).requestData(false)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.d(TAG, "savedInstanceState is null? $savedInstanceState")
        // On recreation the fragment manager brings back the old fragments; clearing the back
        // stack and removing them lets the pager add the fresh instances held by MainPagerAdapter,
        // which are the ones this class casts and calls.
        if (savedInstanceState != null) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            for (fragment in supportFragmentManager.fragments) {
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }

        setContentView(R.layout.activity_main)

        // Must run before handleIntent and before the receiver is registered, since both reach
        // fragments through pagerAdapter and cast what it returns.
        initView()

        requestAppUpdate()
        initRemoteConfig()

        val filter = IntentFilter()
        filter.addAction(BroadcastAction.LOGIN.name)
        filter.addAction(BroadcastAction.LOGOUT.name)
        filter.addAction(BroadcastAction.PLAN_PAYMENT_SUCCESS.name)
        filter.addAction(BroadcastAction.UPDATE_ORDERS.name)
        filter.addAction(BroadcastAction.UPDATE_TOKEN.name)
        LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver, filter)

        // tips
        if (!AppPreferences.isDontTipUnsupportESim(this)) {
            val esimSupport = EsimSupport.getInstance(this)
            if (esimSupport.isEsimSupported()) {
                if (SystemInfoUtil.isJapanese()) {
                    EsimDialogs.showSupportedTip(this, false)
                }
            } else {
                EsimDialogs.showUnsupportedTip(this, false)
            }
        }

        // Handles the launch intent last, after the pager exists and shows page 0, so an extra or
        // a link can switch tabs.
        handleIntent(intent)
    }

    /**
     * Disposes the Rx work and unregisters the receiver so that no callback reaches a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pushDisposable?.dispose()
        deviceDisposable?.dispose()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Does work only if startup happened offline; the first call then reloads the fragments and
     * checks the device info, and later calls do nothing.
     */
    override fun onNetworkAvailable() {
        if (pendingStart) {
            pendingStart = false
            refreshFragments(false)
            checkAndUploadDeviceInfo()
        }
    }

    /**
     * Uploads only for a logged-in account, and always uploads when no record is stored.
     */
    private fun checkAndUploadDeviceInfo() {
        AppLogger.d(TAG, "--checkAndUploadDeviceInfo--")
        val account = AppCache.getAccount(this)
        if (account.isNullOrEmpty()) {
            AppLogger.d(TAG, "has not login")
            return
        }

        val deviceInfo = AppPreferences.getDeviceInfo(this)
        if (deviceInfo.isNullOrEmpty()) {
            uploadDeviceInfo(account)
        } else {
            // The stored record is comma-joined and read back by position: index 0 is the account,
            // 4 the app version and 5 the OS version, matching the argument positions passed to
            // saveDeviceInfo in onDeviceInfoResponse. A change in any of the three triggers an
            // upload; for example, a stored "2.1" against a current "2.2".
            val arr = deviceInfo.split(",")

            val preAccount = arr[0]
            val preAppVersion = arr[4]
            val preOsVersion = arr[5]

            val appInfo = AppInfo

            val curAppVersion = appInfo.getAppVersionName(this)
            val curOSVersion = appInfo.androidRelease

            if (account != preAccount
                    || preAppVersion != curAppVersion
                    || preOsVersion != curOSVersion) {
                AppLogger.d(TAG, "info change,upload: $account $curAppVersion $curOSVersion")
                uploadDeviceInfo(account)
            } else {
                AppLogger.d(TAG, "info not change")
            }
        }
    }

    /**
     * The activity closes only when the home fragment's handleBackPressed returns true; false
     * means the fragment kept the event. Any other fragment type in slot 0 always lets the
     * activity close.
     */
    override fun onBackPressed() {
        var doFinish = true
        val homePage = pagerAdapter?.getItem(0)
        if (homePage is HomeFragment) {
            if (!homePage.handleBackPressed()) {
                doFinish = false
            }
        }
        if (doFinish) {
            super.onBackPressed()
        }
    }

    /**
     * Takes two input forms. Without data, the "page" extra (default 0) picks the tab and an
     * optional "reUrl" extra is opened in it; page 1 also forces a card data request. With data,
     * only wifiesim links go further, and any other scheme returns before analytics and query
     * handling.
     */
    private fun handleIntent(intent: Intent?) {
        if (null == intent) {
            return
        }
        val intentData = intent.dataString
        if (intentData == null) {
            val page = intent.getIntExtra("page", 0)
            if (page == 1) {
                openedFromIntent = true
                (pagerAdapter?.getItem(1) as CardsFragmentV2).requestData(false, true)
            }
            val reUrl = intent.getStringExtra("reUrl")
            showPage(page, reUrl ?: "")
            return
        }

        val uri = Uri.parse(intentData)
        AppLogger.d(TAG, "checkIntent uri: $uri")

        val scheme = uri.scheme
        val host = uri.host
        val path = uri.path
        if ("wifiesim" != scheme) {
            return
        }
        openedFromIntent = true
        if ("home" == host) {
            // page index
            val page = intent.getIntExtra("page", -1)
            if (page == -1) {
                // scheme path
                if (path != null) {
                    when (path) {
                        "/area" -> showPage(0)
                        "/esim" -> {
                            showPage(1, "")
                            (pagerAdapter?.getItem(1) as CardsFragmentV2).requestData(false, true)
                        }
                        "/me" -> showPage(2)
                        "/promotion" -> {
                            val url = "https://esim.shop.example/promo-dataPlan"
                            showPage(0, url)
                        }
                        "/teach_ios" -> {
                            // A preferred language tag containing "JP" adds ?l=ja so the page
                            // opens in Japanese; any other tag gets the bare URL.
                            val url = "https://esim.shop.example/open${if (SystemInfoUtil.getPreferredLanguageTag().contains("JP")) "?l=ja" else ""}"
                            showPage(0, url)
                        }
                        "/teach_android" -> {
                            val url = "https://esim.shop.example/open-and${if (SystemInfoUtil.getPreferredLanguageTag().contains("JP")) "?l=ja" else ""}"
                            showPage(0, url)
                        }
                        "/contact-us" -> {
                            val lang = if (SystemInfoUtil.getPreferredLanguageTag().contains("JP")) "?l=ja" else ""
                            val account = AppCache.getAccount(this)
                            // The contact and voucher pages need an account; without one the login
                            // screen opens instead of the profile tab.
                            if (account.isNullOrEmpty()) {
                                LoginWebActivity.start(this, 1)
                            } else {
                                val url = "https://esim.shop.example/contact-us$lang"
                                showPage(2, url)
                            }
                        }
                        "/voucher" -> {
                            val account = AppCache.getAccount(this)
                            if (account.isNullOrEmpty()) {
                                LoginWebActivity.start(this, 1)
                            } else {
                                val url = "https://esim.shop.example/promo-code?entry=MEMBER"
                                showPage(2, url)
                            }
                        }
                    }
                }
            } else {
                // check login
                val token = AppCache.getAccount(this)
                // Any tab other than home needs a stored account; for example, page 2 without a
                // login starts the login screen, and the current tab stays as it was.
                if (token.isNullOrEmpty() && page != 0) {
                    LoginWebActivity.start(this, 1)
                } else {
                    showPage(page)
                }
            }
        } else {
            // Other hosts under the wifiesim scheme are handed to SchemeRouter.
            SchemeRouter.routeUri(this, intentData)
        }
        AnalyticsTracker.trackExtras(this, intent.extras)

        // These query parameters apply to every wifiesim link, whatever its host. reUrl opens a
        // separate web screen with toolbar "1" unless the link gives a toolbar value, and
        // refresh=1 reloads the fragments.
        val refresh = uri.getQueryParameter("refresh")
        val reUrl = uri.getQueryParameter("reUrl")
        val toolbar = uri.getQueryParameter("toolbar")
        if (reUrl?.isNotEmpty() == true) {
            val webIntent = Intent(this, WebViewActivity::class.java)
            webIntent.putExtra("url", reUrl)
            webIntent.putExtra("toolbar", if (toolbar.isNullOrEmpty()) "1" else toolbar)
            startActivity(webIntent)
        }
        if ("1" == refresh) {
            refreshFragments(false)
        }
    }

    private fun initView() {
        // Online at startup means no deferred refresh; offline means onNetworkAvailable will run
        // it on reconnect.
        pendingStart = !CommonUtil.isNetworkConnected(this)

        navigation.setItemIconTintList(null)
        navigation.setOnNavigationItemSelectedListener { menuItem ->
            onNavigationItemSelected(this, menuItem)
        }

        viewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // Keeps the bottom bar in sync with the pager and refreshes cards when the user
                // reaches tab 1 through navigation; switches made by code set openedFromIntent to
                // skip that refresh.
                override fun onPageSelected(position: Int) {
                    if (position == 1 && !openedFromIntent) {
                        (pagerAdapter?.getItem(1) as CardsFragmentV2).requestData(false)
                    }
                    openedFromIntent = false
                    navigation.menu.getItem(position).setChecked(true)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            }
        )

        val adapter = MainPagerAdapter(this, supportFragmentManager)
        pagerAdapter = adapter
        AppLogger.d(TAG, "initView adapter: $adapter")

        viewPager.setAdapter(adapter)
        viewPager.setScroll(false)
        // A limit of 3 is at least the page count minus one, so all three fragments stay alive and
        // keep their state while tabs change.
        viewPager.setOffscreenPageLimit(3)
        showPage(0)

        AnalyticsTracker.trackExtras(this, intent.extras)
    }

    /**
     * Reloads tab content: home only when it is not the current page, cards unless the flag is
     * true, and profile through reloadIfAttached every time.
     */
    private fun refreshFragments(upgradeCanceled: Boolean) {
        val pagerIndex = viewPager.currentItem
        if (pagerIndex != 0) {
            when (val homePage = pagerAdapter?.getItem(0)) {
                is HomeFragment -> {
                    homePage.retry()
                }
                is AreasFragment -> {
                    homePage.loadData()
                }
            }
        }
        if (!upgradeCanceled) {
            (pagerAdapter?.getItem(1) as CardsFragmentV2).refreshData(false)
        }
        (pagerAdapter?.getItem(2) as ProfileFragment).reloadIfAttached()
    }

    /**
     * Sets the title, passes any URL to the target fragment, then jumps without animation. For
     * example, showPage(2, url) has the profile open url, while showPage(2) calls
     * reloadIfProfilePage; index 1 ignores url.
     */
    private fun showPage(pageIndex: Int, url: String = "") {
        setLightStatusBar(true)
        when (pageIndex) {
            0 -> {
                title = getString(R.string.app_name)
                if (url.isNotEmpty()) {
                    (pagerAdapter?.getItem(0) as HomeFragment).openUrl(url)
                }
            }
            1 -> {
                title = getString(R.string.title_card)
            }
            else -> {
                title = getString(R.string.title_profile)
                if (url.isNotEmpty()) {
                    (pagerAdapter?.getItem(2) as ProfileFragment).openUrl(url)
                } else {
                    (pagerAdapter?.getItem(2) as ProfileFragment).reloadIfProfilePage()
                }
            }
        }
        viewPager.setCurrentItem(pageIndex, false)
    }

    /**
     * Builds its three fragments once and returns the same object for each position, so getItem is
     * also how the activity reaches the live fragments; a position outside 0..2 throws
     * IndexOutOfBoundsException.
     */
    private class MainPagerAdapter(context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = mutableListOf<Fragment>()

        init {
            fragments.add(HomeFragment())
            fragments.add(CardsFragmentV2())
            fragments.add(ProfileFragment())
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }

    /**
     * Applies config whether or not the fetch succeeded, so a failure still writes the defaults or
     * the previously activated values into preferences.
     */
    private fun onRemoteConfigComplete(activity: MainActivity, remoteConfig: FirebaseRemoteConfig, task: Task<Boolean>) {
        if (task.isSuccessful) {
            val updated = task.result
            AppLogger.e(TAG, "Config params updated: $updated")
            AppLogger.e(TAG, "Fetch and activate succeeded")
        } else {
            AppLogger.e(TAG, "Fetch failed")
        }

        activity.applyRemoteConfig(remoteConfig)
    }

    private fun initRemoteConfig() {
        // A zero minimum interval lets every launch fetch from the server instead of reusing a
        // cached result.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0L)
                .build()

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // The performance flag is read before fetchAndActivate below completes, so it takes the
        // values active or defaulted at this moment, not the ones about to be fetched.
        if ("Prod" == "DefaultProd") {
            AppLogger.e(TAG, "perf_disable_release: ${remoteConfig.getBoolean("perf_disable_release")}")
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!remoteConfig.getBoolean("perf_disable_release"))
        } else {
            AppLogger.e(TAG, "perf_disable_unrelease: ${remoteConfig.getBoolean("perf_disable_unrelease")}")
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!remoteConfig.getBoolean("perf_disable_unrelease"))
        }
        remoteConfig.fetchAndActivate().addOnCompleteListener { task -> onRemoteConfigComplete(this, remoteConfig, task) }
    }

    /**
     * Copies each remote value into AppPreferences for other screens to read; every value is
     * written unconditionally except the home H5 address.
     */
    private fun applyRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        val facebookButton = remoteConfig.getBoolean("FaceBookNotShow_Remote")
        val remoteEsimTip = remoteConfig.getBoolean("eSIM_NumberNotShow_Remote")
        val aiServiceShow = remoteConfig.getBoolean("ai_service_show")
        val cryptoPayWalletScheme = remoteConfig.getString("crypto_pay_wallet_scheme_host")
        val showHomeBanner = remoteConfig.getBoolean("home_banner_show")
        val enterPassword = remoteConfig.getBoolean("login_password_enter")
        val defaultPassword = remoteConfig.getString("login_password_default")
        val homeH5Address = remoteConfig.getString("home_h5_address")
        val esimTipInfoUrl = remoteConfig.getString("URLeSimMore")
        val openInOtherUrl = remoteConfig.getString("URLOpenInOther")
        val otherClientCanActivate = remoteConfig.getBoolean("other_client_can_activate")

        AppPreferences.setFacebookButton(this, facebookButton)

        AppPreferences.setRemoteDataDetailTip(this, remoteEsimTip)

        AppPreferences.setRemoteAiServiceShow(this, aiServiceShow)

        AppPreferences.setCryptoPayWalletScheme(this, cryptoPayWalletScheme)

        AppPreferences.setHomeBannerShow(this, showHomeBanner)

        AppPreferences.setLoginPasswordEnter(this, enterPassword)
        AppPreferences.setLoginPasswordDefault(this, defaultPassword)

        // An empty remote address keeps the one stored earlier instead of clearing it.
        if (homeH5Address?.isNotEmpty() == true) {
            AppPreferences.setHomeH5Address(this, homeH5Address)
        }

        AppPreferences.setUrlEsimMore(this, esimTipInfoUrl)
        AppPreferences.setUrlOpenInOther(this, openInOtherUrl)

        AppPreferences.setOtherClientCanActivate(this, otherClientCanActivate)
    }

    /**
     * Called on login; the token reaches the server through onFcmTokenResult.
     */
    private fun requestFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFcmTokenResult(this, task) }
    }

    private fun onFcmTokenResult(activity: MainActivity, task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result
            if (null != token) {
                // Registers the token under the Android ID with type "FCM"; if the token task
                // fails, only a log line is written and nothing here retries.
                AppComponents.getInstance(activity).sessionStore
                        .updateDeviceToken(
                                DeviceTokenRequest(SystemInfoUtil.getAndroidId(),
                                        token, "FCM", "")
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { onDeviceTokenResponse(it) }
            }
        } else {
            AppLogger.e(TAG, "getInstanceId failed: ${task.exception}")
        }
    }

    private fun onDeviceTokenResponse(response: DeviceTokenResponse) {}

    /**
     * Saves the record only after a successful response, so a failed upload leaves the old record
     * and checkAndUploadDeviceInfo tries again on a later start.
     */
    private fun onDeviceInfoResponse(activity: MainActivity, account: String, model: String, appVersion: String, androidVersion: String, lang: String?, response: BasicResponse) {
        if (response.success) {
            AppPreferences.saveDeviceInfo(activity, account,
                    SystemInfoUtil.getAndroidId(),
                    model, "ANDROID", appVersion, androidVersion, lang ?: "")
        }
    }

    /**
     * Runs through CallbackDispatcher. The request is built inside getEid's callback, which
     * supplies the language, and the upload subscribes on the io scheduler while its result is
     * handled on the main thread.
     */
    private fun uploadDeviceInfo(account: String) {
        CallbackDispatcher.getInstance().dispatch(object : ActionCallback() {
            override fun execute(): Boolean {
                val model = AppInfo.deviceModel
                val androidVersion = AppInfo.androidRelease
                val appVersion = AppInfo.getAppVersionName(this@MainActivity)

                val esimSupport = EsimSupport.getInstance(this@MainActivity)
                esimSupport
                        .getEid { _, lang ->
                            val request = PushDeviceInfoRequest(account, SystemInfoUtil.getAndroidId(),
                                    model, androidVersion, appVersion, lang ?: "",
                                    SystemInfoUtil.getAndroidId(),
                                    LoginUtil.getDeviceSupportStatus(this@MainActivity))
                            // Replaces any earlier subscription reference; onDestroy disposes only
                            // the latest one.
                            pushDisposable = AppComponents.getInstance(this@MainActivity).sessionStore
                                    .pushDeviceInfo(request)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe { response ->
                                        onDeviceInfoResponse(this@MainActivity, account, model,
                                                appVersion, androidVersion, lang, response)
                                    }
                        }
                return true
            }
        })
    }

    /**
     * The return value tells the bottom bar whether to select the tapped item, so false after
     * starting login keeps the previous tab highlighted. The cards and profile tabs need an
     * account, and each passes a different second argument, 1 or 2, to the login screen; the store
     * tab needs none.
     */
    private fun onNavigationItemSelected(activity: MainActivity, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_card -> {
                val account = AppCache.getAccount(activity)
                if (account.isNullOrEmpty()) {
                    LoginWebActivity.start(activity, 1)
                    return false
                } else {
                    activity.showPage(1)
                }
            }
            R.id.navigation_store -> {
                // 专区
                activity.showPage(0)
            }
            R.id.navigation_profile -> {
                // 我的
                activity.showPage(2)
                val token = AppCache.getAccount(activity)
                if (token.isNullOrEmpty()) {
                    LoginWebActivity.start(activity, 2)
                    return false
                } else {
                    activity.showPage(2)
                }
            }
            else -> return false
        }
        return true
    }
}
