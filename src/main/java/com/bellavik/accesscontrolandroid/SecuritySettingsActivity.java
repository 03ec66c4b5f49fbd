/*
 * Runs the buttons of a controller's password screen. Joining asks for a nonce under the typed
 * password and, on success, stores the key, nonce and serial and reloads WgSettings. Changing the
 * password sends a raw frame, then fetches a nonce under the new password. Each action builds its
 * own ControllerClient aimed at WgSettings.foundControllerSn and reports the outcome through
 * describeResult in one reused toast. The page visit and the other-controller button only read or
 * set preferences, then close or hand off to another app.
 */
package com.bellavik.accesscontrolandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Security screen for a controller that needs a password: joins it, changes its password, visits
 * its web page and leads to the search screen. Every value it keeps is stored in the MyPrefsFile
 * preferences.
 */
public class SecuritySettingsActivity extends Activity {
	// the time of the last handled click
	static long lastClickTime = 0;

	/**
	 * One listener instance takes the clicks of all five buttons wired in onCreate.
	 */
	private View.OnClickListener clickListener = new SecuritySettingsButtonListener(this);

	Toast toast;

	void showToast(String message) {
		// Reusing one Toast makes a new message replace the one showing instead of queuing behind
		// it.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

	void closeActivity() {
		finish();
	}

	/**
	 * Joins the controller found by the settings screen, whose serial is left in
	 * WgSettings.foundControllerSn, with the password typed in.
	 */
	void joinController() {
		String password = ((EditText) findViewById(R.id.txtPassword)).getText().toString();
		ControllerClient client = new ControllerClient(WgSettings.foundControllerSn);
		// With Wi-Fi switched off, nothing is sent; only the radio state is checked, not a
		// connection.
		if (client.checkWifi(this) <= 0) {
			showToast(getResources().getString(R.string.JoinTheWifi));
			return;
		}
		// The password serves as the key. A reply with result 1 carries the fresh nonce and the
		// controller's serial, which the saves below read from the client's response.
		int status = client.requestNonce(password);
		showToast(client.describeResult(this, status));
		if (status == 1) {
			WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKey", password);
			WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKeyCrc", client.getTimestampText());
			WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSN", String.valueOf(client.getDeviceId()));
			// A successful join clears the rejoin mark.
			WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingUpgradeNeedRejoin", "0");
			// WgSettings is refreshed from what was just saved before the screen closes.
			WgSettings.loadSettings(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
			finish();
		}
	}

	/**
	 * Asks the controller to take the new password, the current one at [44] and the new one at
	 * [8]; on success the stored key becomes the new one with a fresh nonce.
	 */
	void changePassword() {
		byte[] password = ((EditText) findViewById(R.id.txtPassword)).getText().toString().getBytes();
		String newPassword = ((EditText) findViewById(R.id.txtNewPassword)).getText().toString();
		byte[] newBytes = newPassword.getBytes();
		ControllerClient client = new ControllerClient(WgSettings.foundControllerSn);
		if (client.checkWifi(this) <= 0) {
			showToast(getResources().getString(R.string.JoinTheWifi));
			return;
		}
		byte[] packet = new byte[PacketCodec.PACKET_LEN];
		// The request carries no nonce, so [24..27] stays 0.
		packet[1] = 0x62;
		// Both passwords are cut to 16 bytes of the platform encoding.
		System.arraycopy(password, 0, packet, 44, Math.min(password.length, 16));
		System.arraycopy(newBytes, 0, packet, 8, Math.min(newBytes.length, 16));
		int status = client.transactRaw(packet);
		// A reply whose result byte is not 1 counts as refused.
		if (status > 0 && client.getResponse()[8] != 1) {
			status = -2;
		}
		if (status > 0) {
			// The stored key changes only if the nonce request under the new password also
			// succeeds; otherwise the toast shows that request's code.
			status = client.requestNonce(newPassword);
			if (status == 1) {
				WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKey", newPassword);
				WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKeyCrc", client.getTimestampText());
				WgSettings.loadSettings(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
			}
		}
		// Reached on both success and failure, so every outcome is shown.
		showToast(client.describeResult(this, status));
	}

	/** Opens the controller's web page at the address that the last search found. */
	void visitWebPage() {
		String ip = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIPTemp");
		// An empty WgSettingControllerIPTemp means no search has stored an address.
		if (ip.length() == 0) {
			showToast(getResources().getString(R.string.strNotFindController));
			return;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip)));
	}

	/** Closes; the settings screen then opens the search screen. */
	void selectOtherAndClose() {
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectOtherTemp", "1");
		finish();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// StrictMode exists from Gingerbread on. Disk and network use on the main thread is only
		// logged, while a leaked SQLite object ends the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and setFeatureInt must come
		// after it, for the titlebtn layout to show.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_security_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebtn);
		// The full app name is shown when it contains a dot after its first character; otherwise
		// the shorter title string is used.
		if (getResources().getString(R.string.app_name).indexOf(".") > 0) {
			((TextView) findViewById(R.id.custTitleName)).setText(getResources().getString(R.string.app_name));
		} else {
			((TextView) findViewById(R.id.custTitleName)).setText(getResources().getString(R.string.app_name_title));
		}
		((TextView) findViewById(R.id.custTitleName)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		((TextView) findViewById(R.id.custTitleReturn)).setText(getResources().getString(R.string.Back));
		// INVISIBLE hides the settings button but keeps its space in the title bar.
		findViewById(R.id.custTitleSetting).setVisibility(View.INVISIBLE);
		findViewById(R.id.custTitleReturn).setOnClickListener(clickListener);
		findViewById(R.id.btnJoin).setOnClickListener(clickListener);
		findViewById(R.id.btnChangePassword).setOnClickListener(clickListener);
		findViewById(R.id.btnWEBVisit).setOnClickListener(clickListener);
		findViewById(R.id.btnOther2).setOnClickListener(clickListener);
		CheckBox moreDoor = findViewById(R.id.chkMoreDoor);
		// The box is checked only when the stored value is exactly "1".
		moreDoor.setChecked(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingDisplayMoreDoor").equals("1"));
		moreDoor.setOnCheckedChangeListener(new SecurityMoreDoorListener(this));
	}
}
