/*
 * Dialog button handler that ignores which dialog and button fired and always calls
 * confirmRejoinAgain on the activity it was built with.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class SearchOtherDialogListener implements android.content.DialogInterface.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherDialogListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.confirmRejoinAgain();
	}
}
