/*
 * A fully expanded bottom sheet, 650 dp tall, that shows an explanatory string with one phrase set
 * in bold black and closes from a single button.
 */
package com.torleren.ferrari.ui.view

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R

class NoCdrTipBottomSheet : BaseBottomSheetFragment() {
    companion object {
        @JvmStatic
        fun getNoCdrTipBottomSheet() = NoCdrTipBottomSheet()
    }

    private var tv_detail: TextView? = null

    private var tv_got_it: TextView? = null

    override fun getLayoutResId() = R.layout.no_cdr_tip
    override fun isStateExpanded() = true

    override fun getHeight(): Int {
        // Returns 0 when detached, since dpToPx needs a context.
        val context = context ?: return 0
        return UiUtils.dpToPx(context, 650f)
    }

    override fun initView(view: View?) {
        // Dismisses at once when there is no context, leaving both text views null.
        val context = context ?: run {
            dismiss()
            return
        }
        tv_detail = view?.findViewById(R.id.tv_detail)
        tv_got_it = view?.findViewById(R.id.tv_got_it)
        val detail = context.getString(R.string.how_to_check_plan_remaining_details)
        val textHighlight = context.getString(R.string.no_cdr_phone_ais)

        // Finds where the highlighted phrase sits in the detail text; for detail "ab XY" and
        // phrase "XY", start is 3 and both spans cover 3 to 5.
        val start = detail.indexOf(textHighlight)

        val explanationSpannable = SpannableStringBuilder(detail)
        // EXCLUSIVE_INCLUSIVE means text inserted right after the phrase takes on its colour and
        // weight, but text inserted before it does not.
        explanationSpannable.setSpan(
            ForegroundColorSpan(Color.BLACK),
            start, start + textHighlight.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        explanationSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            start, start + textHighlight.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        tv_detail?.setText(explanationSpannable)
        tv_got_it?.setOnClickListener {
            dismiss()
        }
    }
}
