// Stand-in for the kotlin-android-extensions output for layout activity_login_v2: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_login_v2

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.etEmail: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.etEmail)
val Activity.etPassword: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.etPassword)
val Activity.viewPassword: android.view.View get() = findViewById(R.id.viewPassword)
val Activity.ll_root: android.view.View get() = findViewById(R.id.ll_root)
val Activity.btnSignIn: android.widget.Button get() = findViewById(R.id.btnSignIn)
val Activity.tvForgotPwd: android.widget.TextView get() = findViewById(R.id.tvForgotPwd)
val Activity.layoutEmail: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.layoutEmail)
val Activity.layoutPassword: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.layoutPassword)
