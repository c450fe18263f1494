/*
 * Pulls the three known entries, resultStatus, result and memo, out of a raw string map and
 * exposes them as read-only properties. Keys other than these three are ignored, and a missing key
 * leaves its property null.
 */
package com.torleren.ferrari.net.service.model.data

import android.text.TextUtils

class PayResult(rawResult: Map<String, String>) {
    private var mResultStatus: String? = null
    private var mResult: String? = null
    private var mMemo: String? = null

    init {
        // Each key is compared against the three names. TextUtils.equals also accepts null, so a
        // null key matches none of them.
        for (key in rawResult.keys) {
            if (TextUtils.equals(key, "resultStatus")) {
                mResultStatus = rawResult[key]
            } else if (TextUtils.equals(key, "result")) {
                mResult = rawResult[key]
            } else if (TextUtils.equals(key, "memo")) {
                mMemo = rawResult[key]
            }
        }
    }

    /**
     * @return the memo
     */
    val memo: String?
        get() = mMemo

    /**
     * @return the result
     */
    val result: String?
        get() = mResult

    /**
     * @return the resultStatus
     */
    val resultStatus: String?
        get() = mResultStatus

    override fun toString(): String {
        // The braces are literal text around each value, giving
        // resultStatus={A};memo={B};result={C}, and a null value prints as "null".
        return "resultStatus={$mResultStatus};memo={$mMemo};result={$mResult}"
    }
}
