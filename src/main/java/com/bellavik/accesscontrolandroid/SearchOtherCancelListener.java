/*
 * Dialog button handler that ignores which dialog and button fired and always calls startRestore
 * on the activity it was built with.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class SearchOtherCancelListener implements android.content.DialogInterface.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherCancelListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.startRestore();
	}
}
