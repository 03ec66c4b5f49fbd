/*
 * Routes clicks on the door screen to its activity. The settings title item opens settings, and
 * each of the four door buttons starts opening the door with the same number, 1 to 4.
 */
package com.bellavik.accesscontrolandroid;

import android.view.View;

class OpenDoorButtonListener implements View.OnClickListener {
	final OpenDoorActivity activity;

	OpenDoorButtonListener(OpenDoorActivity act) {
		activity = act;
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.custTitleSetting:
			activity.openSettings();
			break;
		case R.id.btnOpenDoor1:
			activity.startOpenDoor(1);
			break;
		case R.id.btnOpenDoor2:
			activity.startOpenDoor(2);
			break;
		case R.id.btnOpenDoor3:
			activity.startOpenDoor(3);
			break;
		case R.id.btnOpenDoor4:
			activity.startOpenDoor(4);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}
}
