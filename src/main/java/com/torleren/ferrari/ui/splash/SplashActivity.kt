/*
 * Runs the launch screen: it may show a three-second countdown in an inflated stub, then, or when
 * the user skips it, a non-cancelable agreement dialog whose text carries tappable terms and
 * privacy links. Once the agreement is stored, it forwards to WelcomeActivity or MainActivity
 * along with the launch intent's data. The countdown can end while the app is in the background,
 * so in that case it sets a flag that onStart consumes to show the dialog later. A stored skip
 * count decides whether the countdown appears at all.
 */
package com.torleren.ferrari.ui.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.ActivityTracker
import app.dialogs.AppPreferences
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import com.jetfi.wifiesim.R.id
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.profile.WebViewActivity
import com.torleren.ferrari.ui.view.LinkTouchMovementMethod
import com.torleren.ferrari.ui.view.TouchableSpan
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.transform.MainThreadTransformer

/**
 * 闪屏页面：控制倒计时与跳过逻辑，并进入引导或主页面。
 */
@SuppressLint("CheckResult")
class SplashActivity : BaseActivity() {

    /**
     * Held so that skipping or destroying the activity can stop the countdown before its
     * completion opens the dialog.
     */
    private var countdownDisposable: Disposable? = null
    private var skipCount = 0
    /**
     * Set when the countdown ends while the app is not in the foreground; onStart clears it and
     * shows the dialog once.
     */
    private var showStatementOnStart = false

    private fun showAgreementDialog() {
        // Once agreed, later launches go straight on without the dialog.
        if (AppPreferences.isAgreeStatement(this)) {
            navigateNext()
            return
        }

        val contentView = LayoutInflater.from(this).inflate(R.layout.view_app_statement, null)
        contentView.findViewById<TextView>(R.id.tvContent).apply {
            setText(buildAgreementText())
            // The link movement method routes touches to the TouchableSpans, and the transparent
            // highlight suppresses the tap highlight.
            movementMethod = LinkTouchMovementMethod()
            highlightColor = resources.getColor(android.R.color.transparent)
        }

        // Not cancelable, so the user must pick a button: quit calls App.finishAllActivities, and
        // agree stores the choice before navigating.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cta_title)
            .setView(contentView)
            .setCancelable(false)
            .setNegativeButton(R.string.quit) { _, _ ->
                (application as App).finishAllActivities()
            }
            .setPositiveButton(R.string.agree) { _, _ ->
                AppPreferences.markAgreeStatement(this)
                navigateNext()
            }
            .show()
    }

