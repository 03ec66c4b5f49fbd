/*
 * Dialog button handler that clears the active controller in the stored preferences and reloads
 * settings so the loaded values match the preferences. It then asks the activity to save its
 * selected controller.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.content.DialogInterface;

class SearchOtherResetListener implements android.content.DialogInterface.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherResetListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		WgSettings.clearActiveController(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		WgSettings.loadSettings(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
		activity.saveSelectedController();
	}
}
