// Stand-in for the kotlin-android-extensions output for layout activity_verification_code: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_verification_code

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.ver_code: com.torleren.ferrari.ui.view.VerificationCodeInput get() = findViewById(R.id.ver_code)
val Activity.tv_sendCode: android.widget.TextView get() = findViewById(R.id.tv_sendCode)
