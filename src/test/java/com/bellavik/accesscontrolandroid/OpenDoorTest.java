/*
 * Drives the app end to end under Robolectric. Each test acts through Phone on the activity stack,
 * then checks screens, toasts, stored settings and the test controller's log. The controller
 * answers on the loopback address, so closing it makes the app see silence, and changing its mode
 * or nonces makes it refuse. Phone(false) puts the phone on a mobile network, so opens go through
 * the cloud server. Helpers such as join, text, toast, setting and logged come from StandInCase.
 */
package com.bellavik.accesscontrolandroid;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class OpenDoorTest extends StandInCase {
	@Test
	public void startFindsTheControllerThenShowsItsDoors() {
		Activity settings = phone.start();
		assertShows(settings, SimpleSettingActivity.class);
		// The settings screen shows the found serial, two spaces and the version, as
		// getFirmwareVersion builds them.
		assertEquals("223456789  V6.57", text(R.id.txtSN));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btnJoinByPushButton).getVisibility());

		OpenDoorActivity door = (OpenDoorActivity) phone.click(R.id.btnJoinByPushButton);
		assertNotNull(door.findViewById(R.id.btnOpenDoor2));
		// This controller gets the two-door layout: a second door button but no third.
		assertNull(door.findViewById(R.id.btnOpenDoor3));
		assertEquals("2", text(R.id.TextView02));
		assertEquals(string(R.string.Setting), text(R.id.custTitleSetting));
		// With a single controller the tab strip stays hidden.
		assertEquals(View.GONE, door.findViewById(R.id.tabhost).getVisibility());
	}

	@Test
	public void startTellsWhenNothingAnswersOrWifiIsOff() throws Exception {
		// With nothing listening, the start-up search times out and shows the no-controller text,
		// code -13.
		controller.close();
		phone.start();
		assertEquals(string(R.string.strNotFindController), toast());

		// With Wi-Fi off, the Wi-Fi check fails before anything is sent.
		RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
		phone.click(R.id.btnSearch);
		assertEquals(string(R.string.JoinTheWifi), toast());
	}

	@Test
	public void doorButtonOpensThatDoorWithSound() {
		OpenDoorActivity door = join();
		door.findViewById(R.id.btnOpenDoor2).performClick();
		assertEquals(string(R.string.strOperateSuccess), toast()); // the open runs on the worker: the screen is free
		// follow waits for the worker, so the log, the second toast and the sound are checked only
		// after the open has finished.
		phone.follow();
		assertTrue(logged("lan: door 2 opened for card"));
		// The finished open shows the door number, a tab, the OK text and the serial in brackets.
		assertEquals("2- \t" + string(R.string.OpenDoorOK) + " [223456789]", toast());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(door.successSound).getState());
	}

	@Test
	public void openDoorReportsRefusalSilenceAndNoWifi() throws Exception {
		join();
		WgSettings.saveSetting(prefs(), "WgSettingControllerCloudServer", "127.0.0.1:61009");
		// Mode 254 makes the controller refuse, which shows as strRefused.
		controller.mode = 254;
		phone.click(R.id.btnOpenDoor1);
		assertEquals(string(R.string.strRefused), toast());

		controller.close();
		phone.click(R.id.btnOpenDoor1);
		assertEquals(string(R.string.strNotFindController), toast());

		RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
		phone.click(R.id.btnOpenDoor1);
		assertEquals(string(R.string.JoinTheWifi), toast());
	}

	@Test
	public void offTheLanTheOpenGoesThroughTheCloudWithACachedNonce() {
		// On a mobile network rather than Wi-Fi, the open must not go over the LAN.
		phone = new Phone(false);
		join();
		WgSettings.saveSetting(prefs(), "WgSettingControllerCloudServer", "127.0.0.1:61009");
		phone.click(R.id.btnOpenDoor1);
		assertTrue(logged("cloud: door 1 opened"));
		assertFalse(logged("lan: door"));
		String cached = setting("WgSettingOpenKeyCrcCloud");
		// The cached nonce must be one that the controller issued.
		assertTrue(controller.nonces.contains(Long.parseLong(cached)));

		// Forgetting the issued nonces makes the cached one stale. The first cloud try is then
		// refused with result 3, a new nonce is fetched and the open succeeds with it.
		controller.nonces.clear();
		controller.log.clear();
		phone.click(R.id.btnOpenDoor1);
		assertTrue(logged("cloud: open refused (3)"));
		assertTrue(logged("cloud: door 1 opened"));
		assertNotEquals(cached, setting("WgSettingOpenKeyCrcCloud"));
		// The cloud path leaves the LAN port at its default.
		assertEquals(60000, WgSettings.controllerPort);
	}

	@Test
	public void soundSwitchStopsTheSounds() {
		OpenDoorActivity door = join();
		phone.click(R.id.custTitleSetting);
		phone.click(R.id.chkSound);
		assertFalse(((ToggleButton) phone.top().findViewById(R.id.chkSound)).isChecked());
		assertEquals("0", setting("WgSettingSound"));
		assertSame(door, phone.click(R.id.custTitleReturn));
		phone.click(R.id.btnOpenDoor1);
		assertTrue(logged("lan: door 1 opened"));
		// With sound off, the players stay null even after an open.
		assertNull(door.openSound);
		assertNull(door.successSound);
	}

	@Test
	public void settingsOpenFromTitleAndMenuAndBackReturns() {
		OpenDoorActivity door = join();
		assertShows(phone.click(R.id.custTitleSetting), SimpleSettingActivity.class);
		assertSame(door, phone.click(R.id.custTitleReturn));
		// The menu path starts the settings screen through an intent, so follow is needed to run
		// it.
		shadowOf(door).clickMenuItem(R.id.action_settings);
		assertShows(phone.follow(), SimpleSettingActivity.class);
	}

	private TabHost severalControllers() {
		join();
		return severalControllersOn();
	}

	/** Other → 7172 from the door screen, and back to it. */
	private TabHost severalControllersOn() {
		phone.click(R.id.custTitleSetting);
		phone.click(R.id.btnOther);
		// Adding controller 7172 with an empty second field switches the app to several slots;
		// returning twice lands back on the door screen, now with tabs.
		enter("7172", "");
		phone.click(R.id.custTitleReturn);
		phone.click(R.id.custTitleReturn);
		return (TabHost) phone.top().findViewById(R.id.tabhost);
	}

	@Test
	public void tabsSwitchControllerSlots() {
		TabHost tabs = severalControllers();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertNotNull(shadowOf(tabs).getSpecByTag("tab7"));
		// Tab 1 is the second slot; being empty, it opens the settings screen with no saved
		// serial.
		tabs.setCurrentTab(1);
		assertShows(phone.follow(), SimpleSettingActivity.class);
		assertEquals("2", setting("WgSettingControllerIndex"));
		assertEquals("", WgSettings.savedControllerSn);
	}

	@Test
	public void tabXClearsAllOrDeletesTheCurrentControllerAfterTwoConfirmations() throws Exception {
		TabHost tabs = severalControllers();
		// A second controller, with serial 323456781, joins in slot 2.
		controller("--serial", "323456781");
		tabs.setCurrentTab(1);
		phone.follow();
		phone.click(R.id.btnJoinByPushButton);
		assertEquals("323456781", setting("WG2WgSettingControllerSN"));

		((TabHost) phone.top().findViewById(R.id.tabhost)).setCurrentTab(6);
		// Tab 6 is the X tab, which first offers to clear all controllers.
		assertEquals(string(R.string.strClearAllControllers), dialogMessage());
		answer(BUTTON_POSITIVE); // Cancel: on to deleting the current controller
		assertEquals(string(R.string.strDeleteController) + "2", dialogMessage());
		answer(BUTTON_NEGATIVE); // OK
		// One confirmation is not enough: slot 2 still holds its serial.
		assertEquals("323456781", setting("WG2WgSettingControllerSN"));
		answer(BUTTON_POSITIVE); // OK again
		assertEquals("", setting("WG2WgSettingControllerSN"));
		assertEquals("0", setting("WgSettingMoreControllersEnabled"));
		// After the delete only one slot is left, so the app falls back to slot 1 with the first
		// serial, two doors and no tabs.
		assertEquals("1", setting("WgSettingControllerIndex"));
		assertEquals("223456789", WgSettings.savedControllerSn);
		assertNotNull(phone.top().findViewById(R.id.btnOpenDoor2));
		assertEquals(View.GONE, phone.top().findViewById(R.id.tabhost).getVisibility());

		// Several slots are turned on again, then X and OK twice clear everything, leaving the
		// settings screen on top.
		severalControllersOn().setCurrentTab(6);
		answer(BUTTON_NEGATIVE); // OK: clear all
		answer(BUTTON_POSITIVE); // OK again
		assertEquals("", setting("WG1WgSettingControllerSN"));
		assertEquals("0", setting("WgSettingMoreControllersEnabled"));
		assertShows(phone.top(), SimpleSettingActivity.class);
	}

	@Test
	public void doorLayoutAndNamesFollowTheSerial() {
		OpenDoorActivity door = join();
		WgSettings.saveSetting(prefs(), "wgSettingDoorName1", "Front");
		// Each serial is paired with the number of door buttons and the door-1 label expected: 4
		// means the four-door layout with TextView01, and 1 the layout with textView1.
		String[] serials = { "123456789", "323456789", "423456789" };
		int[] buttons = { 1, 1, 4 };
		String[] names = { "Front", "", "Front" };
		for (int i = 0; i < serials.length; i++) {
			WgSettings.savedControllerSn = serials[i];
			door.showDoorLayout();
			door.refreshDoorNames();
			assertEquals(serials[i], buttons[i] == 4, door.findViewById(R.id.btnOpenDoor4) != null);
			assertEquals(names[i], text(buttons[i] == 4 ? R.id.TextView01 : R.id.textView1));
		}
		assertEquals("4", text(R.id.TextView04));
		// An empty stored name must clear the label rather than keep Front.
		WgSettings.saveSetting(prefs(), "wgSettingDoorName1", "");
		WgSettings.savedControllerSn = "123456789";
		door.showDoorLayout();
		door.refreshDoorNames();
		assertEquals("", text(R.id.textView1));
	}

	@Test
	public void onlyPublicAddressesAreRoutable() {
		OpenDoorActivity door = join();
		String[] hosts = { "10.1.2.3", "172.16.0.1", "172.31.9.9", "192.168.1.5", "255.255.255.255", "", "172.32.0.1", "8.8.8.8", "controller.example" };
		int[] routable = { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
		for (int i = 0; i < hosts.length; i++) {
			assertEquals(hosts[i], routable[i], door.isRoutableIp(hosts[i]));
		}
	}
}
