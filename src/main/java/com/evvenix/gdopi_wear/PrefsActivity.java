/*
 * Builds the settings screen from R.xml.prefs; the platform PreferenceActivity saves each change
 * itself, so no code here reads or writes the values.
 */
package com.evvenix.gdopi_wear;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its auto mode switch is stored under "automode" in the default shared
 * preferences, which MainActivity reads at its next start.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
