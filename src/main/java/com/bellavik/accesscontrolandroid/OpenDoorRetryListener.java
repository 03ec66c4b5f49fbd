/*
 * Dialog button handler that ignores which dialog and button fired and always calls
 * confirmDeleteControllerAgain on the activity it was built with.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class OpenDoorRetryListener implements android.content.DialogInterface.OnClickListener {
	final OpenDoorActivity activity;

	OpenDoorRetryListener(OpenDoorActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.confirmDeleteControllerAgain();
	}
}
