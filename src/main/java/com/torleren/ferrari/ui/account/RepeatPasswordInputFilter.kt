package com.torleren.ferrari.ui.account

import android.text.InputFilter
import android.text.Spanned

/**
 * Rejects a lone space, and any input once the edit end reaches position 31.
 */
class RepeatPasswordInputFilter : InputFilter {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence {
        // Same rule as PasswordInputFilter: a lone space is dropped, and any input whose dend is
        // 31 or more is dropped.
        if (source == null || source != " ") {
            return if (dend >= 31 || source == null) "" else source
        }
        return ""

    }
}
