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
		if (now - SecuritySettingsActivity.sequence < 500) {
			SecuritySettingsActivity.sequence = now;
		} else {
			SecuritySettingsActivity.sequence = now;
			int id = v.getId();
			switch (id) {
			case R.id.custTitleReturn:
				activity.closeActivity();
				break;
			case R.id.btnChangePassword:
				activity.changePassword();
				SecuritySettingsActivity.sequence = System.currentTimeMillis();
				break;
			case R.id.btnJoin:
				activity.joinController();
				SecuritySettingsActivity.sequence = System.currentTimeMillis();
				break;
			case R.id.btnWEBVisit:
				activity.searchController();
				SecuritySettingsActivity.sequence = System.currentTimeMillis();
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
