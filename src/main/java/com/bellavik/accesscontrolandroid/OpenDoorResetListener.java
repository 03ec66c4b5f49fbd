/*
 * Dialog button handler that removes the active controller from the stored preferences, reloads
 * settings, then redraws the door layout, the door names and the title bar.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.content.DialogInterface;

class OpenDoorResetListener implements android.content.DialogInterface.OnClickListener {
	final OpenDoorActivity activity;

	OpenDoorResetListener(OpenDoorActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		WgSettings.removeActiveController(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		// The reload must follow the removal so the three redraw calls below read settings that no
		// longer include the removed controller.
		WgSettings.loadSettings(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		activity.showDoorLayout();
		activity.refreshDoorNames();
		activity.setupTitleBar();
	}
}
