/*
 * Saves the sound checkbox under WgSettingSound, with "1" for checked and "0" for unchecked. It
 * then reloads settings so code reading the loaded values sees the change without a restart.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.widget.CompoundButton;

class SimpleSettingSoundListener implements CompoundButton.OnCheckedChangeListener {
	final SimpleSettingActivity activity;

	SimpleSettingSoundListener(SimpleSettingActivity act) {
		activity = act;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Events from any other compound button sharing this listener are ignored, and settings
		// are not reloaded for them.
		if (buttonView == activity.findViewById(R.id.chkSound)) {
			if (isChecked == true) {
				WgSettings.saveSetting(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE),
						"WgSettingSound", String.valueOf(1));
			} else {
				WgSettings.saveSetting(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE),
						"WgSettingSound", String.valueOf(0));
			}
			WgSettings.loadSettings(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		}
	}
}
