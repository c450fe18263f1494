/*
 * Collects the set of lowercase characters that spell the toneless pinyin readings of a string's
 * characters; for example, "中" gives {z, h, o, n, g}. One output format is shared by all calls and
 * is configured once in the companion's init block, before toPinyinLetters can use it. Because of
 * that format, ü comes out as a single char in the set.
 */
package app.dialogs

import java.util.Locale
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination

class PinyinUtil {
    companion object {
        private val format: HanyuPinyinOutputFormat = HanyuPinyinOutputFormat()

        /**
         * Returns null for null or empty input, and also when no character was collected. The set
         * has no order and merges the letters of every reading of a character that has several.
         * firstLetterOnly only decides whether non-Chinese characters are kept; it never limits
         * the letters taken from a reading.
         */
        fun toPinyinLetters(str: String?, firstLetterOnly: Boolean): Set<Char>? {
            if (str == null || str.isEmpty()) {
                return null
            }
            val chars = str.toCharArray()
            var output: MutableSet<Char>? = null
            for (c in chars) {
                var pinyinArray: Array<String>? = null
                try {
                    pinyinArray = PinyinHelper.toHanyuPinyinStringArray(
                        c, format
                    )
                    // pinyin4j returns null or an empty array for non-Chinese characters. When firstLetterOnly is
                    // false, such characters are kept as themselves, so "Ab" gives {a, b}; with
                    // true it gives null.
                    if (!firstLetterOnly && (pinyinArray == null || pinyinArray.isEmpty())) {
                        pinyinArray = arrayOf(c.toString())
                    }
                } catch (badHanyuPinyinOutputFormatCombination: BadHanyuPinyinOutputFormatCombination) {
                    // A character whose conversion throws is skipped, and the rest of the string
                    // is still processed.
                    badHanyuPinyinOutputFormatCombination.printStackTrace()
                    continue
                }
                if (pinyinArray == null || pinyinArray.isEmpty()) {
                    continue
                }
                for (py in pinyinArray) {
                    if (py == null || py.isEmpty()) {
                        continue
                    }
                    // Kept non-Chinese characters are lowercased here as well, so "A" becomes 'a'
                    // while a digit stays unchanged.
                    for (r in py.lowercase(Locale.getDefault()).toCharArray()) {
                        if (output == null) {
                            output = HashSet()
                        }
                        output.add(r)
                    }
                }
            }
            return output
        }

        init {
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE)
            format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE)
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE)
        }
    }
}
