/*
 * Reads device identity and language settings and maps them to fixed tags and display names.
 * getAppLanguageTag and getLocaleCode resolve the active language the same way: they use the
 * app-specific locales on Android 13 and later when that list is non-empty, and otherwise the
 * default Locale. They then run it through the same prefix chain, which yields full region tags in
 * one function and short lowercase codes in the other. getPreferredLanguageTag and isJapanese
 * build on getLocaleCode. The name and tag lookups are fixed tables, and maskIccId hides the
 * middle of an identifier before it is logged.
 */
package app.auth

import android.annotation.SuppressLint
import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import android.text.TextUtils
import com.jetfi.wifiesim.R
import com.torleren.ferrari.App
import logging.AppLogger
import java.util.Locale

/**
 * **系统信息工具类**
 *
 * 用于获取设备系统信息等
 */
object SystemInfoUtil {

    // 获取 androidId
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String {
        val androidId =
            Settings.Secure.getString(App.appContext.contentResolver, Settings.Secure.ANDROID_ID)
        // Only the first four and last three characters of the ID reach the log.
        AppLogger.log("SystemInfoUtil", "androidId: ${maskIccId(androidId)}")
        return androidId
    }

    fun getAppLanguageTag(): String {
        // 应用单独设置的语言仅在 Android 13（API级别33）及以上可用
        val currentAppLocales: LocaleList? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The `!!` assumes the LocaleManager service exists; if getSystemService returns null,
            // a NullPointerException is thrown here.
            App.appContext.getSystemService(LocaleManager::class.java)!!.applicationLocales
        } else {
            null
        }
        var languageTag = Locale.getDefault().toLanguageTag()
        AppLogger.log("SystemInfoUtil", "getLanguage languageTag: $languageTag")
        if (currentAppLocales != null && currentAppLocales.toLanguageTags().isNotEmpty()) {
            // toLanguageTags joins every app locale with commas, such as "ja-JP,en-US", so the
            // prefix checks below only see the start of the first locale, and the exact HK/MO
            // matches need a single locale.
            languageTag = currentAppLocales.toLanguageTags()
            AppLogger.log("SystemInfoUtil", "getLanguage currentAppLocales: $languageTag")
        }
        return when {
            TextUtils.isEmpty(languageTag) -> "en-US"
            // These exact matches must come before the zh-Hant prefix branch, or Hong Kong and
            // Macau would become "zh-TW"; "zh-Hant-TW" still falls through to the prefix branch
            // and gives "zh-TW".
            TextUtils.equals("zh-Hant-HK", languageTag) || TextUtils.equals("zh-Hant-MO", languageTag) -> "zh-HK"
            // This branch catches tags without a script subtag; a plain "zh" or "zh-CN" matches no
            // branch and ends as "en-US".
            languageTag.startsWith("zh-TW") -> "zh-TW"
            languageTag.startsWith("zh-Hant") -> "zh-TW"
            languageTag.startsWith("zh-Hans") -> "zh-CN"
            languageTag.startsWith("en") -> "en-US"
            languageTag.startsWith("ja") -> "ja-JP"
            languageTag.startsWith("es") -> "es-ES"
            languageTag.startsWith("de") -> "de-DE"
            else -> "en-US"
        }
    }

    /**
     * Only the six full tags listed get a native name; any other input, including the short codes
     * from getLocaleCode, gets the localized default label.
     */
    fun getLanguageDisplayName(context: Context, languageTag: String): String = when (languageTag) {
        "zh-Hans-CN" -> "简体中文"
        "zh-Hant-TW" -> "繁體中文"
        "en-US" -> "English"
        "ja-JP" -> "日本語"
        "es-ES" -> "español"
        "de-DE" -> "Deutsch"
        else -> context.getString(R.string.my_setting_detail_language_default)
    }

    fun getLocaleCode(): String {

        // 检查SDK版本，TIRAMISU对应是Android 13（API级别33）
        val currentAppLocales: LocaleList? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            App.appContext.getSystemService(LocaleManager::class.java)!!.applicationLocales
        } else {
            null
        }
        var languageTag = Locale.getDefault().toLanguageTag()
        AppLogger.log("SystemInfoUtil", "Locale languageTag: $languageTag")
        if (currentAppLocales != null && currentAppLocales.toLanguageTags().isNotEmpty()) {
            languageTag = currentAppLocales.toLanguageTags()
            AppLogger.log("SystemInfoUtil", "currentAppLocales languageTag: $languageTag")
        }
        return when {
            // Unlike getAppLanguageTag, an empty tag falls back to "zh" here, while unknown tags
            // still give "en".
            TextUtils.isEmpty(languageTag) -> "zh"
            TextUtils.equals("zh-Hant-HK", languageTag) || TextUtils.equals(
                "zh-Hant-MO",
                languageTag
            ) -> "zh-hk"

            languageTag.startsWith("zh-TW") -> "zh-tw"
            languageTag.startsWith("zh-Hant") -> "zh-tw"
            languageTag.startsWith("zh-Hans") -> "zh"
            languageTag.startsWith("en") -> "en"
            languageTag.startsWith("ja") -> "ja"
            languageTag.startsWith("es") -> "es"
            languageTag.startsWith("de") -> "de"
            else -> "en"
        }
    }

    /**
     * The default label comes first, followed by the same native names that getLanguageTagFromName
     * recognises, so a chosen entry can be turned back into a tag.
     */
    fun getLanguageDisplayNames(context: Context): Array<String> = arrayOf(
        context.getString(R.string.my_setting_detail_language_default),
        "English",
        "简体中文",
        "繁體中文",
        "日本語",
        "español",
        "Deutsch"
    )

    fun getPreferredLanguageTag(): String {
        // Every code starting with "zh" gives the traditional Taiwan tag, including "zh" from
        // simplified Chinese and "zh-hk". getLocaleCode may run twice, re-reading the locale each
        // time.
        return if (getLocaleCode().startsWith("zh")) {
            "zh-Hant-TW"
        } else {
            if (getLocaleCode() == "ja") {
                "ja-JP"
            } else {
                "en-US"
            }
        }
    }


    /**
     * Any name outside the six native names, such as the default label, yields an empty string.
     */
    fun getLanguageTagFromName(context: Context, language: String) = when (language) {
        "简体中文" -> "zh-Hans-CN"
        "繁體中文" -> "zh-Hant-TW"
        "English" -> "en-US"
        "日本語" -> "ja-JP"
        "español" -> "es-ES"
        "Deutsch" -> "de-DE"
        else -> ""
    }

    /**
     * Only "en", "ja" and "zh" are recognised; "es", "de", "zh-tw" and "zh-hk" all give "en-US".
     */
    fun getLanguageTagFromCode(language: String) = when (language) {
        "en" -> "en-US"
        "ja" -> "ja-JP"
        "zh" -> "zh-Hant-TW"
        else -> "en-US"
    }

    /**
     * 将ICCID中间部分转换为*
     */
    fun maskIccId(iccId: String?): String? {
        // 检查iccId是否为空
        if (iccId.isNullOrEmpty()) {
            AppLogger.log("SystemInfoUtil", "getSafeIccId: iccId is empty")
            // Null or empty input is returned unchanged.
            return iccId
        }

        // 检查iccId长度是否大于7
        if (iccId.length <= 7) {
            AppLogger.log("SystemInfoUtil", "getSafeIccId: iccId is invalid")
            // With seven characters or fewer, keeping four plus three leaves nothing to hide, so
            // the value is returned in full.
            return iccId
        }

        // 构建保护后的ICCID
        val stringBuilder = StringBuilder()
        iccId.forEachIndexed { index, char ->
            // 保留前四位和后三位
            if (index <= 3 || index >= iccId.length - 3) {
                stringBuilder.append(char)
            } else {
                // 将中间部分替换为*
                stringBuilder.append('*')
            }
        }
        return stringBuilder.toString()
    }

    /**
     * 判断是否是日语
     */
    fun isJapanese(): Boolean {
        // This is true only when the resolved tag starts with "ja".
        return "ja" == getLocaleCode()
    }
}
