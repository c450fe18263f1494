/*
 * Fixes three input rules: the letter sets area search builds from names, the space and length
 * limits shared by both password filters, and the preference the unsupported-eSIM tip's checkbox
 * writes.
 */
package app.dialogs

import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.account.PasswordInputFilter
import com.torleren.ferrari.ui.account.RepeatPasswordInputFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreInputRulesTest {

    /** Area search: names index by their pinyin letters; a Latin keyword gives null (letter matching). */
    @Test fun pinyinLettersForAreaSearch() {
        // The pinyin letters of a Chinese name come back as a set, so repeated letters appear
        // once.
        assertEquals(setOf('r', 'i', 'b', 'e', 'n'), PinyinUtil.toPinyinLetters("日本", false))
        // Latin input yields its own letters in lower case, again without repeats.
        assertEquals(setOf('j', 'a', 'p', 'n'), PinyinUtil.toPinyinLetters("Japan", false))
        assertNull(PinyinUtil.toPinyinLetters("ja", true))
        assertTrue(PinyinUtil.toPinyinLetters("日", true)!!.containsAll(setOf('r', 'i')))
        // An empty name gives null.
        assertNull(PinyinUtil.toPinyinLetters("", false))
    }

    @Test fun passwordFiltersDropALoneSpaceAndInputPast31() {
        for (filter in listOf(PasswordInputFilter(), RepeatPasswordInputFilter())) {
            // The arguments are source, start, end, dest, dstart and dend; a lone space becomes
            // empty text, while spaces inside longer input pass.
            assertEquals("", filter.filter(" ", 0, 1, null, 3, 3))
            assertEquals("a b", filter.filter("a b", 0, 3, null, 3, 3))
            // Input at position 30 is kept and at position 31 dropped, so the cut depends on the
            // insert position.
            assertEquals("x", filter.filter("x", 0, 1, null, 30, 30))
            assertEquals("", filter.filter("x", 0, 1, null, 31, 31))
        }
    }

    @Test fun unsupportedTipDontRemindBoxWritesThePreference() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = EsimDialogs.showUnsupportedTip(activity, false)
        val box = dialog.findViewById<CheckBox>(R.id.cbDontTip)!!
        assertFalse(AppPreferences.isDontTipUnsupportESim(activity))
        box.performClick()
        // Each click toggles the stored flag, which starts unset.
        assertTrue(AppPreferences.isDontTipUnsupportESim(activity))
        box.performClick()
        assertFalse(AppPreferences.isDontTipUnsupportESim(activity))
    }
}
