/*
 * Dialog button handler that ignores which dialog and button fired and always calls startBackup on
 * the activity it was built with.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class SearchOtherOkListener implements android.content.DialogInterface.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherOkListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.startBackup();
	}
}
