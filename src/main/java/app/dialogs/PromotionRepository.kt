/*
 * Loads a promotion and a share code through the session store and hands the results to caller
 * callbacks on the Android main thread. Each subscription is kept in a shared field so that
 * cancelRequests can dispose both. A callback runs only when the response reports success. Stream
 * errors go to an ActivityErrorHandler bound to the calling activity.
 */
package app.dialogs

import app.config.AppComponents
import com.torleren.ferrari.net.service.model.response.GetPromotionResponse
import com.torleren.ferrari.net.service.model.response.GetShareCodeResponse
import com.torleren.ferrari.net.service.model.response.Promotion
import com.torleren.ferrari.ui.basic.BaseActivity
import app.error.ActivityErrorHandler
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

object PromotionRepository {
    private const val SHARE_CODE_TYPE = "share_code"
    /**
     * Set by fetchShareCode and disposed by cancelRequests; each later fetch replaces the stored
     * reference.
     */
    private var shareCodeRequest: Disposable? = null
    private var promotionRequest: Disposable? = null

    private fun onPromotionLoaded(
        promotionCallback: (Promotion?) -> Unit,
        response: GetPromotionResponse
    ) {
        // When success is false the callback is not called at all; on success it may still receive
        // null.
        if (response.success) {
            promotionCallback(response.obj)
        }
    }

    private fun onShareCodeLoaded(
        shareCodeCallback: (String?) -> Unit,
        response: GetShareCodeResponse
    ) {
        if (response.success) {
            shareCodeCallback(response.obj?.shareCode)
        }
    }

    /**
     * Safe-call dispose means calling this before any fetch does nothing.
     */
    fun cancelRequests() {
        promotionRequest?.dispose()
        shareCodeRequest?.dispose()
    }

    fun fetchPromotion(
        activity: BaseActivity,
        promotionCallback: (Promotion?) -> Unit
    ) {
        // Asks for the promotion of the share-code type; the callback receives it on the main
        // thread.
        promotionRequest = AppComponents.getInstance(activity).sessionStore
            .getPromotion(SHARE_CODE_TYPE)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onPromotionLoaded(promotionCallback, response) },
                ActivityErrorHandler(activity)
            )
    }

    fun fetchShareCode(activity: BaseActivity, shareCodeCallback: (String?) -> Unit) {
        shareCodeRequest = AppComponents.getInstance(activity).sessionStore
            .getShareCode()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> onShareCodeLoaded(shareCodeCallback, response) },
                ActivityErrorHandler(activity)
            )
    }

}
