/*
 * Maps plan-type strings onto the three constants by exact, case-sensitive name match. isDayPass
 * and isSpecial each test one name, and planTypeStr turns a type into a localized label from
 * string resources.
 */
package com.torleren.ferrari.net.service.model.enums

import android.content.Context
import com.jetfi.wifiesim.R

enum class DataPlanType {
    QUANTIFY,
    DAYPASS,
    SPECIAL;

    companion object {
        fun isDayPass(type: String): Boolean {
            return type == DAYPASS.name
        }

        fun isSpecial(type: String): Boolean {
            return type == SPECIAL.name
        }

        /**
         * Any string that is not one of the three names, including lowercase variants, falls
         * through to an empty string rather than failing.
         */
        fun planTypeStr(context: Context, type: String): String {
            return when (type) {
                DAYPASS.name -> context.getString(R.string.order_dataPlanType_DAYPASS)
                QUANTIFY.name -> context.getString(R.string.order_dataPlanType_QUANTIFY)
                SPECIAL.name -> context.getString(R.string.order_dataPlanType_SPECIAL)
                else -> ""
            }
        }
    }
}