    private fun buildAgreementText(): CharSequence {
        val term = getString(R.string.user_terms)
        val privacy = getString(R.string.privacy_title)
        val origin = getString(R.string.cta_content)

        // Positions are found on copies uppercased in the default locale, so the match ignores
        // case.
        var termIndex = origin.uppercase(Locale.getDefault()).indexOf(term.uppercase(Locale.getDefault()))
        var privacyIndex = origin.uppercase(Locale.getDefault()).indexOf(privacy.uppercase(Locale.getDefault()))

        var replaceContent = origin
        // A missing title is inserted after every ": " in the text. Example: if neither title is
        // found, "Read: " becomes "Read: <term>" and then "Read: <privacy><term>".
        if (termIndex == -1) {
            replaceContent = replaceContent.replace(": ", ": $term")
            termIndex = replaceContent.uppercase(Locale.getDefault()).indexOf(term.uppercase(Locale.getDefault()))
        }
        if (privacyIndex == -1) {
            replaceContent = replaceContent.replace(": ", ": $privacy")
            privacyIndex = replaceContent.uppercase(Locale.getDefault()).indexOf(privacy.uppercase(Locale.getDefault()))
            // Inserting the privacy title shifts the term to the right, so its index is
            // recomputed.
            termIndex = replaceContent.uppercase(Locale.getDefault()).indexOf(term.uppercase(Locale.getDefault()))
        }

        val termLength = term.length
        val privacyLength = privacy.length

        // Each span opens WebViewActivity with its own page address under the "url" extra.
        val termSpan = object : TouchableSpan(this@SplashActivity) {
            override fun onClick(view: View) {
                context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                    putExtra("url", "https://www.provider.example/terms.php")
                })
            }
        }

        val privacySpan = object : TouchableSpan(this@SplashActivity) {
            override fun onClick(view: View) {
                context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                    putExtra("url", "https://www.provider.example/privacy.php")
                })
            }
        }

        val spannable = SpannableStringBuilder(replaceContent)
        // If an index is still -1 because the text has no ": ", setSpan throws. The exception is
        // printed and the text is returned without spans from that point on, so a failed terms
        // span also skips the privacy span.
        try {
            spannable.setSpan(termSpan, termIndex, termIndex + termLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            spannable.setSpan(privacySpan, privacyIndex, privacyIndex + privacyLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return spannable
    }

    /**
     * A ViewStub can be inflated only once, and this method is called only from onCreate. current
     * is the stored skip count, which is written back plus one when the user taps skip.
     */
    private fun showSplashCountdown(current: Int) {
        val viewStub = findViewById<ViewStub>(id.viewStub)
        val inflatedView = viewStub.inflate()
        val llCountDown = inflatedView.findViewById<LinearLayout>(R.id.llCountDown)
        val tvSplashContent = inflatedView.findViewById<TextView>(R.id.tvSplashContent)
        val jump = inflatedView.findViewById<TextView>(R.id.tvJumpOver)
        llCountDown.visibility = View.VISIBLE
        // intervalRange emits 0..3, the first value at once and then one per second, mapped to 3,
        // 2, 1, 0; completion follows the last tick about three seconds in.
        val stringConvertFunc: (Long) -> String = { tick -> (3L - tick).toString() }
        countdownDisposable = Observable.intervalRange(0L, 4L, 0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(stringConvertFunc)
                .doOnNext(tvSplashContent::setText)
                .doOnComplete {
                    // If the app went to the background during the countdown, the dialog is
                    // deferred to onStart.
                    if (!ActivityTracker.isInForeground()) {
                        showStatementOnStart = true
                    } else {
                        showAgreementDialog()
                    }
                }.subscribe()
        jump.clicks().compose(MainThreadTransformer()).doOnNext {
            // Disposing first stops the countdown so its completion cannot open a second dialog.
            // Example: a stored count of 0 becomes 1, the next skip makes it 2, and from then on
            // onCreate bypasses the countdown.
            countdownDisposable?.dispose()
            AppPreferences.setSkipSplash(this@SplashActivity, current + 1)
            showAgreementDialog()
        }.subscribe()
    }


    /**
     * A cleared first-open flag leads to the guide; WelcomeActivity sets that flag when it hands
     * over, so later launches open MainActivity directly. The splash finishes so back does not
     * return to it.
     */
    private fun navigateNext() {
        if (!AppPreferences.isFirstOpen(this)) {
            val intent = Intent(this, WelcomeActivity::class.java)
            intent.data = getIntent().data
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.data = getIntent().data
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setStatusBarColorRes(this, android.R.color.transparent)
        window.navigationBarColor = Color.TRANSPARENT
        // Lets the layout draw behind the transparent status and navigation bars.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        skipCount = AppPreferences.getSkipSplash(this)
        if (skipCount > 1) {
            showAgreementDialog()
        } else {
            showSplashCountdown(skipCount)
        }
    }

    override fun usesBackButton() = false

    override fun needsNetworkCallback() = false

    /**
     * Back is ignored on this screen.
     */
    override fun onBackPressed() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its completion cannot show the dialog on a destroyed activity.
        countdownDisposable?.dispose()
    }

    override fun onStart() {
        super.onStart()
        if (showStatementOnStart) {
            showStatementOnStart = false
            showAgreementDialog()
        }
    }
}
