/*
 * Shows a full-screen result page for one of several outcomes and routes the user onward from its
 * buttons. The outcomes are payment success or failure, a completed change, a submitted request,
 * sign-up and an unsupported device, chosen by a string extra. Callers start it through the
 * companion launchers, which put the status code and an optional payment type into the intent.
 * onCreate inflates the layout, then showStatus reads both extras, matches the code against
 * Status, and sets the icon, texts, button visibility and click handlers for that case. Some cases
 * also send app broadcasts or close earlier tracked screens via ActivityTracker before opening
 * MainActivity.
 */
package com.torleren.ferrari.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.auth.ActivityTracker
import broadcast.BroadcastSender
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.data.PaymentActivity
import com.torleren.ferrari.ui.data.RechargeActivity
import com.torleren.ferrari.ui.data.TopUpDataActivity
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.profile.AccountActivity
import broadcast.BroadcastAction

class PageStatusActivity : BaseActivity() {

    companion object {
        /**
         * Starts the page with only a status and leaves payment_type absent. In the
         * payment-success case paymentType is then null, so the default path applies:
         * UPDATE_ORDERS is sent and the button opens MainActivity page 1.
         */
        fun launch(context: Context, pageStatus: String) {
            val starter = Intent(context, PageStatusActivity::class.java)
            starter.putExtra("page_status", pageStatus)
            context.startActivity(starter)
        }

        /**
         * Adds payment_type so the payment-success case can pick its texts and target screen. Only
         * "credit", "plan_credit" and "plan_credit_top_up" are handled specially; any other value
         * behaves like no type at all.
         */
        fun launchWithPaymentType(context: Context, pageStatus: String, fromType: String) {
            val starter = Intent(context, PageStatusActivity::class.java)
            starter.putExtra("page_status", pageStatus)
            starter.putExtra("payment_type", fromType)
            context.startActivity(starter)
        }
    }

