/*
 * Drives the app's Other screen under Robolectric against a ControllerStandIn. It covers searching
 * and joining a chosen controller, the rejoin confirmation, the numeric codes typed into the
 * screen's two fields, backing up and restoring privilege records, and cloud-server commands. Each
 * test starts the app through the StandInCase helpers and reaches the screen through the settings
 * title button. It types into EditText01 and EditText02 and presses btnOtherOK. It then reads
 * toasts, dialog messages, stored preferences and the controller's log and records.
 */
package com.bellavik.accesscontrolandroid;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class SearchOtherTest extends StandInCase {
	/**
	 * Opens settings from the title bar and then the Other screen, so the current screen must have
	 * custTitleSetting; tests call it after join().
	 */
	private SearchOtherActivity other() {
		phone.click(R.id.custTitleSetting);
		return (SearchOtherActivity) phone.click(R.id.btnOther);
	}

	/**
	 * Types the command into the second field, presses OK and accepts the confirmation with its
	 * negative button. It returns the result text the screen leaves in EditText02, which starts
	 * with the command and the record count, such as backup 3.
	 */
	private String transfer(String command) {
		type(R.id.EditText02, command);
		phone.click(R.id.btnOtherOK);
		answer(BUTTON_NEGATIVE); // OK
		return text(R.id.EditText02);
	}

	@Test
	public void selectedControllerIsSearchedAndJoined() {
		phone.start();
		phone.click(R.id.btnOther);
		enter("12345", "127.0.0.1"); // a short serial is not taken; the IP finds it
		// The search left the first found controller selected as index 0 and shows its serial with
		// revision 57 as V6.57.
		assertEquals("0", setting("WgSettingControllerSelectSN"));
		assertEquals("223456789  V6.57", text(R.id.txtSN));
		phone.click(R.id.btnJoinByPushButton);
		assertEquals("127.0.0.1", setting("WgSettingControllerIP"));

		phone.click(R.id.custTitleSetting);
		phone.click(R.id.btnOther);
		// 223456780 differs from the controller's serial 223456789 in the last digit, so no
		// controller answers and the not-found toast appears.
		enter("223456780", "");
		assertEquals(string(R.string.strNotFindController), toast());
	}

	@Test
	public void rejoinClearsTheSlotAndSearchesAgain() {
		join();
		other();
		phone.click(R.id.btnOtherOK);
		assertEquals(string(R.string.strReJoinController) + "?", dialogMessage());
		answer(BUTTON_NEGATIVE); // OK
		answer(BUTTON_POSITIVE); // OK again
		// The WG1-prefixed slot key is emptied, and the app lands on SimpleSettingActivity,
		// offering the push-button join again.
		assertEquals("", setting("WG1WgSettingControllerSN"));
		assertShows(phone.top(), SimpleSettingActivity.class);
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.btnJoinByPushButton).getVisibility());
	}

	@Test
	public void codes() {
		join();
		other();
		enter("5678", "");
		// The toast must carry the Wi-Fi MAC stored as WgSettingWIFIMAC.
		assertTrue(toast().contains("DefaultID = " + setting("WgSettingWIFIMAC")));
		// 7181 with an empty second field leaves WgSettingCustomCardID at 0; with 101 it stores
		// 101.
		enter("7181", "");
		assertEquals("0", setting("WgSettingCustomCardID"));
		enter("7181", "101");
		assertEquals(string(R.string.strCustomCardIDISSet) + "101", dialogMessage());
		// 4294967295 is 2^32 - 1; it is rejected and the earlier 101 is kept.
		enter("7181", "4294967295");
		assertEquals(string(R.string.strCustomCardIDInvalid), dialogMessage());
		assertEquals("101", setting("WgSettingCustomCardID"));
		enter("7163", "60001");
		assertEquals(60001, WgSettings.controllerPort);
		enter("7172", "");
		assertEquals("1", setting("WgSettingMoreControllersEnabled"));

		// The port goes back to 60000, where the controller listens, before returning twice to the
		// door screen; the open request then carries the custom card 101.
		enter("7163", "60000");
		phone.click(R.id.custTitleReturn);
		phone.click(R.id.custTitleReturn);
		phone.click(R.id.btnOpenDoor1);
		assertTrue(logged("lan: door 1 opened for card 101"));
	}

	@Test
	public void backupReadsThePrivilegesIntoTheSlotFile() throws Exception {
		File cards = File.createTempFile("cards", ".txt");
		// Three lines give the controller three 32-byte privilege records.
		Files.write(cards.toPath(), "1001 1\n1002 1 2\n1003 4\n".getBytes());
		controller("--cards", cards.getPath());
		join();
		other();
		assertEquals("backup 3 完成", transfer("backup"));
		// Three records of 32 bytes each make 96 bytes in the WG1 slot's backup file.
		assertEquals(96, new File(RuntimeEnvironment.getApplication().getFilesDir(), "WG1WgSettingPrivilegesBackup.bin").length());
		assertEquals("3", setting("WG1WgSettingPrivilegesBackupPrivilegeCnt"));
		assertTrue(setting("WG1WgSettingPrivilegesBackupInfo").startsWith("控制器SN=223456789"));

		// With Wi-Fi off, the backup reads nothing, reports a count of 0 and shows the JoinTheWifi
		// toast.
		RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
		assertEquals("backup 0 失败", transfer("backup"));
		assertEquals(string(R.string.JoinTheWifi), toast());

		// With the searched version set to 53, bf ends in this dialog instead of a transfer.
		WgSettings.putSetting(prefs(), "WgSettingControllerSearchedVersion", "53");
		type(R.id.EditText02, "bf");
		phone.click(R.id.btnOtherOK);
		assertEquals("控制器驱动要求是(V6.54)或以上.", dialogMessage());
	}

	@Test
	public void restoreWritesTheSlotBackupToTheController() throws Exception {
		join();
		// Two 32-byte records whose first bytes are 7 and 8 are saved as the WG1 slot's backup,
		// together with its info and a count of 2.
		byte[] records = new byte[64];
		records[0] = 7;
		records[32] = 8;
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("WG1WgSettingPrivilegesBackup.bin", 0)) {
			out.write(records);
		}
		WgSettings.putSetting(prefs(), "WG1WgSettingPrivilegesBackupInfo", "two records");
		WgSettings.putSetting(prefs(), "WG1WgSettingPrivilegesBackupPrivilegeCnt", "2");
		other();
		// hf writes both records to the controller; the second keeps its first byte, 8.
		assertEquals("hf 2 完成", transfer("hf"));
		assertEquals(2, controller.records.size());
		assertEquals(8, controller.records.get(1)[0]);

		// Only WG1 backup keys were written, and restore2 is answered by this dialog.
		type(R.id.EditText02, "restore2");
		phone.click(R.id.btnOtherOK);
		assertEquals("没有备份数据, 不能作恢复...", dialogMessage());
	}

	@Test
	public void cloudCommandStoresTheServerThatJoinWrites() {
		phone.start();
		phone.click(R.id.btnOther);
		// Each entry pairs a command typed in the second field with the cloud server it must
		// store. cloud: alone clears it, yun: with only a host gets port 61009 added, and
		// host:port forms, with or without the :7 suffix, are stored as typed.
		String[][] entries = { { "cloud:", "" }, { "yun:127.0.0.1", "127.0.0.1:61009" },
				{ "cloud:127.0.0.1:61009:7", "127.0.0.1:61009:7" }, { "cloud:127.0.0.1:9001", "127.0.0.1:9001" } };
		for (String[] entry : entries) {
			enter("", entry[0]);
			assertEquals(entry[0], dialogMessage());
			assertEquals(entry[1], setting("WgSettingControllerCloudServer"));
		}
		// The last stored server, on port 9001, is what the push-button join writes to the
		// controller.
		phone.click(R.id.custTitleReturn);
		phone.click(R.id.btnJoinByPushButton);
		assertTrue(logged("lan: cloud server 127.0.0.1:9001"));
	}
}
