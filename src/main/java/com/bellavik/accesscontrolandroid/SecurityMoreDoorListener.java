/*
 * Saves the more-door checkbox under WgSettingDisplayMoreDoor, with "1" for checked and "0" for
 * unchecked. It then reloads settings so code reading the loaded values sees the change at once.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.widget.CompoundButton;

class SecurityMoreDoorListener implements CompoundButton.OnCheckedChangeListener {
	final SecuritySettingsActivity activity;

	SecurityMoreDoorListener(SecuritySettingsActivity act) {
		activity = act;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Events from any other compound button sharing this listener are ignored, and settings
		// are not reloaded for them.
		if (buttonView == activity.findViewById(R.id.chkMoreDoor)) {
			if (isChecked == true) {
				WgSettings.saveSetting(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE),
						"WgSettingDisplayMoreDoor", "1");
			} else {
				WgSettings.saveSetting(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE),
						"WgSettingDisplayMoreDoor", "0");
			}
			WgSettings.loadSettings(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		}
	}
}
