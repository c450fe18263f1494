/*
 * Shows an invite screen. On creation it asks PromotionRepository for a share code and a
 * promotion, writes the code into a text view, shows promotion text when there is any, and keeps
 * the rule and share templates in fields. The click handlers later read those fields and the
 * displayed code to copy the code, open a share chooser or show the rules sheet. Pending
 * repository requests are cancelled when the activity is destroyed.
 */
package com.torleren.ferrari.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.dialogs.PromotionRepository
import app.ui.RuleBottomSheet
import com.google.android.material.button.MaterialButton
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.response.Promotion
import com.torleren.ferrari.ui.basic.BaseActivity

class InviteFriendsActivity : BaseActivity() {

    /**
     * Set by the fetchPromotion callback and null until it runs, so tapping the rules link before
     * then does nothing.
     */
    private var ruleContent: String? = null
    /**
     * Share template whose {{SHARE_CODE}} placeholder is filled in at share time.
     */
    private var shareContent: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
        setTitleText("")
        loadData()
        bindClickListeners()
    }

    private fun loadData() {
        PromotionRepository.fetchShareCode(this) { shareCode: String? ->
            findViewById<TextView>(R.id.tv_share_code).text = shareCode
        }

        PromotionRepository.fetchPromotion(this) { promotion: Promotion? ->
            if (promotion?.content != null) {
                findViewById<TextView>(R.id.tv_content).apply {
                    visibility = View.VISIBLE
                    text = promotion.content
                }
            }
            // Assigned even when promotion is null, which clears any earlier values.
            ruleContent = promotion?.ruleContent
            shareContent = promotion?.shareContent
        }
    }

    private fun bindClickListeners() {
        findViewById<TextView>(R.id.tv_copy).setOnClickListener { copyShareCode(it) }
        findViewById<MaterialButton>(R.id.btInvite).setOnClickListener { shareInvite(it) }
        findViewById<TextView>(R.id.tv_how).apply {
            setOnClickListener { showRuleDialog(it) }
            // Replaces all paint flags with the underline flag alone.
            paint.flags = android.graphics.Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias = true
        }
    }

    private fun copyShareCode(view: View) {
        // Reads the code back from the view, so it copies whatever is displayed.
        val shareCode = findViewById<TextView>(R.id.tv_share_code)?.text?.trim().toString()
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, shareCode)
        clipboard.setPrimaryClip(clip)
        showToast(getString(R.string.copy_success))
    }

    private fun shareInvite(view: View) {
        // Replaces every occurrence: the template "Use {{SHARE_CODE}}" with code AB12 gives "Use
        // AB12".
        val shareStr = shareContent?.replace(
            "{{SHARE_CODE}}",
            findViewById<TextView>(R.id.tv_share_code).text.toString()
        )
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareStr)
        }
        startActivity(Intent.createChooser(intent, "Invite Your Friend"))
    }

    private fun showRuleDialog(view: View) {
        val content = ruleContent ?: return
        RuleBottomSheet(content).show(supportFragmentManager, "invite")
    }

    override fun onDestroy() {
        super.onDestroy()
        PromotionRepository.cancelRequests()
    }

    companion object
}
