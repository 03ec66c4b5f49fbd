/*
 * Dialog button handler that ignores which dialog and button fired and always calls
 * confirmDeleteController on the activity it was built with.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class OpenDoorCancelListener implements android.content.DialogInterface.OnClickListener {
	final OpenDoorActivity activity;

	OpenDoorCancelListener(OpenDoorActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.confirmDeleteController();
	}
}
