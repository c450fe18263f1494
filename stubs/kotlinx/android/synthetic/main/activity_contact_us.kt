// Stand-in for the kotlin-android-extensions output for layout activity_contact_us: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_contact_us

import android.app.Activity
import com.jetfi.wifiesim.R

/**
 * Each access runs findViewById again, unlike kotlin-android-extensions, which caches each found
 * view per Activity.
 */
val Activity.scroll_view: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scroll_view)
val Activity.fl: android.widget.FrameLayout get() = findViewById(R.id.fl)
val Activity.et_feedback: android.widget.EditText get() = findViewById(R.id.et_feedback)
val Activity.tv_send: android.widget.ImageView get() = findViewById(R.id.tv_send)
val Activity.rl: android.view.View get() = findViewById(R.id.rl)
val Activity.tv_text_count: android.widget.TextView get() = findViewById(R.id.tv_text_count)
val Activity.tv_email_service: android.widget.TextView get() = findViewById(R.id.tv_email_service)
val Activity.tv_email_business: android.widget.TextView get() = findViewById(R.id.tv_email_business)
val Activity.tv_cs_online_fb: android.widget.TextView get() = findViewById(R.id.tv_cs_online_fb)
val Activity.tv_cs_online_line: android.widget.TextView get() = findViewById(R.id.tv_cs_online_line)
val Activity.tv_cs_online_wechat: android.widget.TextView get() = findViewById(R.id.tv_cs_online_wechat)
