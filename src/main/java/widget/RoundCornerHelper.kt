/*
 * Installs an outline provider that rounds the view's current bounds, turns on clipping to that
 * outline and refreshes it so the corners show at once.
 */
package widget

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips a view to a rounded rectangle through its outline. */
class RoundCornerHelper(private val view: View) {

    fun setRoundCorner(radius: Int) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, radius.toFloat())
            }
        }
        view.clipToOutline = true
        view.invalidateOutline()
    }
}
