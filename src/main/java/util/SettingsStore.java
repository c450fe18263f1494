package util;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the eSIM engine's settings, such as the APN configured for each subscription. */
public class SettingsStore {
    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences("esim_settings", Context.MODE_PRIVATE);
    }

    public void setApnConfig(String apn, String mccmnc, int subId) {
        preferences.edit()
                .putString("apn_" + subId, apn)
                .putString("mccmnc_" + subId, mccmnc)
                .apply();
    }
}
