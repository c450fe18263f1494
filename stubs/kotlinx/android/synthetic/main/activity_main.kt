// Stand-in for the kotlin-android-extensions output for layout activity_main: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.navigation: com.google.android.material.bottomnavigation.BottomNavigationView get() = findViewById(R.id.navigation)
val Activity.viewPager: com.torleren.ferrari.ui.main.MainViewPager get() = findViewById(R.id.viewPager)
