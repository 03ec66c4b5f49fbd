/*
 * Reacts to tab switches on the door screen. Tab number 7 selects the stored controller tab again
 * and opens the clear-all confirmation instead of switching. Any other tab stores its number as
 * the controller index and reloads settings. It then opens settings when no controller serial is
 * loaded or the rejoin mark is positive, and otherwise shows that controller's doors. The
 * activity's tabListenerEnabled flag skips the one callback caused by the setCurrentTab call
 * below.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.widget.TabHost;

class OpenDoorTabChangeListener implements TabHost.OnTabChangeListener {
	final OpenDoorActivity activity;

	OpenDoorTabChangeListener(OpenDoorActivity act) {
		activity = act;
	}

	public void onTabChanged(String tabId) {
		// A zero flag means this callback comes from the setCurrentTab call below, so it is
		// consumed and the flag is set again.
		if (activity.tabListenerEnabled == 0) {
			activity.tabListenerEnabled = 1;
		} else {
			boolean isQuery = false;
			// The number is the id after its first three characters; an id whose suffix is empty
			// or not numeric makes parseInt throw.
			String numberSt = tabId.substring(3);
			int number = Integer.parseInt(numberSt);
			if (number == 7) {
				isQuery = true;
			}
			if (isQuery) {
				String st = WgSettings.getSetting(
						activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE), "WgSettingControllerIndex");
				activity.tabListenerEnabled = 0;
				// The stored index counts from 1 and TabHost tabs count from 0, so a stored "2"
				// selects tab 1; an empty index leaves the current tab selected.
				if (st.length() > 0) {
					((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(Integer
							.parseInt(st) - 1);
				}
				activity.doorMode = 0;
				activity.confirmClearAll();
				activity.tabListenerEnabled = 1;
			} else {
				WgSettings.putSetting(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE),
						"WgSettingControllerIndex", tabId.substring(3));
				WgSettings.loadSettings(activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
				if (WgSettings.savedControllerSn.length() == 0) { // controller not
																	// selected
					activity.openSettings();
				} else {
					String rejoinMark = WgSettings.getSetting(
							activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE),
							"WgSettingUpgradeNeedRejoin");
					long rejoin = 0;
					if (rejoinMark.length() > 0) {
						rejoin = Long.parseLong(rejoinMark);
					}
					if (rejoin > 0) {
						activity.openSettings();
					} else {
						activity.showToast("SN: " + WgSettings.savedControllerSn);
						activity.showDoorLayout();
						activity.refreshDoorNames();
						activity.setupTitleBar();
					}
				}
			}
		}
	}
}
