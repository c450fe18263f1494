/*
 * Infers when the soft keyboard opens and closes from changes in the height of the window's
 * visible area. A global layout listener set up in the constructor measures that height on every
 * layout pass. The first pass only records a baseline. Later, a drop of more than 200 pixels
 * counts as the keyboard showing and a rise of more than 200 pixels as it hiding. Either way the
 * new height becomes the baseline.
 */
package app.auth

import android.app.Activity
import android.graphics.Rect
import android.view.View

class SoftKeyBoardObserver(activity: Activity) {
    interface OnSoftKeyBoardChangeListener {
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden(height: Int)
    }

    private var listener: OnSoftKeyBoardChangeListener? = null
    private val decorView: View = activity.window.decorView
    /**
     * Zero means no measurement has been taken yet.
     */
    private var lastHeight = 0

    init {
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val currentHeight = Rect().also { decorView.getWindowVisibleDisplayFrame(it) }.height()
            if (lastHeight == 0) {
                lastHeight = currentHeight
                return@addOnGlobalLayoutListener
            }
            when {
                lastHeight == currentHeight -> return@addOnGlobalLayoutListener
                // For example, going from 1920 to 1100 reports onKeyboardShown(820); smaller
                // changes are ignored and leave the baseline as it was.
                lastHeight - currentHeight > 200 -> {
                    listener?.let {
                        it.onKeyboardShown(lastHeight - currentHeight)
                    }
                    // The baseline updates even when no listener is set, so a listener added later
                    // sees only changes after that point.
                    lastHeight = currentHeight
                }
                currentHeight - lastHeight > 200 -> {
                    listener?.let {
                        it.onKeyboardHidden(currentHeight - lastHeight)
                    }
                    lastHeight = currentHeight
                }
            }
        }
    }

    private fun setListener(listener: OnSoftKeyBoardChangeListener) {
        this.listener = listener
    }

    fun setOnSoftKeyBoardChangeListener(listener: OnSoftKeyBoardChangeListener) {
        this.setListener(listener)
    }
}
