// Stand-in for the kotlin-android-extensions output for layout activity_enter_email: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_enter_email

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.tvTips1: android.widget.TextView get() = findViewById(R.id.tvTips1)
val Activity.tvTips: android.widget.TextView get() = findViewById(R.id.tvTips)
val Activity.etEmail: android.widget.EditText get() = findViewById(R.id.etEmail)
val Activity.layoutEmail: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.layoutEmail)
val Activity.btn_continue: android.view.View get() = findViewById(R.id.btn_continue)
val Activity.iv_continue: android.widget.ImageView get() = findViewById(R.id.iv_continue)
