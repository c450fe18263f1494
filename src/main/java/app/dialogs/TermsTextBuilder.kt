package app.dialogs

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.profile.WebViewActivity
import com.torleren.ferrari.ui.view.TouchableSpan
import java.util.Locale

/**
 * The terms line of the sign-up and login screens: the user-terms and privacy-policy names in it
 * are links that open the two documents in WebViewActivity. The caller sets a LinkMovementMethod.
 */
object TermsTextBuilder {

    private const val TERMS_URL = "https://www.provider.example/terms.php"
    private const val PRIVACY_URL = "https://www.provider.example/privacy.php"

    fun buildTermsText(context: Context): CharSequence {
        val term = context.getString(R.string.terms_link_user_terms)
        var content = context.getString(R.string.terms_text)
        val privacy = context.getString(R.string.terms_link_privacy)

        // A link text missing from the sentence (a translation that words it otherwise) is
        // inserted after ": ", so that it can still be tapped.
        if (indexOfIgnoreCase(content, term) == -1) {
            content = content.replace(": ", ": $term")
        }
        if (indexOfIgnoreCase(content, privacy) == -1) {
            content = content.replace(": ", ": $privacy")
        }

        val spannable = SpannableStringBuilder(content)
        setLink(context, spannable, indexOfIgnoreCase(content, term), term.length, TERMS_URL)
        setLink(context, spannable, indexOfIgnoreCase(content, privacy), privacy.length, PRIVACY_URL)
        return spannable
    }

    private fun indexOfIgnoreCase(text: String, part: String): Int {
        return text.uppercase(Locale.getDefault()).indexOf(part.uppercase(Locale.getDefault()))
    }

    /** A link that still cannot be placed is left out; the text is shown without it. */
    private fun setLink(context: Context, spannable: SpannableStringBuilder, start: Int, length: Int, url: String) {
        if (start < 0 || start + length > spannable.length) {
            return
        }
        val span = object : TouchableSpan(context) {
            override fun onClick(view: View) {
                this.context.startActivity(Intent(this.context, WebViewActivity::class.java).apply {
                    putExtra("url", url)
                })
            }
        }
        spannable.setSpan(span, start, start + length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
    }
}
