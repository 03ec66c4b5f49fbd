/*
 * Sends clicks on the simple settings screen to the activity: return, retry connection,
 * push-button join, saving door names, refreshing status, and opening the search-other and
 * security screens. Other views are ignored.
 */
package com.bellavik.accesscontrolandroid;

import android.view.View;

class SimpleSettingButtonListener implements View.OnClickListener {
	final SimpleSettingActivity activity;

	SimpleSettingButtonListener(SimpleSettingActivity act) {
		activity = act;
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.custTitleReturn:
			activity.goBack();
			break;
		case R.id.btnWEBManage:
			activity.startRetryConnection();
			break;
		case R.id.btnJoinByPushButton:
			activity.confirmKeyAndJoin();
			break;
		case R.id.btnSaveDoorName:
			activity.saveDoorNames();
			break;
		case R.id.btnSearch:
			activity.refreshStatus();
			break;
		case R.id.btnOther:
			activity.openSearchOther();
			break;
		case R.id.btnSecurityOption:
			activity.openSecuritySettings();
			break;
		default:
			break;
		}
	}
}
