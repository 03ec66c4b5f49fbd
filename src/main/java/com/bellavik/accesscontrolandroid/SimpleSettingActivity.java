/*
 * Runs a settings screen that finds an access controller on the Wi-Fi network, shows its state and
 * joins the phone to it. onCreate wires the buttons to the click and sound listeners and calls
 * refreshStatus. refreshStatus searches for the controller and shows or hides views by its mode
 * and revision, writing revision, address and web status into the "MyPrefsFile" preferences.
 * Joining goes through confirmKeyAndJoin, which stores the key and serial and then calls
 * joinController to align the controller's network and server settings with the phone's.
 * retryConnection runs on a worker thread and posts its toasts and browser launches to the UI
 * thread, while onActivityResult uses searchOtherPending and savedControllerSn to tell which child
 * screen returned.
 */
package com.bellavik.accesscontrolandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SimpleSettingActivity extends Activity {

	/**
	 * Revision from the last successful search; retryConnection waits longer for revisions below
	 * 57.
	 */
	int controllerVersion = 0;

	private CompoundButton.OnCheckedChangeListener soundCheckListener = new SimpleSettingSoundListener(this);
	private View.OnClickListener clickListener = new SimpleSettingButtonListener(this);
	/**
	 * Set by openSearchOther and cleared in onActivityResult, so a result can be told to come from
	 * the search screen.
	 */
	int searchOtherPending = 0;
	/**
	 * Snapshot of WgSettings.savedControllerSn taken by openSecuritySettings; refreshStatus clears
	 * it right after opening that screen, so onActivityResult can tell that a controller was saved
	 * meanwhile.
	 */
	String savedControllerSn = "";
	/**
	 * Device id of the controller found by the last search or join.
	 */
	int controllerSn = 0;
	/**
	 * Host the controller answered on; confirmKeyAndJoin talks to it directly.
	 */
	String controllerIpAddr = "";
	/**
	 * Dotted address built from reply bytes 12 to 15, or empty when the revision is below 41.
	 */
	String controllerIp;
	/**
	 * Reply byte 16; retryConnection tests its two low bits.
	 */
	int webStatus;
	int tempState = 0;
	/**
	 * Non-zero when the search screen left a serial or IP in preferences; it switches
	 * refreshStatus to that controller.
	 */
	int hasSelectedController = 0;
	/**
	 * Counts browser launches so the web button opens a page at most two or three times before
	 * starting over.
	 */
	int webRetryCount = 0;
	/**
	 * Counts connection attempts in retryConnection; above 1 it stops trying.
	 */
	int connectAttempts = 0;
	// the worker of the WEB button, so its waits leave the screen free
	Thread worker;

	/**
	 * Resets the views and shared fields, then searches. A controller picked on the search screen
	 * is tried first when hasSelectedController is set. Otherwise the saved serial is tried at the
	 * saved IP, then by broadcast, then any controller by broadcast with serial -1. Each fallback
	 * runs only while the previous search returned -13.
	 */
	final void refreshStatus() {
		updateViewVisibility(0);
		findViewById(R.id.btnJoinByPushButton).setVisibility(View.GONE);
		findViewById(R.id.btnSecurityOption).setVisibility(View.GONE);
		findViewById(R.id.tableRow1).setVisibility(View.INVISIBLE);
		controllerIp = "";
		webStatus = 0;
		controllerVersion = 0;
		WgSettings.moreControllersEnabled = false;
		// Starting at -13 lets a missing saved serial fall straight through to the broadcast
		// search further down.
		int status = -13;
		ControllerClient client = new ControllerClient();
		int wifiState = client.checkWifi(this);
		if (wifiState <= 0) {
			showToast(getResources().getString(R.string.JoinTheWifi));
			return;
		}
		client.host = ControllerClient.BROADCAST;
		if (hasSelectedController > 0) {
			client.host = ControllerClient.BROADCAST;
			client.deviceSerial = -1;
			String selectedSn = WgSettings.getSetting(
					getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
					"WgSettingControllerSelectSN");
			String selectedIp = WgSettings.getSetting(
					getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
					"WgSettingControllerSelectIP");
			// Only a stored serial longer than eight digits is used; a shorter one leaves serial
			// -1, so the broadcast finds any controller.
			if (selectedSn.length() > 8) {
				client.deviceSerial = (int) Long.parseLong(selectedSn);
			}
			if (selectedIp.length() > 1) {
				client.host = selectedIp;
			}
			status = client.search(WgSettings.openKey,
					WgSettings.openKeyCrc);
		} else {
			if (WgSettings.savedControllerSn.length() > 0) {
				if (WgSettings.getSetting(
						getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
						"WgSettingControllerWEBStatusTemp").length() > 0) {
					Long.parseLong(WgSettings.getSetting(
							getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
							"WgSettingControllerWEBStatusTemp"));
				}
				if (WgSettings.getSetting(
						getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
						"WgSettingControllerIP").length() > 0) {
					client.host = WgSettings.getSetting(
							getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
							"WgSettingControllerIP");
				}
				client.deviceSerial = Long
						.parseLong(WgSettings.savedControllerSn);
				status = client.search(WgSettings.openKey,
						WgSettings.openKeyCrc);
				if (status == -13) {
					client.host = ControllerClient.BROADCAST;
					status = client.search(WgSettings.openKey,
							WgSettings.openKeyCrc);
				}
			}
			if (status == -13) {
				client.deviceSerial = -1;
				status = client.search(WgSettings.openKey,
						WgSettings.openKeyCrc);
			}
		}
		// Any result other than -13 means something answered. A device id of 0 is still treated as
		// not found.
		if (status != -13) {
			if (client.getDeviceId() == 0) {
				findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
				showToast(getResources().getString(
						R.string.strNotFindController));
			} else {
				boolean canProceed = true;
				controllerIp = "";
				webStatus = 0;
				controllerSn = client.getDeviceId();
				controllerIpAddr = client.host;
				((TextView) findViewById(R.id.txtSN)).setText(client
						.getFirmwareVersion());
				findViewById(R.id.btnWEBManage).setVisibility(View.INVISIBLE);
				int mode = client.getMode();
				// Mode 254 ends the work here with a toast, leaving the views reset above.
				if (mode == 254) {
					showToast(getResources().getString(
							R.string.strMobileControlNotAllowed));
				} else {
					long needRejoin = 0;
					String needRejoinText = WgSettings.getSetting(
							getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
							"WgSettingUpgradeNeedRejoin");
					if (needRejoinText.length() > 0) {
						needRejoin = Long.parseLong(WgSettings.getSetting(
								getSharedPreferences("MyPrefsFile", MODE_PRIVATE),
								"WgSettingUpgradeNeedRejoin"));
					}
					// Forcing status to 9999 makes every later "status == 1" test fail, so even
					// the saved controller is offered the join path again. In modes 0, 255 and 243
					// the join button shows; in the default case the security screen opens.
					if (needRejoin > 0) {
						status = 9999;
					}
					if (WgSettings.savedControllerSn.equals(String.valueOf(client
							.getDeviceId()))) {
						if (client.getRevision() >= 46) {
							String controllerIpText = String.format(
									"%d.%d.%d.%d",
									client.toUnsignedByte(client.getResponse()[12]),
									client.toUnsignedByte(client.getResponse()[13]),
									client.toUnsignedByte(client.getResponse()[14]),
									client.toUnsignedByte(client.getResponse()[15]));
							if (controllerIpText.equalsIgnoreCase("192.168.0.0") && isSupported()) {
								WgSettings.moreControllersEnabled = true;
								status = 9999;
							}
						}
						// Door rows are shown only for the saved controller after a reply of 1.
						if (status == 1) {
							updateViewVisibility(client.getDeviceId());
						}
					}
					findViewById(R.id.btnSearch).setVisibility(View.GONE);
					// Mode 243 with a reply of 1: an unknown controller gets only the join button.
					// The saved one gets security options, and from revision 41 the web button,
					// with web status and address kept as temp settings.
					if (status == 1 && client.getMode() == 243) {
						Button pushButton = findViewById(R.id.btnJoinByPushButton);
						pushButton.setText(getResources().getString(
								R.string.strJoinByPushButton));
						if (!WgSettings.savedControllerSn.equals(String.valueOf(client
								.getDeviceId()))) {
							findViewById(R.id.btnJoinByPushButton).setVisibility(
									View.VISIBLE);
							findViewById(R.id.btnSecurityOption).setVisibility(
									View.GONE);
							findViewById(R.id.tableRow1).setVisibility(
									View.INVISIBLE);
							canProceed = false;
						} else {
							findViewById(R.id.btnJoinByPushButton).setVisibility(
									View.GONE);
							findViewById(R.id.btnSecurityOption).setVisibility(
									View.VISIBLE);
							findViewById(R.id.tableRow1).setVisibility(
									View.VISIBLE);
							controllerVersion = client.getRevision();
							if (client.getRevision() >= 41) {
								findViewById(R.id.btnWEBManage).setVisibility(
										View.VISIBLE);
								webStatus = (int) client
										.toUnsignedByte(client.getResponse()[16]);
								controllerIp = String.format(
										"%d.%d.%d.%d",
										client.toUnsignedByte(client.getResponse()[12]),
										client.toUnsignedByte(client.getResponse()[13]),
										client.toUnsignedByte(client.getResponse()[14]),
										client.toUnsignedByte(client.getResponse()[15]));
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerWEBStatusTemp", String.valueOf(webStatus));
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIPTemp", String.valueOf(controllerIp));
							} else {
								// Below revision 41 the temp values are written empty, replacing
								// those of an earlier search.
								findViewById(R.id.btnWEBManage).setVisibility(
										View.INVISIBLE);
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerWEBStatusTemp", String.valueOf(""));
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIPTemp", String.valueOf(""));
							}
							WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSearchedVersion", String.valueOf(client.getRevision()));
							// A controller picked on the search screen becomes the saved IP only
							// once it proves to be the saved controller.
							if (hasSelectedController > 0) {
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIP", WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectIP"));
							}
						}
					} else {
						// Any other reply, 9999 included, is sorted by mode. Modes 0 and 255 offer
						// joining unless this is the saved controller with a reply of 1. That case
						// repeats the 243 setup and breaks before canProceed is cleared.
						switch (mode) {
						case 0:
						case 255:
							findViewById(R.id.btnJoinByPushButton).setVisibility(
									View.VISIBLE);
							findViewById(R.id.btnSecurityOption).setVisibility(
									View.GONE);
							findViewById(R.id.tableRow1).setVisibility(
									View.INVISIBLE);
							if (WgSettings.savedControllerSn.equals(String
									.valueOf(client.getDeviceId()))
									&& status == 1) {
								findViewById(R.id.btnJoinByPushButton)
										.setVisibility(View.GONE);
								findViewById(R.id.btnSecurityOption)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.tableRow1).setVisibility(
										View.VISIBLE);
								controllerVersion = client.getRevision();
								if (client.getRevision() >= 41) {
									findViewById(R.id.btnWEBManage)
											.setVisibility(View.VISIBLE);
									webStatus = (int) client
											.toUnsignedByte(client
													.getResponse()[16]);
									controllerIp = String.format(
											"%d.%d.%d.%d",
											client.toUnsignedByte(client.getResponse()[12]),
											client.toUnsignedByte(client.getResponse()[13]),
											client.toUnsignedByte(client.getResponse()[14]),
											client.toUnsignedByte(client.getResponse()[15]));
									WgSettings.saveSetting(
											getSharedPreferences("MyPrefsFile",MODE_PRIVATE),"WgSettingControllerWEBStatusTemp",String.valueOf(webStatus));
									WgSettings.saveSetting(
											getSharedPreferences("MyPrefsFile",MODE_PRIVATE),"WgSettingControllerIPTemp", String.valueOf(controllerIp));
								} else {
									findViewById(R.id.btnWEBManage)
											.setVisibility(View.INVISIBLE);
									WgSettings.saveSetting(
											getSharedPreferences("MyPrefsFile",MODE_PRIVATE),"WgSettingControllerWEBStatusTemp", String.valueOf(""));
									WgSettings.saveSetting(
											getSharedPreferences("MyPrefsFile",MODE_PRIVATE),"WgSettingControllerIPTemp", String.valueOf(""));
								}
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSearchedVersion",String.valueOf(client.getRevision()));
								if (hasSelectedController > 0) {
									WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIP",WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectIP"));
								}
								break;
							}
							canProceed = false;
							break;
						case 243:
							Button pushButton2 = findViewById(R.id.btnJoinByPushButton);
							pushButton2.setText(getResources().getString(R.string.strJoinByPushButton));
							findViewById(R.id.btnJoinByPushButton).setVisibility(View.VISIBLE);
							findViewById(R.id.btnSecurityOption).setVisibility(View.GONE);
							findViewById(R.id.tableRow1).setVisibility(View.INVISIBLE);
							canProceed = false;
							break;
						case 254:
							showToast(getResources().getString( R.string.strMobileControlNotAllowed));
							canProceed = false;
							break;
						// Other modes show security options. A reply other than 1 opens the
						// security screen and clears savedControllerSn, so onActivityResult can
						// tell whether a controller was saved there.
						default:
							findViewById(R.id.btnJoinByPushButton).setVisibility(View.GONE);
							findViewById(R.id.btnSecurityOption).setVisibility(View.VISIBLE);
							findViewById(R.id.tableRow1).setVisibility(View.VISIBLE);
							if (status != 1) {
								openSecuritySettings();
								savedControllerSn = "";
							}
							controllerVersion = client.getRevision();
							if (client.getRevision() >= 41) {
								findViewById(R.id.btnWEBManage).setVisibility(View.VISIBLE);
								webStatus = (int) client.toUnsignedByte(client.getResponse()[16]);
								controllerIp = String.format("%d.%d.%d.%d",
										client.toUnsignedByte(client.getResponse()[12]),
										client.toUnsignedByte(client.getResponse()[13]),
										client.toUnsignedByte(client.getResponse()[14]),
										client.toUnsignedByte(client.getResponse()[15]));
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerWEBStatusTemp",String.valueOf(webStatus));
								WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIPTemp",String.valueOf(controllerIp));
							}
							WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSearchedVersion",String.valueOf(client.getRevision()));
							break;
						}
					}
					// Only a controller still shown gets a status query; a negative answer hides
					// the security and web buttons.
					if (canProceed && client.queryStatus() < 0) {
						findViewById(R.id.btnSecurityOption).setVisibility(View.INVISIBLE);
						findViewById(R.id.btnWEBManage).setVisibility(View.INVISIBLE);
					}
				}
			}
		} else {
			// Search failed. A picked controller gets the error text. Otherwise a status query
			// answer between 1 and 37 shows model code and version with the version-failure
			// message; other answers show the error text.
			if (hasSelectedController > 0) {
				showToast(client.describeResult(this, status));
			} else {
				int queryStatus = client.queryStatus();
				if (queryStatus <= 0 || queryStatus >= 38) {
					showToast(client.describeResult(this, status));
				} else {
					((TextView) findViewById(R.id.txtSN)).setText(String.valueOf(client.getModelCode()) + "  "+ client.getModelVersion());
					showToast(getResources().getString(R.string.strOperateFailed_version));
				}
				findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Joins the controller found by refreshStatus, using its stored host and the fixed key
	 * literal. Only a requestNonce result of 1 saves anything; the result text is toasted in every
	 * case.
	 */
	final void confirmKeyAndJoin() {
		String serialText = String.valueOf(controllerSn);
		if (serialText.length() == 0) {
			showToast(getResources().getString(R.string.strNotFindController));
			return;
		} else {
			ControllerClient client = new ControllerClient(serialText);
			int wifiState = client.checkWifi(this);
			if (wifiState <= 0) {
				showToast(getResources().getString(R.string.JoinTheWifi));
				return;
			}
			
			client.host = controllerIpAddr;
			int status = client.requestNonce("654321");
			showToast(client.describeResult(this, status));
			if (status == 1) {
				controllerSn = client.getDeviceId();
				controllerIpAddr = client.host;
				((TextView) findViewById(R.id.txtSN)).setText(String.valueOf(client.getFirmwareVersion()));
				client.getKeyHex(client.getResponse());
				if ("654321" != null) {
					// A saved IP that differs from the host just used is blanked; if a controller
					// was picked on the search screen, its IP then replaces it.
					if (!WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIP").equals(controllerIpAddr)) {
						WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIP", "");
					}
					// All writes come before loadSettings, so the reload sees the new key, serial,
					// MAC and rejoin flag.
					WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingOpenKey", "654321");
					WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingOpenKeyCrc", client.getTimestampText());
					if (hasSelectedController > 0) {
						WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIP",WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectIP"));
					}
					WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSN", String.valueOf(client.getDeviceId()));
					// The Wi-Fi MAC is stored only when getMacValue returns a positive value.
					if (ControllerClient.getMacValue(this) > 0) {
						WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingWIFIMAC",String.valueOf(ControllerClient.getMacValue(this)));
						WgSettings.wifiMac = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingWIFIMAC");
					}
					// Writing "0" ends the forced 9999 path in refreshStatus.
					WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingUpgradeNeedRejoin", "0");
					WgSettings.loadSettings(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
					// The primary controller is backed up only when the more-controllers setting
					// is not "1".
					if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingMoreControllersEnabled").equalsIgnoreCase("1") == false) {
						WgSettings.backupPrimaryController(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
					}
					// Network setup, including its waits of up to ten seconds, runs to completion
					// before the result is set and the screen closes.
					joinController(controllerSn);
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				} else {
					return;
				}
			} else {
				return;
			}
		}
	}

	private void joinController(long serial) {
		if (isSupported()) {
			String serialText = String.valueOf(serial);
			ControllerClient client = new ControllerClient(serialText);
			byte[] packet = new byte[PacketCodec.PACKET_LEN];
			packet[0] = 25;
			packet[1] = 40;
			packet[4] = -1;
			packet[5] = -1;
			packet[6] = -1;
			packet[7] = -1;
			packet[8] = 1;
			packet[9] = -16;
			// The query goes out as a zeroed buffer carrying only command byte -108 at index 1.
			clearBuffer(packet);
			packet[1] = -108;
			if (client.transactRaw(packet) > 0) {
				// The reply holds IP, netmask and gateway as 32-bit values at offsets 8, 12 and
				// 16.
				long controllerIp = client.readUInt32(client.getResponse(), 8);
				long controllerNetmask = client.readUInt32(client.getResponse(), 12);
				long controllerGateway = client.readUInt32(client.getResponse(), 16);
				// gateway or netmask differ within the same subnet
				int needGatewayFix = 0;
				// controller sits in another subnet
				int needFullConfig = 0;
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				long expectedGateway = ControllerClient.toUnsigned(dhcpInfo.gateway);
				long expectedNetmask = ControllerClient.toUnsigned(dhcpInfo.netmask);
				// A netmask of zero or all ones is replaced by 0x00ffffff, which the shifts below
				// write as bytes ff ff ff 00.
				if (expectedNetmask == 0 || expectedNetmask == 0xffffffffL) {
					expectedNetmask = 0x00ffffff;
				}
				long expectedIp = ControllerClient.toUnsigned(dhcpInfo.ipAddress);
				if (controllerGateway != expectedGateway) {
					needGatewayFix = 1;
				}
				if (expectedNetmask != controllerNetmask) {
					needGatewayFix = 1;
				}
				// With bytes ff ff ff 00 as mask, the first three address bytes are compared. A
				// mismatch needs the full configuration, which replaces the gateway fix.
				if ((controllerIp & expectedNetmask) != (expectedIp & expectedNetmask)) {
					needFullConfig = 1;
					needGatewayFix = 0;
				}
				// address 192.168.0.0
				if (controllerIp == 0xa8c0) {
					needFullConfig = 1;
					needGatewayFix = 0;
				}
				int status;
				if (needFullConfig > 0) {
					clearBuffer(packet);
					packet[1] = -54;
					packet[12] = 2;
					// Addresses are written low byte first: each shift by 8 moves to the next
					// byte.
					packet[16] = (byte) (expectedIp >> 0);
					packet[17] = (byte) (expectedIp >> 8);
					packet[18] = (byte) (expectedIp >> 16);
					packet[19] = (byte) (expectedIp >> 24);
					packet[20] = (byte) (expectedNetmask >> 0);
					packet[21] = (byte) (expectedNetmask >> 8);
					packet[22] = (byte) (expectedNetmask >> 16);
					packet[23] = (byte) (expectedNetmask >> 24);
					packet[24] = (byte) (expectedGateway >> 0);
					packet[25] = (byte) (expectedGateway >> 8);
					packet[26] = (byte) (expectedGateway >> 16);
					packet[27] = (byte) (expectedGateway >> 24);
					// Byte 30 defaults to 123. With more controllers enabled it becomes 10 × index
					// + 123; for example index 2 gives 143, stored as byte -113.
					packet[30] = 123;
					long moreControllersValue = 0;
					String moreControllersText = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingMoreControllersEnabled");
					if (moreControllersText.length() > 0) {
						moreControllersValue = Integer.parseInt(moreControllersText);
					}
					if (moreControllersValue == 1) {
						int controllerIndex = 1;
						String controllerIndexText = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerIndex");
						if (controllerIndexText.length() > 0) {
							controllerIndex = Integer.parseInt(controllerIndexText);
						}
						int offset = 10 * controllerIndex + 123;
						packet[30] = (byte) offset;
					}
					packet[31] = -56;
					// Bytes 8 to 11 get a four-byte value chosen by the second decimal digit of
					// the serial. For example 223456789 / 10000000 = 22, and 22 % 10 = 2, which
					// takes the default. For digits 3 and 7 the serial ranges below are checked in
					// order and the first match wins; 171100001 to 171100098 keeps the digit-3/7
					// value.
					packet[8] = 0x55;
					packet[9] = (byte) 0xaa;
					packet[10] = (byte) 0xaa;
					packet[11] = 0x55;
					switch ((int) (serial / 10000000) % 10) {
					default:
						break;
					case 7:
					case 3:
						packet[8] = 0x4b;
						packet[9] = 0x3a;
						packet[10] = (byte) 0xdd;
						packet[11] = 0x33;
						if (serial >= 171100001 && serial < 171100099) {
							break;
						}
						if (serial >= 171200001 && serial < 172000000) {
							packet[8] = 0x0f;
							packet[9] = 0x1e;
							packet[10] = (byte) 0xee;
							packet[11] = 0x11;
							break;
						}
						if (serial >= 172000001 && serial < 173000000) {
							packet[8] = 0x55;
							packet[9] = (byte) 0xaa;
							packet[10] = (byte) 0xaa;
							packet[11] = 0x55;
							break;
						}
						if (serial >= 175000001 && serial < 176000000) {
							packet[8] = 0x4b;
							packet[9] = 0x4a;
							packet[10] = 0x5b;
							packet[11] = 0x5a;
							break;
						}
						break;
					case 5:
						packet[8] = 0x4b;
						packet[9] = 0x4a;
						packet[10] = 0x5b;
						packet[11] = 0x5a;
						break;
					case 1:
						packet[8] = 0x0f;
						packet[9] = 0x1e;
						packet[10] = (byte) 0xee;
						packet[11] = 0x11;
						break;
					}
					// After sending, byte 1 becomes the query -108 and is resent once a second, up
					// to 10 times, until a result other than -13. Any exception, such as an
					// interrupted sleep, ends the wait early.
					status = client.transactRaw(packet);
					int count = 10;
					packet[1] = -108;
					while (count-- > 0) {
						try {
							Thread.sleep(1000);
							status = client.transactRaw(packet);
							if (status != -13) {
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
				} else if (needGatewayFix > 0) {
					// The gateway fix keeps the controller's own IP at bytes 8 to 11. It adds the
					// phone's netmask and gateway at 12 to 19, and the same serial-picked four
					// bytes at 20 to 23.
					clearBuffer(packet);
					packet[1] = -106;
					packet[8] = (byte) (controllerIp >> 0);
					packet[9] = (byte) (controllerIp >> 8);
					packet[10] = (byte) (controllerIp >> 16);
					packet[11] = (byte) (controllerIp >> 24);
					packet[12] = (byte) (expectedNetmask >> 0);
					packet[13] = (byte) (expectedNetmask >> 8);
					packet[14] = (byte) (expectedNetmask >> 16);
					packet[15] = (byte) (expectedNetmask >> 24);
					packet[16] = (byte) (expectedGateway >> 0);
					packet[17] = (byte) (expectedGateway >> 8);
					packet[18] = (byte) (expectedGateway >> 16);
					packet[19] = (byte) (expectedGateway >> 24);
					packet[20] = 0x55;
					packet[21] = (byte) 0xaa;
					packet[22] = (byte) 0xaa;
					packet[23] = 0x55;
					switch ((int) (serial / 10000000) % 10) {
					default:
						break;
					case 7:
					case 3:
						packet[20] = 0x4b;
						packet[21] = 0x3a;
						packet[22] = (byte) 0xdd;
						packet[23] = 0x33;
						if (serial >= 171100001 && serial < 171100099) {
							break;
						}
						if (serial >= 171200001 && serial < 172000000) {
							packet[20] = 0x0f;
							packet[21] = 0x1e;
							packet[22] = (byte) 0xee;
							packet[23] = 0x11;
							break;
						}
						if (serial >= 172000001 && serial < 173000000) {
							packet[20] = 0x55;
							packet[21] = (byte) 0xaa;
							packet[22] = (byte) 0xaa;
							packet[23] = 0x55;
							break;
						}
						if (serial >= 175000001 && serial < 176000000) {
							packet[20] = 0x4b;
							packet[21] = 0x4a;
							packet[22] = 0x5b;
							packet[23] = 0x5a;
							break;
						}
						break;
					case 5:
						packet[20] = 0x4b;
						packet[21] = 0x4a;
						packet[22] = 0x5b;
						packet[23] = 0x5a;
						break;
					case 1:
						packet[20] = 0x0f;
						packet[21] = 0x1e;
						packet[22] = (byte) 0xee;
						packet[23] = 0x11;
						break;
					}
					status = client.transactRaw(packet);
					int count = 10;
					packet[1] = -108;
					while (count-- > 0) {
						try {
							Thread.sleep(1000);
							status = client.transactRaw(packet);
							if (status != -13) {
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
				} else {
					// Nothing to change: status 1 lets the server step run on the first query's
					// reply.
					status = 1;
				}
				if (status > 0) {
					long postIp = client.readUInt32(client.getResponse(), 8);
					long postGateway = client.readUInt32(client.getResponse(), 16);
					// The latest reply is read again. The server step is skipped when a full
					// configuration left the IP unchanged, or when a gateway fix left the gateway
					// unchanged.
					if ((postIp != controllerIp || needFullConfig <= 0)&& (postGateway != controllerGateway || needGatewayFix <= 0)) {
						clearBuffer(packet);
						packet[1] = -110;
						if (client.transactRaw(packet) > 0) {
							clearBuffer(packet);
							// The -112 write copies bytes 24 to 36 and 44 to 48 from the -110
							// reply, so those fields are sent back unchanged.
							packet[1] = -112;
							for (int i = 24; i < 37; i++) {
								packet[i] = client.getResponse()[i];
							}
							for (int i = 44; i < 49; i++) {
								packet[i] = client.getResponse()[i];
							}
							// default cloud server address
							String dns = "203.0.113.10";
							// The default address is split on dots into bytes 8 to 11 only if it
							// has four parts.
							String[] dnsPieces = dns.split("\\.");
							if (dnsPieces.length == 4) {
								packet[8] = (byte) Integer.parseInt(dnsPieces[0]);
								packet[9] = (byte) Integer.parseInt(dnsPieces[1]);
								packet[10] = (byte) Integer.parseInt(dnsPieces[2]);
								packet[11] = (byte) Integer.parseInt(dnsPieces[3]);
							}
							// Bytes 12 and 13 are the same slots that a port from the setting
							// overwrites.
							packet[12] = 81;
							packet[13] = -18;
							String cloudServer = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerCloudServer");
							packet[14] = 0x1e;
							packet[16] = 1;
							// The setting takes the form "address:port" or "address:port:value". A
							// four-part address replaces bytes 8 to 11, and the port fills byte 12
							// (low) and 13 (high); for example 8000 gives 64 and 31. A third part
							// goes to byte 14. A parse error is printed and leaves the bytes set
							// before it.
							if (cloudServer.length() > 0) {
								try {
									String[] cloudPieces = cloudServer.split(":");
									if (cloudPieces.length >= 2) {
										String[] ipPieces = cloudPieces[0].split("\\.");
										if (ipPieces.length == 4) {
											packet[8] = (byte) Integer.parseInt(ipPieces[0]);
											packet[9] = (byte) Integer.parseInt(ipPieces[1]);
											packet[10] = (byte) Integer.parseInt(ipPieces[2]);
											packet[11] = (byte) Integer.parseInt(ipPieces[3]);
										}
										packet[12] = (byte) Integer.parseInt(cloudPieces[1], 10);
										packet[13] = (byte) (Integer.parseInt(cloudPieces[1], 10) >> 8);
										if (cloudPieces.length == 3) {
											packet[14] = (byte) Integer.parseInt(cloudPieces[2], 10);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Only bytes 8 to 14 and 16 are compared with the -110 reply; the
							// write is sent only when one of them differs.
							boolean changed = false;
							if (packet[8] != client.getResponse()[8] || packet[9] != client.getResponse()[9]|| packet[10] != client.getResponse()[10]|| packet[11] != client.getResponse()[11]) {
								changed = true;
							}
							if (packet[12] != client.getResponse()[12] || packet[13] != client.getResponse()[13]|| packet[14] != client.getResponse()[14]) {
								changed = true;
							}
							if (packet[16] != client.getResponse()[16]) {
								changed = true;
							}
							if (changed) {
								client.transactRaw(packet);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true in every case, so the code it guards in refreshStatus and joinController always
	 * runs.
	 */
	private final boolean isSupported() {
		return true;
	}

	/**
	 * Yields "Version <name>  " from the package info, or an empty string when the lookup throws.
	 */
	public String getVersionText() {
		String versionText = "";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
			String appName = packageInfo.versionName;
			versionText = getResources().getString(R.string.Version) + " " + appName + "  ";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionText;
	}

	Toast toast;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it. The WEB button's worker shows it through the UI thread.
	 */
	void showToast(String message) {
		runOnUiThread(() -> {
			if (toast == null) {
				toast = Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT);
			} else {
				toast.setText(message);
			}
			toast.show();
		});
	}

	void clearBuffer(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
	}

	void goBack() {
		finish();
	}

	/**
	 * Posted to the UI thread because retryConnection calls it from the worker.
	 */
	void openUrl(String ip) {
		String httpUrl = "http://" + ip;
		runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl))));
	}

	/**
	 * The flag lets onActivityResult treat the next result as coming from the search screen.
	 */
	void openSearchOther() {
		searchOtherPending = 1;
		Intent intent = new Intent(this, SearchOtherActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Snapshots the saved serial and publishes the found serial through
	 * WgSettings.foundControllerSn before the security screen opens.
	 */
	void openSecuritySettings() {
		savedControllerSn = WgSettings.savedControllerSn;
		WgSettings.foundControllerSn = String.valueOf(controllerSn); 
		Intent intent = new Intent(this, SecuritySettingsActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Stores the four door-name fields under wgSettingDoorName1 to 4, then closes the screen.
	 */
	@SuppressLint("DefaultLocale")
	void saveDoorNames() {
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName1",
				((EditText) findViewById(R.id.EditText01)).getText().toString());
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName2",
				((EditText) findViewById(R.id.EditText02)).getText().toString());
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName3",
				((EditText) findViewById(R.id.EditText03)).getText().toString());
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName4",
				((EditText) findViewById(R.id.EditText04)).getText().toString());
		showToast(getResources().getString(R.string.strOperateSuccess));
		finish();
	}

	/**
	 * Each press starts a new thread; because retryConnection is synchronized, the presses run one
	 * after another.
	 */
	void startRetryConnection() {
		worker = new Thread(this::retryConnection);
		worker.start();
	}

	/**
	 * Returns 1 when a browser was opened or the attempts are used up, and 0 otherwise. It runs on
	 * the WEB button's worker, one press after another; what it shows goes to the UI thread.
	 */
	public synchronized int retryConnection() {
		// Both low bits must be set. For example, webStatus 7 gives 7 & 3 = 3 and opens
		// controllerIp, while 2 & 3 = 2 falls to the saved IP. Two launches are allowed before the
		// counter resets.
		if ((webStatus & 3) == 3) {
			if (webRetryCount < 2 && controllerIp != "") {
				webRetryCount++;
				openUrl(controllerIp);
				return 1;
			} else {
				webRetryCount = 0;
			}
		} else {
			if (webRetryCount < 2 && WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP").length() > 0) {
				webRetryCount++;
				openUrl(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP"));
				return 1;
			}
		}
		// After two counted attempts it returns 1 without touching the network.
		if (connectAttempts > 1) {
			return 1;
		}
		connectAttempts++;
		// Reaching here with a saved IP means its two launches were already used, so this press
		// does nothing.
		if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP").length() > 0) {
			return 0;
		}
		ControllerClient client = new ControllerClient(String.valueOf(controllerSn));
		int wifiState = client.checkWifi(this);
		if (wifiState <= 0) {
			showToast(getResources().getString(R.string.JoinTheWifi));
			return 0;
		}
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// The phone's DHCP values are handed to the client before the command is sent.
		client.gateway = ControllerClient.toUnsigned(dhcpInfo.gateway);
		client.netmask = ControllerClient.toUnsigned(dhcpInfo.netmask);
		client.ipAddress = ControllerClient.toUnsigned(dhcpInfo.ipAddress);
		int status = 0;
		// Command 11 is sent unless the hello_world resource reads "Hello world!", in which case
		// command 10 is sent.
		if (!getResources().getString(R.string.hello_world).equalsIgnoreCase("Hello world!")) {
			status = client.sendCommandType11(WgSettings.openKey,
					WgSettings.openKeyCrc);
		} else {
			status = client.sendCommandType10(WgSettings.openKey,
					WgSettings.openKeyCrc);
		}
		if (status > 0) {
			int retry = 8;
			try {
				// Revisions below 57 get an 8-second wait and the command again before polling.
				if (this.controllerVersion < 57) {
					Thread.sleep(8000);
					if (!getResources().getString(R.string.hello_world)
							.equalsIgnoreCase("Hello world!")) {
						status = client.sendCommandType11(WgSettings.openKey,
								WgSettings.openKeyCrc);
					} else {
						status = client.sendCommandType10(WgSettings.openKey,
								WgSettings.openKeyCrc);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Up to 8 one-second searches run until a result other than -13.
			while (retry-- > 0) {
				try {
					Thread.sleep(1000);
					status = client.search(WgSettings.openKey,
							WgSettings.openKeyCrc);
					if (status != -13) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			if (status != -13) {
				// Setting 1 here leaves one more press that tries again before the connectAttempts
				// > 1 check returns 1.
				connectAttempts = 1;
				if (client.getDeviceId() == 0) {
					showToast(getResources().getString(
							R.string.strNotFindController));
				} else {
					// Views may only change on the UI thread, and this code runs on the worker.
					runOnUiThread(() -> ((TextView) findViewById(R.id.txtSN)).setText(String.valueOf(client.getDeviceId())));
					controllerIp = "";
					webStatus = 0;
					if (client.getRevision() >= 41) {
						webStatus = (int) client.toUnsignedByte(client.getResponse()[16]);
						controllerIp = String.format("%d.%d.%d.%d",
								client.toUnsignedByte(client.getResponse()[12]),
								client.toUnsignedByte(client.getResponse()[13]),
								client.toUnsignedByte(client.getResponse()[14]),
								client.toUnsignedByte(client.getResponse()[15]));
					}
					WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSearchedVersion",String.valueOf(client.getRevision()));
					// After a fresh search up to three launches are allowed instead of two.
					if ((webStatus & 3) == 3) {
						if (webRetryCount < 3 && controllerIp != "") {
							webRetryCount++;
							openUrl(controllerIp);
							return 1;
						} else {
							webRetryCount = 0;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Handles three cases in order: return from the search screen, a pending request to pick
	 * another controller, and a controller saved on the security screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent viewData) {
		// A picked serial or IP sets hasSelectedController. With a pick, or with no saved
		// controller, the screen is reset and refreshStatus searches again.
		if (searchOtherPending > 0) {
			searchOtherPending = 0;
			hasSelectedController = 0;
			String selectedSn = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectSN");
			String selectedIp = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectIP");
			if (selectedSn.length() > 0) {
				hasSelectedController = 1;
			}
			if (selectedIp.length() > 0) {
				hasSelectedController = 1;
			}
			if(hasSelectedController>0 || WgSettings.savedControllerSn.length() == 0){
				updateViewVisibility(0);
				findViewById(R.id.btnJoinByPushButton).setVisibility(View.GONE);
				findViewById(R.id.btnSecurityOption).setVisibility(View.GONE);
				findViewById(R.id.tableRow1).setVisibility(View.INVISIBLE);
				findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtSN)).setText("");
				refreshStatus();
			}
		} else if (WgSettings .getSetting(  getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectOtherTemp").length() > 0) {
			WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingControllerSelectOtherTemp","");
			updateViewVisibility(0);
			findViewById(R.id.btnJoinByPushButton).setVisibility(View.GONE);
			findViewById(R.id.btnSecurityOption).setVisibility(View.GONE);
			findViewById(R.id.tableRow1).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtSN)).setText("");
			openSearchOther();
		} else if (savedControllerSn.length() == 0 && WgSettings.savedControllerSn.length() > 0) {
			finish();
		}
		return;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The thread policy only logs disk and network use, so the searches run in refreshStatus
		// are not stopped; the VM policy kills the process on a leaked SQLite object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and its layout set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_simple);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebtn);
		// An app_name containing a dot after its first character is shown as is; otherwise
		// app_name_title is used.
		if(getResources().getString(R.string.app_name).indexOf(".") > 0 ){
			((TextView) findViewById(R.id.custTitleName)).setText(getResources().getString(R.string.app_name));
		}else{
			((TextView) findViewById(R.id.custTitleName)).setText(getResources().getString(R.string.app_name_title));
		}	
		((TextView) findViewById(R.id.lblVersion)).setText(getVersionText());
		((TextView) findViewById(R.id.custTitleName)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		((TextView) findViewById(R.id.custTitleSetting)).setText(getResources().getString(R.string.Setting));
		((TextView) findViewById(R.id.custTitleReturn)).setText(getResources().getString(R.string.Back));
		findViewById(R.id.custTitleSetting).setVisibility(View.INVISIBLE);
		findViewById(R.id.custTitleReturn).setOnClickListener(clickListener);
		((ToggleButton) findViewById(R.id.chkSound))
				.setOnCheckedChangeListener(soundCheckListener);

		findViewById(R.id.btnSearch).setOnClickListener(clickListener);

		findViewById(R.id.btnJoinByPushButton).setOnClickListener(
				clickListener);
		findViewById(R.id.btnSecurityOption).setOnClickListener(clickListener);
		findViewById(R.id.btnSaveDoorName).setOnClickListener(clickListener);
		findViewById(R.id.btnOther).setOnClickListener(clickListener);
		findViewById(R.id.btnWEBManage).setOnClickListener(clickListener);
		findViewById(R.id.btnWEBManage).setVisibility(View.INVISIBLE);
		hasSelectedController = 0;
		refreshStatus();
	}

	/**
	 * Hides the door rows and reloads door names and the sound toggle from preferences; an empty
	 * sound setting counts as on. A serial between 100000000 and 500000000 then shows rows chosen
	 * by its first digit. For example, 223456789 / 10000000 / 10 = 2 shows rows 1 and 2, a 4 shows
	 * rows 1 to 4, and any other digit shows row 1.
	 */
	private void updateViewVisibility(long serial) {
		findViewById(R.id.btnSaveDoorName).setVisibility(View.GONE);
		findViewById(R.id.TableRow01).setVisibility(View.INVISIBLE);
		findViewById(R.id.TableRow02).setVisibility(View.GONE);
		findViewById(R.id.TableRow03).setVisibility(View.GONE);
		findViewById(R.id.TableRow04).setVisibility(View.GONE);
		findViewById(R.id.TableRow05).setVisibility(View.INVISIBLE);
		
		((EditText) findViewById(R.id.EditText01)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"wgSettingDoorName1"));
		((EditText) findViewById(R.id.EditText02)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"wgSettingDoorName2"));
		((EditText) findViewById(R.id.EditText03)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"wgSettingDoorName3"));
		((EditText) findViewById(R.id.EditText04)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"wgSettingDoorName4"));
		((ToggleButton) findViewById(R.id.chkSound)).setChecked( WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE),"WgSettingSound").equals("0") == false);
		if (serial != 0 && serial > 100000000 && serial < 500000000) {
			findViewById(R.id.TableRow05).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSaveDoorName).setVisibility(View.VISIBLE);
			int typeValue  = ((int)(serial / 10000000) / 10); 
			findViewById(R.id.TableRow01).setVisibility(View.VISIBLE);
			if(typeValue == 2 || typeValue ==4){
				findViewById(R.id.TableRow02).setVisibility(View.VISIBLE);
				if (typeValue == 4) {
					findViewById(R.id.TableRow03).setVisibility(View.VISIBLE);
					findViewById(R.id.TableRow04).setVisibility(View.VISIBLE);
				
				}
			}
		}
	}

}
