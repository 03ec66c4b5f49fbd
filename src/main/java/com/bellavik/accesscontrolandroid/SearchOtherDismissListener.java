/*
 * Dialog button handler with an empty body, so pressing its button only closes the dialog, as
 * dialog buttons do by default.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class SearchOtherDismissListener implements android.content.DialogInterface.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherDismissListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		// do nothing
	}
}
