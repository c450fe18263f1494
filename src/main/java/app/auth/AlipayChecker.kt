/*
 * Reports whether any installed app can open an alipays link, by asking the package manager to
 * resolve a view intent for it.
 */
package app.auth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

object AlipayChecker {
    fun isAlipayInstalled(context: Context): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val componentName: ComponentName? = intent.resolveActivity(context.packageManager)
        return componentName != null
    }
}
