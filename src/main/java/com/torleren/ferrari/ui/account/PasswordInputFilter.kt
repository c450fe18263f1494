package com.torleren.ferrari.ui.account

import android.text.InputFilter
import android.text.Spanned

/**
 * Rejects a lone space, and any input once the edit end reaches position 31.
 */
class PasswordInputFilter : InputFilter {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence {
        // An exact single " " is dropped; pasted "a b" passes. Other input is dropped when dend is
        // 31 or more, such as typing at the end of 31 characters.
        if (source == null || source != " ") {
            return if (dend >= 31 || source == null) ""
            else source
        }
        return ""
    }
}
