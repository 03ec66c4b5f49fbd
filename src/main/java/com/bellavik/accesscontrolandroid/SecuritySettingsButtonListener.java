/*
 * Sends clicks on the security settings screen to the activity, with a debounce kept in the
 * activity's static lastClickTime field.
 */
package com.bellavik.accesscontrolandroid;

import android.view.View;

class SecuritySettingsButtonListener implements View.OnClickListener {
	final SecuritySettingsActivity activity;

	SecuritySettingsButtonListener(SecuritySettingsActivity act) {
		activity = act;
	}

	public void onClick(View v) {
		long now = System.currentTimeMillis();
		// ignore clicks that follow the previous one within 500 ms
		if (now - SecuritySettingsActivity.lastClickTime < 500) {
			// An ignored click still resets the time, so taps that keep coming less than 500 ms
			// apart are all ignored.
			SecuritySettingsActivity.lastClickTime = now;
		} else {
			SecuritySettingsActivity.lastClickTime = now;
			int id = v.getId();
			switch (id) {
			case R.id.custTitleReturn:
				activity.closeActivity();
				break;
			case R.id.btnChangePassword:
				activity.changePassword();
				// The time is taken again after the action, so the 500 ms window starts when a
				// slow action returns, not when it was clicked.
				SecuritySettingsActivity.lastClickTime = System.currentTimeMillis();
				break;
			case R.id.btnJoin:
				activity.joinController();
				SecuritySettingsActivity.lastClickTime = System.currentTimeMillis();
				break;
			case R.id.btnWEBVisit:
				activity.visitWebPage();
				SecuritySettingsActivity.lastClickTime = System.currentTimeMillis();
				break;
			case R.id.btnOther2:
				activity.selectOtherAndClose();
				break;
			default:
				break;
			}
		}
	}
}
