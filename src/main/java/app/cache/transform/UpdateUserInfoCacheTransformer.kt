/*
 * After a user-info update call, builds a UserModel from the request that was sent rather than
 * from the response, and saves it in AppCache for each emitted response.
 */
package app.cache.transform

import android.content.Context
import com.torleren.ferrari.net.service.model.data.UserModel
import com.torleren.ferrari.net.service.model.request.UpdateUserInfoRequest
import com.torleren.ferrari.net.service.model.response.BasicResponse
import app.cache.AppCache
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class UpdateUserInfoCacheTransformer(private var context: Context,
                                     private var request: UpdateUserInfoRequest): ObservableTransformer<BasicResponse, BasicResponse> {

    override fun apply(upstream: Observable<BasicResponse>): ObservableSource<BasicResponse> {
        return upstream
                .doOnNext { saveResponse(it) }
    }

    /**
     * The response is never inspected, so a failed update would still overwrite the cached user
     * info; since ResponseErrorTransformer throws in doOnNext, composing it earlier in the chain
     * keeps failed responses from reaching here.
     */
    private fun saveResponse(response: BasicResponse) {
        val email = request.email
        val address = request.address
        val continent = request.continent
        val locale = request.locale
        val nickName = request.nickName
        val userModel = UserModel(email, nickName, locale, continent, address)
        userModel.enterpriseName = request.enterpriseName
        userModel.balance = request.balance
        userModel.balanceFormatter = request.balanceFormatter
        userModel.userType = request.userType
        AppCache.saveUserInfo(context, userModel)
    }
}
