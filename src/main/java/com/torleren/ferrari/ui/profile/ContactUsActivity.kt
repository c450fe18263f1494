/*
 * Runs a contact screen with a feedback form of up to 200 characters and links to email, Facebook,
 * Line and WeChat. The text watcher keeps the character count and the send button's state in step
 * with the trimmed text. LengthLimitInputFilter caps the raw length. submitFeedback posts the text
 * with the cached account through sessionStore, shows loading while the request runs, and reports
 * the result in a toast. A keyboard observer sizes the spacer fl to the keyboard so the form can
 * scroll above it. Links try an app intent first and fall back to a web page or the clipboard.
 */
package com.torleren.ferrari.ui.profile

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager

import androidx.core.widget.NestedScrollView

import app.cache.AppCache
import app.auth.SoftKeyBoardObserver
import app.config.AppComponents
import app.error.ActivityErrorHandler
import app.dialogs.UiUtils

import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.CollectFeedbackRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import com.torleren.ferrari.ui.basic.LoadingActivity

import kotlinx.android.synthetic.main.activity_contact_us.*
import logging.AppLogger

class ContactUsActivity : LoadingActivity() {

    companion object {
        private const val TAG = "ContactUsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ADJUST_PAN does not resize the window, so the fl spacer below supplies the room to
        // scroll.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        setContentView(R.layout.activity_contact_us)

        setTitleText("")
        setupListeners()
        setupKeyboardListener()
        tv_email_service.setOnClickListener { onServiceEmailClick(it) }
        tv_email_business.setOnClickListener { onBusinessEmailClick(it) }
        tv_cs_online_fb.setOnClickListener { onFacebookClick(it) }
        tv_cs_online_line.setOnClickListener { onLineClick(it) }
        tv_cs_online_wechat.setOnClickListener { onWechatClick(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private var keyboardVisible: Boolean = false

    private fun setupKeyboardListener() {
        SoftKeyBoardObserver(this).setOnSoftKeyBoardChangeListener(
            object : SoftKeyBoardObserver.OnSoftKeyBoardChangeListener {
                override fun onKeyboardHidden(keyBoardHeight: Int) {
                    keyboardVisible = false
                    // Posting lets the scroll run after the layout change from the keyboard has
                    // been applied.
                    scroll_view.post { scroll_view.fullScroll(View.FOCUS_UP) }
                    fl.visibility = View.GONE
                }

                override fun onKeyboardShown(keyBoardHeight: Int) {
                    keyboardVisible = true
                    fl.visibility = View.VISIBLE
                    val layoutParams = fl.layoutParams
                    // The spacer takes the keyboard's height; for example, a 700 px keyboard gives
                    // a 700 px spacer, so the bottom of the form can scroll into view.
                    layoutParams.height = keyBoardHeight
                    fl.layoutParams = layoutParams

                    scroll_view.post { scroll_view.fullScroll(View.FOCUS_DOWN) }
                }
            })
    }

    private fun copyToClipboard(toCopy: String?) {
        // Trims every character up to ' ', which covers spaces and control characters. Text that
        // trims to nothing copies nothing and shows no toast.
        val copy = toCopy?.trim { it <= ' ' }
        if (TextUtils.isEmpty(copy)) {
            return
        }

        val clip = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setText(copy)
        showToast(getString(R.string.copy_success))
    }

    private fun setupListeners() {
        et_feedback.addTextChangedListener(textWatcher)

        tv_send.setOnClickListener {
            submitFeedback(it)
        }

        rl.setOnClickListener {
            hideKeyboard(it)
        }

        scroll_view.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
                hideKeyboardOnScroll(view, scrollX, scrollY, oldScrollX, oldScrollY)
            })

        // Assigning the array replaces any filters set in the layout.
        et_feedback.filters = arrayOf<InputFilter>(LengthLimitInputFilter())
    }

    // Hides the keyboard once the content scrolls back up.
    private fun hideKeyboardOnScroll(view: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // scrollY shrinking means the content moved toward the top.
        if (oldScrollY > scrollY) {
            UiUtils.hideKeyboard(et_feedback)
        }
    }

    private fun submitFeedback(view: View) {
        // Only empty text is blocked here. Whitespace-only text is blocked earlier by the send
        // button being disabled.
        if (TextUtils.isEmpty(et_feedback.text)) {
            return
        }

        val repository =
            AppComponents.getInstance(this).sessionStore
        // Without a cached account the method returns without any message.
        val account = AppCache.getAccount(this) ?: return

        // The untrimmed text is sent, so leading and trailing spaces are included.
        repository.collectFeedback(CollectFeedbackRequest(account, et_feedback.text.toString()))
            .doOnSubscribe { onFeedbackSubmitting(it) }
            .doFinally { onFeedbackFinished() }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // observeOn makes this and the error handler run on the main thread.
                    onFeedbackResponse(it)
                },
                object : ActivityErrorHandler(this) {
                    override fun accept(t: Throwable) {
                        // The base handler runs first, and the error is then logged under TAG.
                        super.accept(t)
                        AppLogger
                            .error(TAG, ">>>>>: $t")
                    }
                }
            )
    }

    private fun onFeedbackSubmitting(disposable: io.reactivex.disposables.Disposable?) {
        // Loading appears when the request is subscribed. doFinally dismisses it after success,
        // error or disposal.
        showLoading()
    }

    private fun onFeedbackFinished() {
        dismissLoading()
    }

    private fun onFeedbackResponse(basicResponse: BasicResponse) {
        if (basicResponse.success) {
            showToast(getString(R.string.feedback_submitted_success))
            et_feedback.clearFocus()
            // Clearing the text fires the watcher, which resets the count to 0/200 and disables
            // send.
            et_feedback.setText("")
        } else {
            showToast(getString(R.string.submit_fail))
        }
    }

    private val textWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        @SuppressLint("SetTextI18n")
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The count uses the trimmed length; "  hi " shows 2/200, while the filter counts all
            // 5 characters.
            val msg = et_feedback.text.trim()
            if (!TextUtils.isEmpty(msg)) {
                tv_text_count.setText("${msg.toString().length}/200")
                tv_send.setImageResource(R.drawable.icon_send_enable)
                tv_send.isClickable = true
            } else {
                tv_text_count.setText("0/200")
                tv_send.setImageResource(R.drawable.icon_send_disable)
                tv_send.isClickable = false
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private fun hideKeyboard(view: View) {
        UiUtils.hideKeyboard(et_feedback)
    }

    private fun onServiceEmailClick(view: View) {
        openEmail(tv_email_service?.text.toString())
    }

    private fun onBusinessEmailClick(view: View) {
        openEmail(tv_email_business?.text.toString())
    }

    private fun onFacebookClick(view: View) {
        openFacebook()
    }

    private fun onLineClick(view: View) {
        openLine()
    }

    private fun onWechatClick(view: View) {
        copyToClipboard(tv_cs_online_wechat?.text.toString())
    }

    private fun openEmail(email: String) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:$email")
            // With no app that handles mailto, startActivity throws, and the address is copied to
            // the clipboard instead.
            startActivity(intent)
        } catch (e: Exception) {
            copyToClipboard(email)
        }
    }

    private fun openFacebook() {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            intent.data = Uri.parse("fb://page/100000000000000")
            // Tries the Facebook app scheme first. If no app handles it, the web page below is
            // opened.
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            intent.data = Uri.parse("https://www.facebook.com/examplepage")
            startActivity(intent)
        }
    }

    private fun openLine() {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            intent.data = Uri.parse("line://ti/p/@exampleid?oat_referrer=PROFILE")
            // Tries the Line app scheme first. If no app handles it, the web page below is opened.
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            intent.data = Uri.parse("https://support.example/can-support")
            startActivity(intent)
        }
    }

    // Cuts the text off at 200 characters.
    class LengthLimitInputFilter : InputFilter {
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence {
            if (source == null) {
                // Returning "" drops the inserted text.
                return ""
            }

            // kept is what stays of the old text once [dstart, dend) is replaced. For example, with
            // 190 kept and a 15-character paste, 205 is over 200, so only the first 10 are kept.
            val kept = (dest?.length ?: 0) - (dend - dstart)
            // Text that fits within 200 is returned unchanged, so the edit goes through as typed.
            return if ((source?.length ?: 0) + kept <= 200) {
                source
            } else {
                source?.subSequence(0, 200 - kept) ?: ""
            }
        }
    }
}
