/*
 * Base class for bottom-sheet dialogs whose subclasses supply a layout, a height and view setup.
 * onCreateDialog builds a styled BottomSheetDialog, inflates the layout into rootView, and runs
 * initView then resetView. It then sizes and configures the sheet through its BottomSheetBehavior,
 * and close and isShowing use the dialog and behavior stored there.
 */
package com.torleren.ferrari.ui.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jetfi.wifiesim.R

abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    lateinit var rootView: View

    private var dialog: BottomSheetDialog? = null
    private var mBehavior: BottomSheetBehavior<View>? = null

    abstract fun getLayoutResId(): Int

    abstract fun getHeight(): Int

    abstract fun initView(view: View?)

    open fun resetView() {}

    open fun isStateExpanded(): Boolean {
        return false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context
        if (context == null) {
            // On this path rootView is never inflated and mBehavior stays null, so close(true)
            // does nothing.
            return super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        }
        dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        rootView = View.inflate(context, getLayoutResId(), null)
        initView(rootView)
        resetView()
        dialog?.setContentView(rootView)
        // The sheet container exists as rootView's parent only after setContentView, so this
        // lookup must come after it.
        mBehavior = BottomSheetBehavior.from(rootView.parent as View)

        if (isStateExpanded()) {
            mBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        mBehavior?.isHideable = true
        // setContentView attaches rootView and gives it layout params; the subclass height, in
        // pixels, replaces their height.
        val layoutParams = rootView.layoutParams
        layoutParams.height = getHeight()
        rootView.layoutParams = layoutParams
        (rootView.parent as View).setBackgroundColor(Color.TRANSPARENT)
        return dialog ?: super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    }

    override fun onDestroy() {
        super.onDestroy()
        (rootView.parent as ViewGroup).removeView(rootView)
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
    }

    /**
     * true slides the sheet into the hidden state through its behavior, which isHideable allows;
     * false dismisses the fragment directly.
     */
    fun close(collapsed: Boolean) {
        if (collapsed) {
            mBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        } else {
            dismiss()
        }
    }

    fun isShowing(): Boolean {
        return dialog?.isShowing == true
    }

    fun setDialog(dialog: BottomSheetDialog?) {
        this.dialog = dialog
    }

    /**
     * Returns the field set in onCreateDialog or setDialog rather than the dialog the superclass
     * holds.
     */
    final override fun getDialog(): BottomSheetDialog? {
        return dialog
    }
}
