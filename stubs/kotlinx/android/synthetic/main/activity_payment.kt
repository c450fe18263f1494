// Stand-in for the kotlin-android-extensions output for layout activity_payment: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_payment

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.listView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.listView)
val Activity.tvPurchasePrice: android.widget.TextView get() = findViewById(R.id.tvPurchasePrice)
val Activity.tvOriginalPrice: android.widget.TextView get() = findViewById(R.id.tvOriginalPrice)
val Activity.tv_areaName: android.widget.TextView get() = findViewById(R.id.tv_areaName)
val Activity.planType: android.widget.TextView get() = findViewById(R.id.planType)
val Activity.btBuy: android.widget.Button get() = findViewById(R.id.btBuy)
