/*
 * Shows the notification preferences built from the pref_notifications resource; the preference
 * framework stores each change itself.
 */
package com.ixvilin.net;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings that the push handling in Globals reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_notifications);
	}
}
