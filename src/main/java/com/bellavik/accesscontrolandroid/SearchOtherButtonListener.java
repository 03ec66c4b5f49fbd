/*
 * Routes clicks on the search-other screen: the return title item leaves the screen, the OK button
 * hands the entry to the activity, and other views are ignored.
 */
package com.bellavik.accesscontrolandroid;

import android.view.View;

class SearchOtherButtonListener implements View.OnClickListener {
	final SearchOtherActivity activity;

	SearchOtherButtonListener(SearchOtherActivity act) {
		activity = act;
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.custTitleReturn:
			activity.exitScreen();
			break;
		case R.id.btnOtherOK:
			activity.handleEntry();
			break;
		default:
			break;
		}
	}
}
