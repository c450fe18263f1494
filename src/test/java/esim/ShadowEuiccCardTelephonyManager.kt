package esim

import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

/** Test shadow: the stand-in eUICC answers card id 0, which Robolectric's shadow leaves unanswered (-2). */
@Implements(TelephonyManager::class)
class ShadowEuiccCardTelephonyManager : ShadowTelephonyManager() {
    @Implementation
    protected fun getCardIdForDefaultEuicc(): Int = 0
}
