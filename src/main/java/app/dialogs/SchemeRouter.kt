/*
 * Routes in-app links to screens. routeUri sends any link whose scheme is not wifiesim to
 * WebViewActivity with the full link in the "url" extra, and passes wifiesim links to routeHost.
 * routeHost first checks the first_open flag in AppPreferences and starts SplashActivity instead
 * of routing while it is unset. Otherwise it picks a target from the host and, for dataplan and
 * home, from the path; most home paths reopen MainActivity with a "page" tab index and sometimes a
 * "reUrl" extra. A host or path with no matching branch starts nothing.
 */
package app.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import app.cache.AppCache
import logging.AppLogger
import com.torleren.ferrari.ui.account.LoginWebActivity
import com.torleren.ferrari.ui.data.DataDetailsActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.main.UseTutorialActivity
import com.torleren.ferrari.ui.profile.WebViewActivity
import com.torleren.ferrari.ui.splash.SplashActivity

/**
 * App内跳转协议的路由类,集中处理
 */
object SchemeRouter {
    fun routeUri(context: Context?, url: String?) {
        // A null context or url returns without doing anything. The context is cast to Activity
        // for the log line, so any other Context type throws ClassCastException before any routing
        // happens.
        if (context == null || url == null) {
            return
        }
        // 使用uri进行跳转的时候处理
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        val host = uri.host
        AppLogger.e("AppSchemeUtil", String.format("first jump in %s and origin uri is %s", (context as Activity).componentName.shortClassName, url))
        if ("wifiesim" != scheme) {
            // 非 wifiesim 协议的链接交给网页打开
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
            return
        } else {
            routeHost(context, url)
        }
    }

    private fun routeHost(context: Context, url: String) {
        // The link is dropped, not kept for later: only SplashActivity starts, and the caller must
        // route again once the flag is set.
        if (!AppPreferences.isFirstOpen(context)) {
            context.startActivity(Intent(context, SplashActivity::class.java))
            return
        }
        val uri = Uri.parse(url)
        when (uri.host) {
            "login" -> {
                val str = uri.getQueryParameter("page") ?: ""
                // A missing or non-numeric page becomes 0; for example page=3 gives 3, while
                // page=abc or no page at all gives 0.
                val page: Int = try {
                    str.toInt()
                } catch (e: Exception) {
                    0
                }
                LoginWebActivity.start(context, page)
            }
            "dataplan" -> {
                when (uri.path) {
                    "/list" -> {
                        try {
                            val areaId = uri.getQueryParameter("areaId") ?: return
                            val areaName = uri.getQueryParameter("areaName")
                            val packageVolume = uri.getQueryParameter("packageVolume")?:"0"
                            val day = uri.getQueryParameter("day")?:"0"
                            val intent = Intent(context, DataDetailsActivity::class.java)
                            // areaId and day are sent as Int and packageVolume as Long, so the
                            // receiving activity must read each with the matching type.
                            intent.putExtra("areaId", areaId.toInt())
                            intent.putExtra("areaName", areaName)
                            intent.putExtra("packageVolume", packageVolume.toLong())
                            intent.putExtra("day", day.toInt())
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // 参数无法解析时不跳转
                        }
                    }
                }
            }
            "userGuide" -> {
                context.startActivity(Intent(context, UseTutorialActivity::class.java))
            }
            "home" -> {
                when (uri.path) {
                    "/area" -> {
                        // 跳转到首页的某个目的地
                        val reUrl = uri.getQueryParameter("reUrl")
                        val intent = Intent(context, MainActivity::class.java)
                        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in
                        // the task, finishing the activities above it, and delivers this intent to
                        // that instance instead of creating a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        // Tab indices used by this router: 0 for /area, /promotion and both teach
                        // paths, 1 for /esim, 2 for /me, /voucher and /contact-us.
                        intent.putExtra("page", 0)
                        // An empty or absent reUrl leaves the extra out entirely rather than
                        // sending an empty string.
                        if (!TextUtils.isEmpty(reUrl)) {
                            intent.putExtra("reUrl", reUrl)
                        }
                        context.startActivity(intent)
                    }
                    "/me" -> {
                        // 跳转到个人中心
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("page", 2)
                        context.startActivity(intent)
                    }
                    "/esim" -> {
                        val account = AppCache.getAccount(context)
                        // With a non-empty account the existing MainActivity is reused like the
                        // other paths; with a null or empty account the intent carries no flags,
                        // so the current back stack is not cleared.
                        if (account != null && account.length > 0) {
                            val intent = Intent(context, MainActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            intent.putExtra("page", 1)
                            context.startActivity(intent)
                        } else {
                            val intent = Intent(context, MainActivity::class.java)
                            intent.putExtra("page", 1)
                            context.startActivity(intent)
                        }
                    }
                    "/voucher" -> {
                        // 跳转到优惠卷页面
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("page", 2)
                        // Here, and in the paths below, reUrl is fixed in code and any query
                        // parameters on the incoming link are ignored.
                        intent.putExtra("reUrl", "https://esim.shop.example/promo-code?entry=MEMBER")
                        context.startActivity(intent)
                    }
                    "/promotion" -> {
                        // 跳转到移动套餐页面
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("page", 0)
                        intent.putExtra("reUrl", "https://esim.shop.example/promo-dataPlan")
                        context.startActivity(intent)
                    }
                    "/contact-us" -> {
                        // 跳转到 contactUs
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("page", 2)
                        intent.putExtra("reUrl", "https://esim.shop.example/contact-us")
                        context.startActivity(intent)
                    }
                    "/teach_ios" -> {
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("page", 0)
                        intent.putExtra("reUrl", "https://esim.shop.example/open")
                        context.startActivity(intent)
                    }
                    "/teach_android" -> {
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.putExtra("page", 0)
                        intent.putExtra("reUrl", "https://esim.shop.example/open-and")
                        context.startActivity(intent)
                    }
                }
            }
        }
    }
}
