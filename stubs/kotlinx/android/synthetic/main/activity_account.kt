// Stand-in for the kotlin-android-extensions output for layout activity_account: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_account

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.rl_title: android.view.View get() = findViewById(R.id.rl_title)
val Activity.tv_recharge: android.widget.TextView get() = findViewById(R.id.tv_recharge)
val Activity.iv_share: android.widget.ImageView get() = findViewById(R.id.iv_share)
val Activity.recyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.rl_empty: android.view.View get() = findViewById(R.id.rl_empty)
val Activity.tv_credit: android.widget.TextView get() = findViewById(R.id.tv_credit)
