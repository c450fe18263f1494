package app.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.view.BaseBottomSheetFragment

class RuleBottomSheet() : BaseBottomSheetFragment() {

    // The rule travels in the arguments, so the system can recreate the sheet with it.
    constructor(ruleContent: String) : this() {
        arguments = Bundle().apply { putString("ruleContent", ruleContent) }
    }

    /**
     * When detached, this falls back to 600 raw pixels rather than 600 dp.
     */
    override fun getHeight(): Int {
        val act = activity ?: return 600
        return UiUtils.dpToPx(act, 600f)
    }

    override fun getLayoutResId(): Int = R.layout.dialog_invite_rule

    override fun initView(view: View?) {
        // Does nothing if the view or tvRule is absent.
        view?.findViewById<TextView>(R.id.tvRule)?.text = arguments?.getString("ruleContent")
    }
}
