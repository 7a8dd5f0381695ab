/*
 * Builds the settings screen from the preferences XML. The framework stores each chosen value in
 * the default shared preferences without further code here.
 */
package com.dalralia.appwallfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose app_ordering, the SQL order in which AppWall and ConfigActivity read the
 * cache.
 */
public class PreferencesActivity extends PreferenceActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
