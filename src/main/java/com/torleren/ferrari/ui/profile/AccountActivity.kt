/*
 * Shows the user's credit balance and transaction history, with a recharge button and invite
 * sharing. Each onResume runs loadData. When online, it requests transactions from the session
 * store, shows them through the lazily built CreditAdapter, and separately fetches a share code
 * and promotion text that the Share button later combines. refreshContent runs after success,
 * after failure and when offline; it switches between the empty view and the list and shows the
 * balance from the cached user info.
 */
package com.torleren.ferrari.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.CreditAdapter
import app.auth.UserInfoUpdater
import app.cache.AppCache
import app.config.AppComponents
import app.dialogs.PaymentHelper
import app.dialogs.PromotionRepository
import app.dialogs.UiUtils
import app.error.ActivityErrorHandler
import app.util2.CommonUtil
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.request.TransactionsRequest
import com.torleren.ferrari.net.service.model.response.Transaction
import com.torleren.ferrari.ui.basic.LoadingActivity
import com.torleren.ferrari.ui.data.RechargeActivity
import kotlinx.android.synthetic.main.activity_account.*

class AccountActivity : LoadingActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, AccountActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var disposable: io.reactivex.disposables.Disposable? = null
    // This list is handed to the adapter, and loadData refills it in place before notifying the
    // adapter.
    private val transactions = arrayListOf<Transaction>()
    private var shareCode: String? = null
    private var shareContent: String? = null
    private val adapter by lazy { CreditAdapter(this, transactions) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        // Non-consumer accounts get the enterprise title and lose the title row and the recharge
        // button.
        if (!UserInfoUpdater.isConsumer(this)) {
            setTitleText(getString(R.string.my_setting_credit_title_credit_enterprise))
            rl_title.visibility = View.GONE
            tv_recharge.visibility = View.GONE
        }else{
            setTitleText(getString(R.string.my_setting_credit_title_credit))
        }
        setToolbarColor(R.color.color_f3f5f9)
        setTitleColor(R.color.color_233e73)
        setStatusBarColorRes(this, R.color.color_f3f5f9)
        bindViews()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the list and balance refresh after coming back
        // from a recharge, for example.
        loadData()
    }

    private fun loadData() {
        if (CommonUtil.isNetworkConnected(this)) {
            showLoading()
            disposable = AppComponents.getInstance(this).sessionStore.getTransactions(TransactionsRequest(), null, null)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        dismissLoading()
                        // A failed response only hides the spinner. A successful one with a null
                        // obj keeps the old list but still refreshes the views.
                        if (response.success) {
                            response.obj?.let {
                                transactions.clear()
                                transactions.addAll(it)
                            }
                            refreshContent()
                            adapter.notifyDataSetChanged()
                        }
                    }, object : ActivityErrorHandler(this) {
                        // Lets the shared handler deal with the error first, then hides the
                        // spinner and redraws with the list already held.
                        override fun accept(t: Throwable) {
                            super.accept(t)
                            dismissLoading()
                            refreshContent()
                        }
                    })
            // These two requests run apart from the transaction call, so Share can be tapped
            // before either result has arrived.
            PromotionRepository.fetchShareCode(this) { response ->
                shareCode = response
            }
            PromotionRepository.fetchPromotion(this) {
                // The placeholder is filled with the code when Share is tapped.
                shareContent = it?.shareContent
            }
        } else {
            // When offline, only the views refresh from the data already held, which is an empty
            // list on first entry.
            refreshContent()
        }
    }

    private fun bindViews() {
        tv_recharge.setOnClickListener {
            if (!CommonUtil.isNetworkConnected(this)) {
                showToast(R.string.net_error)
                return@setOnClickListener
            }
            // A true result from checkRegistration stops the click before RechargeActivity opens.
            if (checkRegistration()) {
                return@setOnClickListener
            }
            RechargeActivity.start(this, null)
        }
        iv_share.setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            // If no share code has arrived, the placeholder becomes an empty string; if no
            // promotion text has arrived, the extra is null.
            intent.putExtra(Intent.EXTRA_TEXT, shareContent?.replace("{{SHARE_CODE}}", shareCode.orEmpty()))
            startActivity(Intent.createChooser(intent, "Invite Your Friend"))
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun refreshContent() {
        if (transactions.isEmpty()) {
            rl_empty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            rl_empty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        // The balance is read from the cache inside the callback, and a missing user shows 0.
        PaymentHelper.ensureUserInfo(this) {
            val user = AppCache.getUserInfo(this)
            tv_credit.text = getString(R.string.purchase_price, UiUtils.toDollarString(user?.balance ?: 0))
        }
    }

}
