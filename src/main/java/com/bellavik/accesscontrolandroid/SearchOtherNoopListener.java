/*
 * Dialog button handler with an empty body, so pressing its button closes the dialog and does
 * nothing else.
 */
package com.bellavik.accesscontrolandroid;

import android.content.DialogInterface;

class SearchOtherNoopListener implements android.content.DialogInterface.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherNoopListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int id) {
		// do nothing
	}
}
