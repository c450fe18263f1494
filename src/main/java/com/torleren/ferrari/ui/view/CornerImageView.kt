/*
 * An AppCompatImageView whose setRoundCorner hands the view and radius to a new RoundCornerHelper
 * on each call.
 */
package com.torleren.ferrari.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import widget.RoundCornerHelper

class CornerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun setRoundCorner(radius: Int) {
        RoundCornerHelper(this).setRoundCorner(radius)
    }
}
