// Stand-in for the kotlin-android-extensions output for layout activity_login: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.status_page: android.view.View get() = findViewById(R.id.status_page)
val Activity.ivLoading: android.widget.ImageView get() = findViewById(R.id.ivLoading)
val Activity.tvReason: android.widget.TextView get() = findViewById(R.id.tvReason)
val Activity.tv_detail: android.widget.TextView get() = findViewById(R.id.tv_detail)
val Activity.webView: com.torleren.ferrari.ui.profile.CustomWebView get() = findViewById(R.id.webView)
