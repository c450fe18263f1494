// Stand-in for the kotlin-android-extensions output for layout activity_modify_password: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_modify_password

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.etPassword: android.widget.EditText get() = findViewById(R.id.etPassword)
val Activity.etRepeatPassword: android.widget.EditText get() = findViewById(R.id.etRepeatPassword)
val Activity.layoutPassword: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.layoutPassword)
val Activity.layoutRepeatPassword: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.layoutRepeatPassword)
val Activity.btnConfirm: android.widget.Button get() = findViewById(R.id.btnConfirm)
