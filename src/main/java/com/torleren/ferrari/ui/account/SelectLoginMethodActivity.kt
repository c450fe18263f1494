/*
 * Presents the login entry screen, whose buttons lead to web login, e-mail sign-up, Facebook login
 * or Google sign-in, beside a terms text with clickable links. onCreate sets the toolbar and
 * colours and initialises both social-login helpers. It then reads the page extra and shows or
 * hides the Facebook row from a stored preference before wiring the texts and buttons. Results
 * from the social providers come back through onActivityResult, and LoginUtil.disposeRequests runs
 * in onDestroy.
 */
package com.torleren.ferrari.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import app.auth.FacebookLogin
import app.auth.GoogleLogin
import app.dialogs.AppPreferences
import app.dialogs.LoginUtil
import app.dialogs.TermsTextBuilder

import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.main.MainActivity

class SelectLoginMethodActivity : LoadingActivity() {

    /**
     * Read from the page extra, default 0, and passed on unchanged to LoginWebActivity.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_login_method)
        setBackIcon(R.drawable.icon_login_close)
        setTitleText("")
        setToolbarColor(R.color.color_f3f5f9)
        setStatusBarColorRes(this, R.color.color_f3f5f9)
        FacebookLogin.init(this)
        GoogleLogin.initClient(this)
        page = intent.getIntExtra("page", 0)

        // Compared with true, so a false or null preference shows the Facebook row and only true
        // hides it.
        if (AppPreferences.getFacebookButton(this) == true) {
            findViewById<RelativeLayout>(R.id.rl_fb).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rl_fb).visibility = View.VISIBLE

        }

        initTipsText()

        bindClickListeners()
    }

    /**
     * The toolbar back control returns to MainActivity page 0 instead of finishing. With CLEAR_TOP
     * and SINGLE_TOP, an existing MainActivity in the task is reused and the activities above it,
     * this one included, are removed.
     */
    override fun setBackClickListener() {
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("page", 0)
            startActivity(intent)
        }
    }

    private fun bindClickListeners() {
        findViewById<MaterialButton>(R.id.bt_log_in).setOnClickListener {
            LoginWebActivity.start(this, page)
        }
        findViewById<MaterialButton>(R.id.bt_sign_up).setOnClickListener {
            startActivity(
                EnterEmailActivity.createIntent(
                    this,
                    EnterEmailActivity.EmailEntryType.TYPE_REGISTER.value
                )
            )
        }
        findViewById<MaterialButton>(R.id.btnFB_Login).setOnClickListener {
            FacebookLogin.login(this)
        }
        findViewById<MaterialButton>(R.id.btn_google_login).setOnClickListener {
            GoogleLogin.startSignIn(this)
        }
    }


    private fun initTipsText() {
        val spannableString = TermsTextBuilder.buildTermsText(this)
        findViewById<TextView>(R.id.tvTips1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTips1).text = spannableString
        findViewById<TextView>(R.id.tvTips1).movementMethod =
            LinkMovementMethod.getInstance() //TextView使得超链接的点击才有效果
        // Registers the Facebook callback, which runs after FacebookLogin.init earlier in
        // onCreate.
        FacebookLogin.registerLoginCallback(this)
    }


    /**
     * Facebook receives the result before super and Google after it; each helper gets every result
     * along with its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        FacebookLogin.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        GoogleLogin.onActivityResult(data, requestCode, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginUtil.disposeRequests()
    }

    private val viewCache = mutableMapOf<Int, View?>()
    fun getCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) { findViewById(viewId) }
    }
}
