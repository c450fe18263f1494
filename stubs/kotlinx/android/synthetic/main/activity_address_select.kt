// Stand-in for the kotlin-android-extensions output for layout activity_address_select: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_address_select

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.tv_address: android.widget.TextView get() = findViewById(R.id.tv_address)
val Activity.rv_address: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_address)
val Activity.sidebar: com.torleren.ferrari.ui.view.SideBar get() = findViewById(R.id.sidebar)
