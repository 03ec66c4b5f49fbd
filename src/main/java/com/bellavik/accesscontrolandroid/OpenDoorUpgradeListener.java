/*
 * Dialog button handler that clears every stored controller and reloads settings. It then opens
 * settings when no controller serial remains or the stored rejoin mark is positive, and otherwise
 * redraws the door layout, the door names and the title bar.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.content.DialogInterface;

class OpenDoorUpgradeListener implements android.content.DialogInterface.OnClickListener {
	final OpenDoorActivity activity;

	OpenDoorUpgradeListener(OpenDoorActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		WgSettings.clearAllControllers(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		WgSettings.loadSettings(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		if (WgSettings.savedControllerSn.length() == 0) { // controller not
															// selected
			activity.openSettings();
		} else {
			String rejoinMark = WgSettings.getSetting(
					activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE), "WgSettingUpgradeNeedRejoin");
			long rejoin = 0;
			// An empty mark counts as 0, so only a stored positive number leads to settings; a
			// mark that is not a number makes parseLong throw.
			if (rejoinMark.length() > 0) {
				rejoin = Long.parseLong(rejoinMark);
			}
			if (rejoin > 0) {
				activity.openSettings();
			} else {
				activity.showDoorLayout();
				activity.refreshDoorNames();
				activity.setupTitleBar();
			}
		}
	}
}
