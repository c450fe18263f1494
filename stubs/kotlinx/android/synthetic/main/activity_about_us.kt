// Stand-in for the kotlin-android-extensions output for layout activity_about_us: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_about_us

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.rl_use: android.widget.RelativeLayout get() = findViewById(R.id.rl_use)
val Activity.rl_policy: android.widget.RelativeLayout get() = findViewById(R.id.rl_policy)
val Activity.tv_detail: android.widget.TextView get() = findViewById(R.id.tv_detail)
val Activity.tv_version: android.widget.TextView get() = findViewById(R.id.tv_version)
