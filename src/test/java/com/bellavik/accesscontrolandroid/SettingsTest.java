/*
 * Checks the settings flows against a ControllerStandIn: the push-button join and what it stores
 * and sends, and saving door names. It also covers turning on and opening the controller's web
 * page, how search reacts to a refusing mode or an old revision, and the password join with the
 * security screen's buttons. The private joinWithPassword helper prepares the controller for a
 * password join and is shared by the last two tests.
 */
package com.bellavik.accesscontrolandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

public class SettingsTest extends StandInCase {
	@Test
	public void pushButtonJoinStoresTheKeyAndFitsTheController() {
		join();
		// The controller starts in mode 243, which accepts the key 654321 for a push-button join.
		assertEquals("654321", setting("WgSettingOpenKey"));
		// The stored WgSettingOpenKeyCrc must be one of the nonces the controller issued.
		assertTrue(controller.nonces.contains(Long.parseLong(setting("WgSettingOpenKeyCrc"))));
		assertEquals("223456789", setting("WgSettingControllerSN"));
		assertEquals("0", setting("WgSettingUpgradeNeedRejoin"));
		// the phone is 127.0.0.2/8: the controller takes host number 123 there
		assertArrayEquals(new byte[] { 127, 0, 0, 123 }, controller.ip);
		// The netmask follows the phone's /8 network.
		assertArrayEquals(new byte[] { (byte) 255, 0, 0, 0 }, controller.netmask);
		// The join also writes a cloud server to the controller, which logs it.
		assertTrue(logged("lan: cloud server 203.0.113.10:61009"));
	}

	@Test
	public void savedDoorNamesShowOnTheDoorScreen() {
		join();
		phone.click(R.id.custTitleSetting);
		type(R.id.EditText01, "Front");
		// The second door name is left empty, so the door screen shows the door number 2 in its
		// place.
		type(R.id.EditText02, "");
		phone.click(R.id.btnSaveDoorName);
		assertEquals(string(R.string.strOperateSuccess), toast());
		assertEquals("Front", text(R.id.TextView01));
		assertEquals("2", text(R.id.TextView02));
	}

	@Test
	public void webButtonTurnsTheWebServerOnThenOpensIt() {
		join();
		phone.click(R.id.custTitleSetting);
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.btnWEBManage).getVisibility());
		// The button is clicked directly rather than through phone.click, so nothing is followed
		// yet.
		phone.top().findViewById(R.id.btnWEBManage).performClick();
		assertNull(shadowOf(phone.top()).peekNextStartedActivityForResult()); // the waits run on the worker: the screen is free
		// follow lets the worker finish: the controller turns its web server on, and the page at
		// the address the join gave it, host 123, is opened outside the app.
		phone.follow();
		assertTrue(logged("lan: web server on"));
		assertEquals("http://127.0.0.123", phone.outside.get(0).getDataString());

		// With the log cleared, a second press opens the page again without sending the controller
		// any frame.
		controller.log.clear();
		phone.click(R.id.btnWEBManage);
		assertEquals(2, phone.outside.size());
		assertEquals(0, controller.log.size());
	}

	@Test
	public void controllerStatesOnSearch() throws Exception {
		// Mode 254 refuses every key, so starting the app ends in the mobile-control toast.
		controller("--mode", "254");
		phone.start();
		assertEquals(string(R.string.strMobileControlNotAllowed), toast());

		// Below revision 38 the controller answers only the basic query. The serial field then
		// shows 2, which is 223456789 / 100000000 as reported at offset 20, followed by V6.30.
		controller("--revision", "30");
		phone.click(R.id.btnSearch);
		assertEquals("2  V6.30", text(R.id.txtSN));
		assertEquals(string(R.string.strOperateFailed_version), toast());
	}

	/**
	 * Sets up mode 1, where only the password 4321 is accepted, and a fixed controller address, so
	 * that the web-visit URL is known. A wrong password is refused first; the right one then
	 * reaches the door screen.
	 */
	private void joinWithPassword() throws Exception {
		controller("--mode", "1", "--password", "4321");
		controller.ip = new byte[] { 127, 0, 0, 9 };
		assertShows(phone.start(), SecuritySettingsActivity.class);
		type(R.id.txtPassword, "1111");
		phone.click(R.id.btnJoin);
		assertEquals(string(R.string.strRefused), toast());
		// lastClickTime is static and carries over between clicks; these tests zero it before
		// every further click on SecuritySettingsActivity.
		SecuritySettingsActivity.lastClickTime = 0;
		type(R.id.txtPassword, "4321");
		assertShows(phone.click(R.id.btnJoin), OpenDoorActivity.class);
	}

	@Test
	public void securityScreenJoinsWithThePassword() throws Exception {
		joinWithPassword();
		// The password, not 654321, becomes the stored open key.
		assertEquals("4321", setting("WgSettingOpenKey"));
		assertEquals("223456789", setting("WgSettingControllerSN"));
		phone.click(R.id.btnOpenDoor1);
		assertTrue(logged("lan: door 1 opened"));
	}

	@Test
	public void securityScreenButtons() throws Exception {
		joinWithPassword();
		phone.click(R.id.custTitleSetting);
		assertShows(phone.click(R.id.btnSecurityOption), SecuritySettingsActivity.class);
		type(R.id.txtPassword, "4321");
		type(R.id.txtNewPassword, "9999");
		SecuritySettingsActivity.lastClickTime = 0;
		// The controller clears its nonces when the password changes, so finding the stored CRC
		// among them proves it was fetched under the new key 9999.
		phone.click(R.id.btnChangePassword);
		assertEquals(string(R.string.strOperateSuccess), toast());
		assertEquals("9999", controller.password);
		assertEquals("9999", setting("WgSettingOpenKey"));
		assertTrue(controller.nonces.contains(Long.parseLong(setting("WgSettingOpenKeyCrc"))));

		SecuritySettingsActivity.lastClickTime = 0;
		phone.click(R.id.btnWEBVisit);
		// The address fixed in joinWithPassword, host 9, is the one opened; the password join did
		// not change it.
		assertEquals("http://127.0.0.9", phone.outside.get(0).getDataString());

		// The checkbox is stored at once as WgSettingDisplayMoreDoor.
		phone.click(R.id.chkMoreDoor);
		assertTrue(((CheckBox) phone.top().findViewById(R.id.chkMoreDoor)).isChecked());
		assertEquals("1", setting("WgSettingDisplayMoreDoor"));

		SecuritySettingsActivity.lastClickTime = 0;
		// Return leads to SimpleSettingActivity; from there the security screen's btnOther2 opens
		// the Other screen.
		assertShows(phone.click(R.id.custTitleReturn), SimpleSettingActivity.class);
		phone.click(R.id.btnSecurityOption);
		SecuritySettingsActivity.lastClickTime = 0;
		assertShows(phone.click(R.id.btnOther2), SearchOtherActivity.class);
	}
}