    /**
     * Both are filled from the intent in showStatus and read again inside click listeners, so a
     * click always sees the values from the starting intent.
     */
    private var pageStatus: String? = null
    private var paymentType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_status)

        // Must run after setContentView, since every branch looks up views in the inflated layout.
        showStatus()
    }

    private fun showStatus() {
        // These keys must match the extras written by the companion launchers.
        paymentType = intent.getStringExtra("payment_type")
        pageStatus = intent.getStringExtra("page_status")

        if (pageStatus == Status.PAYMENT_SUCCESSFUL.code || pageStatus == Status.SUBMITTED_SUCCESSFULLY.code ||
            pageStatus == Status.SUCCESSFULLY_MODIFIED.code || pageStatus == Status.REGISTRATION_SUCCESS.code
        ) {
        }
        // Each branch sets the shared icon, title, description and both buttons for one Status. A
        // code that matches none of them leaves the layout as inflated, with no click handlers
        // bound.
        when (pageStatus) {
            Status.PAYMENT_SUCCESSFUL.code -> {
                //表单支付成功
                val ivStatus = findViewById<ImageView>(R.id.iv_status)
                ivStatus.setImageResource(R.drawable.icon_success)
                findViewById<TextView>(R.id.tv_tip_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tip_title).text = getString(R.string.pay_success)
                findViewById<TextView>(R.id.tv_status_desc).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_bottom).text =
                    getString(R.string.check_my_esim)


                // For the three credit types the title and button are relabelled and no
                // UPDATE_ORDERS broadcast is sent. Any other type, null included, sends that
                // broadcast as soon as the page is shown, before any click.
                if ((paymentType == "credit") || (paymentType == "plan_credit") ||
                    (paymentType == "plan_credit_top_up")
                ) {
                    findViewById<MaterialButton>(R.id.btn_bottom).text =
                        getString(R.string.pay_balance_topup_btn_success_title)
                    findViewById<TextView>(R.id.tv_tip_title).text =
                        getString(R.string.pay_balance_topup_capitalization)
                } else {
                    sendUpdateOrdersBroadcast()
                }

                findViewById<MaterialButton>(R.id.btn_bottom).setOnClickListener {
                    // Example: launchWithPaymentType(ctx, "payment_successful", "plan_credit")
                    // asks ActivityTracker to finish RechargeActivity instances, opens
                    // PaymentActivity and finishes this page. launch(ctx, "payment_successful")
                    // has a null type and falls to else.
                    when (paymentType) {

                        "credit" -> {
                            AccountActivity.start(this@PageStatusActivity)
                            finish()
                        }
                        "plan_credit" -> {
                            // RechargeActivity instances are handed to ActivityTracker to finish
                            // before the next screen is opened.
                            ActivityTracker.finishActivitiesOf(RechargeActivity::class.java)
                            startActivity(Intent(this, PaymentActivity::class.java))
                            finish()
                        }

                        "plan_credit_top_up" -> {
                            ActivityTracker.finishActivitiesOf(RechargeActivity::class.java)
                            startActivity(Intent(this, TopUpDataActivity::class.java))
                            finish()
                        }
                        else -> {
                            // Here MainActivity is started before PLAN_PAYMENT_SUCCESS is sent.
                            val intent = Intent(this, MainActivity::class.java)
                            // The page extra is read by MainActivity; this screen uses 1 after
                            // success and 0 for the home buttons.
                            intent.putExtra("page", 1)
                            startActivity(intent)

                            sendPlanPaymentSuccessBroadcast()
                            finish()
                        }
                    }
                }
            }
            Status.PAYMENT_FAILED.code -> {
                //表单支付失败
                val ivStatus = findViewById<ImageView>(R.id.iv_status)
                ivStatus.setImageResource(R.drawable.icon_status_fail)
                findViewById<TextView>(R.id.tv_tip_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tip_title).text = getString(R.string.payment_failed)
                findViewById<TextView>(R.id.tv_status_desc).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_home).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.btn_home).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.btn_bottom).text = getString(R.string.try_again)
                // Try again only finishes, returning to the activity below this one in the task.
                findViewById<MaterialButton>(R.id.btn_bottom).setOnClickListener {
                    finish()
                }
                // Opens MainActivity on page 0; this handler does not finish the current page.
                findViewById<MaterialButton>(R.id.btn_home).setOnClickListener {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("page", 0)
                    startActivity(intent)
                }
            }
            Status.SUCCESSFULLY_MODIFIED.code -> {//修改成功
                val ivStatus = findViewById<ImageView>(R.id.iv_status)
                ivStatus.setImageResource(R.drawable.icon_success)
                findViewById<TextView>(R.id.tv_tip_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tip_title).text = getString(R.string.update_success)
                findViewById<TextView>(R.id.tv_status_desc).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_bottom).text = getString(R.string.log_in)
                findViewById<MaterialButton>(R.id.btn_bottom).setOnClickListener {

                    // Walks the tracked activities, and for each one of the listed login-flow
                    // types asks ActivityTracker to finish every activity of that class.
                    // LoginWebActivity is in this list but not in the registration case.
                    if (ActivityTracker.hasActivities()) {
                        ActivityTracker.activityList.forEach {
                            if (it is VerificationCodeActivity || it is EnterEmailActivity
                                || it is ForgetEnterActivity || it is SelectLoginMethodActivity
                                || it is LoginWebActivity
                            ) {
                                ActivityTracker.finishActivitiesOf(it.javaClass)
                            }
                        }
                    }
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("page", 1)
                    startActivity(intent)
                    finish()
                }
            }
            Status.SUBMITTED_SUCCESSFULLY.code -> {
                val ivStatus = findViewById<ImageView>(R.id.iv_status)
                ivStatus.setImageResource(R.drawable.icon_success)
                findViewById<TextView>(R.id.tv_tip_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tip_title).text = getString(R.string.submit_success)
                findViewById<TextView>(R.id.tv_status_desc).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status_desc).text =
                    getString(R.string.request_status_text_submitted_refund_detail)
                findViewById<ImageView>(R.id.iv_home).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.btn_home).visibility = View.VISIBLE
                // Home opens MainActivity page 0 and then finishes this page.
                findViewById<MaterialButton>(R.id.btn_home).setOnClickListener {

                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("page", 0)
                    startActivity(intent)
                    finish()
                }
                // Here the orders broadcast goes out when the page is shown, not on a button
                // click.
                sendUpdateOrdersBroadcast()
                findViewById<MaterialButton>(R.id.btn_bottom).text =
                    getString(R.string.precious_order_capitalization)

                // The bottom button only finishes, returning to the previous screen.
                findViewById<MaterialButton>(R.id.btn_bottom).setOnClickListener {
                    finish()
                }

            }

            Status.REGISTRATION_SUCCESS.code -> {
                val ivStatus = findViewById<ImageView>(R.id.iv_status)
                ivStatus.setImageResource(R.drawable.icon_success)
                findViewById<TextView>(R.id.tv_tip_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tip_title).text = getString(R.string.sign_up_success)
                findViewById<TextView>(R.id.tv_status_desc).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status_desc).text =
                    getString(R.string.verification_code_enter_success_tip)
                findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_bottom).text = getString(R.string.log_in)
                findViewById<MaterialButton>(R.id.btn_bottom).setOnClickListener {
                    // Same clean-up as the modification case, but LoginWebActivity is not in the
                    // list, so tracked instances of it are left open.
                    if (ActivityTracker.hasActivities()) {

                        ActivityTracker.activityList.forEach {
                            if (it is VerificationCodeActivity || it is EnterEmailActivity
                                || it is ForgetEnterActivity || it is SelectLoginMethodActivity
                            ) {
                                ActivityTracker.finishActivitiesOf(it.javaClass)
                            }
                        }
                    }
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("page", 1)
                    startActivity(intent)
                    finish()
                }
            }

            // Informational only: both home views are hidden and the single button closes the
            // page.
            Status.DO_NOT_SUPPORT.code -> {

                val ivStatus = findViewById<ImageView>(R.id.iv_status)
                ivStatus.setImageResource(R.drawable.ic_not_support)
                findViewById<TextView>(R.id.tv_tip_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_tip_title).text = getString(R.string.not_support_sim)
                findViewById<TextView>(R.id.tv_status_desc).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status_desc).text =
                    getString(R.string.not_support_esim_detail)
                findViewById<ImageView>(R.id.iv_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_home).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn_bottom).text = getString(R.string.know)
                findViewById<MaterialButton>(R.id.btn_bottom).setOnClickListener {
                    finish()
                }
            }
            else -> {

            }

        }
    }


    /**
     * The action string is the enum constant's name, so receivers must filter on exactly
     * "PLAN_PAYMENT_SUCCESS".
     */
    private fun sendPlanPaymentSuccessBroadcast() {
        val intent =
            Intent(BroadcastAction.PLAN_PAYMENT_SUCCESS.name)
        BroadcastSender.getInstance(this).sendBroadcast(intent)

    }

    /**
     * Uses the UPDATE_ORDERS enum name as the action. It is sent from the payment-success case for
     * non-credit types and from the submitted case.
     */
    private fun sendUpdateOrdersBroadcast() {
        val intent =
            Intent(BroadcastAction.UPDATE_ORDERS.name)
        BroadcastSender.getInstance(this).sendBroadcast(intent)

    }

    /**
     * Each code is the string carried in the page_status extra and compared with == in showStatus.
     * It must stay equal to what callers put into that extra.
     */
    enum class Status(val code: String) {
        PAYMENT_SUCCESSFUL("payment_successful"),//表单支付成功
        PAYMENT_FAILED("payment_failed"),//表单支付失败
        SUCCESSFULLY_MODIFIED("successfully_modified"),
        SUBMITTED_SUCCESSFULLY("submitted_successfully"),
        REGISTRATION_SUCCESS("registration_success"),
        DO_NOT_SUPPORT("do_not_support");
    }

    /**
     * Returning true consumes back presses, so back does nothing on this page; all other keys get
     * the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            //屏蔽返回键
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Caches findViewById results per id for the activity's lifetime. Because getOrPut treats a
     * stored null as missing, an id absent from the layout is looked up again on every call.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    fun getCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) { findViewById(viewId) }

    }
}
