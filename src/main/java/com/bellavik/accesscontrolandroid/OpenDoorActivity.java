/*
 * Main screen of an access-control app that opens doors on a network door controller. The layout
 * and the door names come from the saved controller serial and from SharedPreferences, read
 * through WgSettings. A button press hands a door number to startOpenDoor, which runs openDoor on
 * a new thread. openDoor tries the controller's own address first, then a cloud server, and sends
 * toasts, sounds and view refreshes back through runOnUiThread. The settings screen opens when no
 * controller is configured, and onActivityResult rebuilds the layout, the door names and the title
 * bar when it returns.
 */
package com.bellavik.accesscontrolandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

public class OpenDoorActivity extends Activity {
	/**
	 * Created on first use by showToast and reused after that.
	 */
	Toast toast;
	/**
	 * Created from R.raw.button_push on the first press with sound enabled, then restarted on each
	 * later press.
	 */
	MediaPlayer openSound;
	MediaPlayer successSound;
	int doorMode = 0;
	/**
	 * Set to 0 only while setupTabs selects a tab from code, and 1 at all other times. Code that
	 * reads it can tell that switch apart from a user's tap.
	 */
	int tabListenerEnabled = 1;
	
	/**
	 * Becomes 1 after the first setupTitleBar call, so the custom title is filled in only once.
	 */
	int titleBarReady = 0;
	
	// the worker that opens a door, so a slow controller or cloud server leaves the screen free
	Thread worker;
	
	// 关于主对话框事件处理 - 开门按钮单击 
	private  View.OnClickListener buttonClickListener = new OpenDoorButtonListener(this);
	
	 /**
	  * setContentView swaps in a whole new view tree, so each branch must attach
	  * buttonClickListener again to its own buttons. The default layout, whose button is wired
	  * first, stays whenever the serial leads to no 2 or 4.
	  */
	 final void showDoorLayout()
	 {
		// layout mode
		setContentView(R.layout.activity_open_door);
		// Set default layout.
		findViewById(R.id.btnOpenDoor1).setOnClickListener(buttonClickListener);
		
		// An empty serial keeps the default one-door layout.
		if (WgSettings.savedControllerSn.length() != 0) {
			long deviceNumber = Long.parseLong(WgSettings.savedControllerSn);
			if (deviceNumber != 0) {
				// Only serials with nine digits and a leading digit from 1 to 4 pass. The two
				// divisions keep that leading digit: 223456789 / 10000000 = 22, then 22 / 10 = 2,
				// which selects the two-door layout.
				if (deviceNumber > 100000000 && deviceNumber < 500000000) {
					int doorCount = (int)(deviceNumber / 10000000);
					doorCount = doorCount / 10;
					if (doorCount == 2) {
						setContentView(R.layout.activity_open_two_door);
						// Set 2-door layout.
						findViewById(R.id.btnOpenDoor1).setOnClickListener(buttonClickListener);
						findViewById(R.id.btnOpenDoor2).setOnClickListener(buttonClickListener);
					}
					else
					{
						// A leading digit of 4 gives four buttons. A leading digit of 1 or 3
						// matches neither branch, so the default layout stays.
						if (doorCount == 4) {
							// 4 door
							setContentView(R.layout.activity_open_four_door);
							// Set 4-door layout.
							findViewById(R.id.btnOpenDoor1).setOnClickListener(buttonClickListener);
							findViewById(R.id.btnOpenDoor2).setOnClickListener(buttonClickListener);
							findViewById(R.id.btnOpenDoor3).setOnClickListener(buttonClickListener);
							findViewById(R.id.btnOpenDoor4).setOnClickListener(buttonClickListener);
						}
					}
				}
			}
		}
		// Setup tabs controls.
		setupTabs();
	 }
	 
	 /**
	  * Runs on the UI thread, because it touches views. Door names use the same leading-digit rule
	  * as showDoorLayout, which must already have set the matching layout. Otherwise the TextView
	  * ids for that layout are not present.
	  */
	 final void refreshDoorNames()
		{
			try {
				long deviceNumber = Long.parseLong(WgSettings.savedControllerSn);
				if (deviceNumber != 0)
				{
					if (deviceNumber > 100000000 && deviceNumber < 500000000) {
						int doorCount = (int)(deviceNumber / 10000000);
						doorCount = doorCount / 10;
						// The one-door label shows the stored name as it is, with no fallback
						// text.
						if (doorCount == 1)
						{
							((TextView)findViewById(R.id.textView1)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName1"));
						}
						else
						{
							if (doorCount == 2 || doorCount == 4) {
								((TextView)findViewById(R.id.TextView01)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName1"));
								// An empty name falls back to the door number, so the label under
								// each button is never blank.
								if (((TextView)findViewById(R.id.TextView01)).getText().length() == 0) {
									((TextView)findViewById(R.id.TextView01)).setText("1");
								}
								((TextView)findViewById(R.id.TextView02)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName2"));
								if (((TextView)findViewById(R.id.TextView02)).getText().length() == 0) {
									((TextView)findViewById(R.id.TextView02)).setText("2");
								}
								if (doorCount == 4) {
									((TextView)findViewById(R.id.TextView03)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName3"));
									((TextView)findViewById(R.id.TextView04)).setText(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName4"));
									
									if (((TextView)findViewById(R.id.TextView03)).getText().length() == 0) {
										((TextView)findViewById(R.id.TextView03)).setText("3");
									}
									if (((TextView)findViewById(R.id.TextView04)).getText().length() == 0) {
										((TextView)findViewById(R.id.TextView04)).setText("4");
									}
								}
							}
						}
					}
				}
				// Skipped when the serial does not parse, because the catch below jumps past it.
				setupTabs();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
	 // 脚本-清零所有控制器
		final void confirmClearAll()
		{
			// OK is put on the negative button and Cancel on the positive button.
			// OpenDoorConfirmListener therefore runs for the button labelled OK, and
			// OpenDoorCancelListener runs for the one labelled Cancel.
			AlertDialog.Builder builder = new AlertDialog.Builder(OpenDoorActivity.this);
			builder.setTitle(this.getResources().getString(R.string.strInformation));
			DialogInterface.OnClickListener listener = new OpenDoorConfirmListener(this);
			builder.setNegativeButton(this.getResources().getString(R.string.strOK), listener);
			DialogInterface.OnClickListener listener2 = new OpenDoorCancelListener(this);
			builder.setPositiveButton(this.getResources().getString(R.string.strCancel), listener2);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(this.getResources().getString(R.string.strClearAllControllers));
			builder.show();
		}
		
		// 脚本 - 再次清零所有控制器验证
		final void confirmClearAllAgain()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(OpenDoorActivity.this);
			builder.setTitle(this.getResources().getString(R.string.strInformation));
			// Here OK is on the positive button and Cancel has no listener, so Cancel only closes
			// the dialog.
			DialogInterface.OnClickListener listener = new OpenDoorUpgradeListener(this);
			builder.setPositiveButton(this.getResources().getString(R.string.strOK), listener);
			builder.setNegativeButton(this.getResources().getString(R.string.strCancel), null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(this.getResources().getString(R.string.strClearAllControllersCheckAgain));
			builder.show();
		}
		
		// 确认删除当前控制器
		final void confirmDeleteController()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(OpenDoorActivity.this);
			builder.setTitle(this.getResources().getString(R.string.strInformation));

			// As in confirmClearAll, OK sits on the negative button, so OpenDoorRetryListener runs
			// for OK and Cancel just dismisses.
			DialogInterface.OnClickListener listener = new OpenDoorRetryListener(this);
			builder.setNegativeButton(this.getResources().getString(R.string.strOK), listener);
			builder.setPositiveButton(this.getResources().getString(R.string.strCancel), null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// The message ends with the stored 1-based controller index, for example "…3" for tab
			// 3.
			builder.setMessage(this.getResources().getString(R.string.strDeleteController) 
					+ WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIndex"));
			builder.show();
		}
		
		// 再次确认删除当前控制器
		final void confirmDeleteControllerAgain()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(OpenDoorActivity.this);
			builder.setTitle(this.getResources().getString(R.string.strInformation));
			
			DialogInterface.OnClickListener listener = new OpenDoorResetListener(this);
			builder.setPositiveButton(this.getResources().getString(R.string.strOK), listener);
			builder.setNegativeButton(this.getResources().getString(R.string.strCancel), null);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(this.getResources().getString(R.string.strDeleteControllerCheckAgain)
					+ WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIndex"));
			builder.show();
		}
		 
		 // 初始化标签
		private void setupTabs()
		{
			// Every layout this activity sets must contain a TabHost with id tabhost and tab1 to
			// tab7. The call below uses it without a null check.
			TabHost host = findViewById(R.id.tabhost);
			if (WgSettings.getSetting(this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingMoreControllersEnabled").equalsIgnoreCase("1")) {
				host.setVisibility(View.VISIBLE);
				// A TabHost that is not inside a TabActivity needs setup() before addTab.
				host.setup();
				// setupTabs runs from both showDoorLayout and refreshDoorNames. A host that
				// already has its seven tabs is skipped here, so tabs are not added twice. A
				// layout set again by setContentView brings a fresh host with zero tabs, so that
				// host gets its tabs again.
				if (host.getTabWidget().getChildCount() < 6) {
					TabSpec spec1 = host.newTabSpec("tab1");
					spec1.setContent(R.id.tab1);
					spec1.setIndicator("1");
					host.addTab(spec1);

					TabSpec spec2 = host.newTabSpec("tab2");
					spec2.setContent(R.id.tab2);
					spec2.setIndicator("2");
					host.addTab(spec2);

					TabSpec spec3 = host.newTabSpec("tab3");
					spec3.setContent(R.id.tab3);
					spec3.setIndicator("3");
					host.addTab(spec3);

					TabSpec spec4 = host.newTabSpec("tab4");
					spec4.setContent(R.id.tab4);
					spec4.setIndicator("4");
					host.addTab(spec4);

					TabSpec spec5 = host.newTabSpec("tab5");
					spec5.setContent(R.id.tab5);
					spec5.setIndicator("5");
					host.addTab(spec5);

					TabSpec spec6 = host.newTabSpec("tab6");
					spec6.setContent(R.id.tab6);
					spec6.setIndicator("6");
					host.addTab(spec6);

					TabSpec spec7 = host.newTabSpec("tab7");
					spec7.setContent(R.id.tab7);
					spec7.setIndicator("X");
					host.addTab(spec7);

					host.setOnTabChangedListener(new OpenDoorTabChangeListener(this));
				}
				
				// The index is stored 1-based while tabs are 0-based, so "3" selects the tab
				// labelled "3" at index 2. An empty index selects the first tab.
				String currentIndex = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIndex");
				tabListenerEnabled = 0;
				if (currentIndex.length() > 0)
				{
					host.setCurrentTab(Integer.parseInt(currentIndex) - 1);	
				}
				else {
					host.setCurrentTab(0);	
				}
				tabListenerEnabled = 1;
			}
			else {
				// With the multi-controller option off, the tabs are hidden and the current
				// settings are copied to the primary controller.
				host.setVisibility(View.GONE);
				// !! 未启用多控制器，则所有配置都存到 0 号控制器
				WgSettings.backupPrimaryController(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
			}
		}

	/**
	 * Each press starts its own thread, and worker keeps only the latest one. openDoor is
	 * synchronized on the activity, so overlapping presses wait and run one at a time.
	 */
	void startOpenDoor(int doorNo) {
		worker = new Thread(() -> openDoor(doorNo));
		worker.start();
	}

	// Runs on the worker, one press after another; what it shows goes to the UI thread.
	public synchronized int openDoor(int doorNo) {
		// Settings are read again on each press, so changes saved by the settings screen apply
		// without restarting the activity.
		WgSettings.loadSettings(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
		runOnUiThread(this::refreshDoorNames);
		
		// With no controller saved or a pending rejoin, no door command is sent and the settings
		// screen opens instead.
		if (WgSettings.savedControllerSn.length() == 0) {
			runOnUiThread(this::openSettings);
		}
		else {
			long needRejoin = 0;
			if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingUpgradeNeedRejoin").length() > 0)
			{
				needRejoin = Long.parseLong(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingUpgradeNeedRejoin"));
			}
			if (needRejoin > 0) {
				// 要求重新配网
				runOnUiThread(this::openSettings);
			}
			else {
				
				if (WgSettings.soundEnabled)
				{
					if (openSound == null)
					{
						openSound = MediaPlayer.create(this, R.raw.button_push);  
					}
					openSound.start();	
				}

				ControllerClient client = new ControllerClient(WgSettings.savedControllerSn);
				client.cardId = 0;
				 // 配置端口
				client.port = WgSettings.controllerPort;
				// 检查当前选择的控制器端口 IP 地址，是否与 SSID 一致
				int chkWifi = client.checkWifi(this);
				// A value of zero or below from checkWifi ends the attempt with a toast, and
				// nothing is sent.
				if (chkWifi <= 0)
				{
					showToast(this.getResources().getString(R.string.JoinTheWifi));		
				}
				else
				{
					if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingCustomCardID").length() > 0)
					{
						client.cardId = Long
								.parseLong(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingCustomCardID"));
					}
					if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerWEBStatusTemp").length() > 0)
					{
						Long.parseLong(WgSettings
								.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerWEBStatusTemp"));
					}
					
					// 设置控制器 IP
					if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP").length() > 0)
					{
						client.host = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP");	
					}
					// firstResult stays -1 when the local attempt is skipped. The error handling
					// at the end uses this to know which answer to show.
					int firstResult = -1;
					int result = -1;
					// First try ip address.
					if (client.getNetworkState(this) == 2 || isRoutableIp(client.host) > 0) {
						result = firstResult = client.openDoor(doorNo, WgSettings.openKey, WgSettings.openKeyCrc);	
					}
					// The 4000 ms timeout is set after the local attempt, so it covers only the
					// cloud requests. resetTimeout undoes it before the method returns.
					client.setTimeout(4000);
					
					// 如果服务器到达并且成功执行了命令，则不再尝试云服务器
					if (result != 1 && result != -2)
					{					
						// Then try cloud server
						int oldPort = WgSettings.controllerPort;
						// The shared static port is switched to the cloud port for the rest of
						// this block and restored afterwards. Code elsewhere that reads
						// WgSettings.controllerPort meanwhile sees the cloud value.
						WgSettings.controllerPort = 61009;

						client.port = WgSettings.controllerPort;
						client.host = "203.0.113.10";

						String cloudServerAddress = WgSettings
								.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerCloudServer");
						if (cloudServerAddress.length() > 0) {
							try {
								// The setting is split as host:port, so a value ending in ":7000"
								// gives port 7000 and the text before the colon as host. A value
								// with no colon, or a port that does not parse, keeps 61009 and
								// the default host.
								String[] address = (cloudServerAddress.split(":"));
								if (address.length >= 2) {
									WgSettings.controllerPort = Integer.parseInt(address[1], 10);
									client.port = WgSettings.controllerPort;
									client.host = address[0];
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						String openKey = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKey");
						String openKeyCrc = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKeyCrcCloud");
						if (openKeyCrc != "") {
							result = client.openDoor(doorNo, openKey, openKeyCrc);
						}
						
						// 后台身份已经变更，发送通用指令，重新获取TIMESTAMP和CRC
						if (result != -13 && result != 1 && result != -2)
						{
							// 清除缓存，重新获取 TIMESTAMP
							WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKeyCrcCloud", "");
							result = client.requestNonce(openKey);
							if (result == 1) {
								// 发送成功，需要返回NONCE（时间戳）
								openKeyCrc = client.getTimestampText();
								// 发送指令
								result = client.openDoor(doorNo, openKey, openKeyCrc);
								if (result == 1) {
									// 保存有效的CRC
									WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingOpenKeyCrcCloud", openKeyCrc);
								}
							}
						}

						// The port is restored only on this path. An exception thrown earlier in
						// the block would leave the cloud port in place.
						WgSettings.controllerPort = oldPort;
					}
					
					client.resetTimeout();
					
					if (result == 1) {						
						// The toast reads "<door>-<name>" with the OK text. For door 2 with no
						// name it shows "2-", the OK text and the serial in brackets, so the
						// controller can still be identified.
						String titleText = String.valueOf(doorNo) + "-";
						titleText = titleText + WgSettings
								.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName" + String.valueOf(doorNo));
						if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "wgSettingDoorName" + String.valueOf(doorNo))
								.length() == 0)
						{
							showToast(titleText + " \t" + this.getResources().getString(R.string.OpenDoorOK) + " [" + WgSettings.savedControllerSn + "]");
						}
						else{	
							showToast(titleText + " \t" + this.getResources().getString(R.string.OpenDoorOK));
						}
						
						// As in setupTabs, a successful open with the multi-controller option off
						// copies the settings to the primary controller.
						if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingMoreControllersEnabled")
								.equalsIgnoreCase("1") == false) {
							// 未启用多控制器，则所有保存操作，都覆盖到 0 号控制器
							WgSettings.backupPrimaryController(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
						}
						if (WgSettings.soundEnabled)
						{
							if (successSound == null)
							{
								successSound = MediaPlayer.create(this, R.raw.open_door_success_short);  
							}
							successSound.start();	
						}
					} else {
						// A -13 from the cloud is replaced by the local attempt's result whenever
						// the local attempt actually ran.
						if (result == -13 && firstResult != -1) {
							// 返回 -13 并且第一个结果不是 -1
							showToast(client.describeResult(this, firstResult));
						} else {
							showToast(client.describeResult(this, result));
						}
					}
				}
			}
		}
		
		// The method returns 0 on every path, and its effects show only through toasts, sounds and
		// saved settings.
		return 0;
	}
	
	/**
	 * Works only because onCreate requests FEATURE_CUSTOM_TITLE before any content view is set.
	 * setFeatureInt must come after setContentView, and every call site does it in that order.
	 */
	void setupTitleBar() {
		if (titleBarReady == 0) {
			titleBarReady = 1;
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebtn);
			// The full app_name is shown only when it contains a dot after its first character.
			// Otherwise the shorter app_name_title is used.
			if (this.getResources().getString(R.string.app_name).indexOf(".") > 0) {
				((TextView) findViewById(R.id.custTitleName)).setText(this.getResources().getString(R.string.app_name));
			} else {
				((TextView) findViewById(R.id.custTitleName)).setText(this.getResources().getString(R.string.app_name_title));
			}
			((TextView) findViewById(R.id.custTitleName)).setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			((TextView)findViewById(R.id.custTitleSetting)).setText(this.getResources().getString(R.string.Setting));
			((TextView)findViewById(R.id.custTitleReturn)).setText(this.getResources().getString(R.string.Back));
			// INVISIBLE hides Back but keeps its space, so the title bar keeps its layout.
			findViewById(R.id.custTitleReturn).setVisibility(View.INVISIBLE);
			
			// Settings shares the door buttons' listener, which must tell the views apart by the
			// view it receives.
			findViewById(R.id.custTitleSetting).setOnClickListener(buttonClickListener);
		}
	}

	void showToast(String text)
	{
		// One Toast instance is reused, so a new message replaces the one on screen instead of
		// queueing behind it. The door's worker shows it through the UI thread.
		runOnUiThread(() -> {
			if (toast == null)
			{
				toast = Toast.makeText(getApplicationContext(), text,Toast.LENGTH_SHORT); 
			}
			else
			{
				toast.setText(text);
			}
			toast.show();
		});
	}
	// 判断是否是可路由 IP
	int isRoutableIp(String host)
	{
		int result = 0;
		if (host.length() > 0)
		{
			if (host.equals(ControllerClient.BROADCAST)) {
				result = 0;
			}
			else{
				result = 1;	
			}
			// A four-part name with non-numeric parts makes parseInt throw. The catch then keeps
			// the earlier result, so such a host counts as routable.
			try {
				String[] blocks = host.split("\\.");
				if (blocks.length == 4) {
					if (Integer.parseInt(blocks[0]) == 10) {
						result = 0;
					}
					else if (Integer.parseInt(blocks[0]) == 172 && (Integer.parseInt(blocks[1]) >=16) && (Integer.parseInt(blocks[1]) <= 31)) {
						result = 0;
					}
					else if (Integer.parseInt(blocks[0]) == 192 && (Integer.parseInt(blocks[1]) == 168)) {
						result = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();					
			}
		}
		
		return result;
	}
	
	
	
	public String getVersionSuffix()
	{
		String suffix = "";
		try {
			// Gives " (V" + versionName + ")", or an empty string if the package lookup fails, so
			// the title still shows without it.
			suffix = " (V" + this.getPackageManager( 	).getPackageInfo(this.getPackageName(), 0).versionName + ")";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return suffix;
	}
		
	void openSettings()
	{
		// The selected serial and IP are cleared so the settings screen does not start with a
		// leftover selection.
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectSN", "");
		WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectIP", "");
		Intent intent = new Intent(this, SimpleSettingActivity.class);
		startActivityForResult(intent, 1); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs for any request or result code, including a cancelled settings screen. The screen
		// is rebuilt from whatever settings are now saved.
		showDoorLayout();
		refreshDoorNames();
		setupTitleBar();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// StrictMode is set up before super.onCreate. The thread policy only logs disk and network
		// use on the main thread. The VM policy ends the process when a SQLite object is leaked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                     // 检测磁盘读操作
                     .detectDiskReads()
                     // 检测磁盘写操作
                     .detectDiskWrites()
                     // 检测网络操作
                     .detectNetwork()
                     // 打印logcat
                     .penaltyLog()
                     .build());

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		   .detectLeakedSqlLiteObjects()
		   .penaltyLog()
		   .penaltyDeath()
		   .build());
		}
		
		super.onCreate(savedInstanceState);
		
		// Must come before any setContentView, which showDoorLayout or onActivityResult performs
		// later.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		WgSettings.loadSettings(getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
		// The Wi-Fi MAC value is stored once, only while none is saved yet and getMacValue returns
		// a positive number.
		if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingWIFIMAC").length() == 0)
		{
			if (ControllerClient.getMacValue(this) > 0)
			{
				WgSettings.saveSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingWIFIMAC", String.valueOf(ControllerClient.getMacValue(this)));
				WgSettings.wifiMac = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingWIFIMAC");
			}
		}
		
		// When the settings screen opens here, no layout is set in onCreate. The door screen first
		// appears through onActivityResult.
		if (WgSettings.savedControllerSn.length() == 0) {
			openSettings();
		}
		else {
			long needRejoin = 0;
			if (WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingUpgradeNeedRejoin").length() > 0)
			{
				needRejoin = Long.parseLong(WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingUpgradeNeedRejoin"));
			}
			if (needRejoin > 0) {
				// 要求重新配网
				openSettings();
			}
			else {
				// show list
				showDoorLayout();
				refreshDoorNames();
				setupTitleBar();
			}
		}
		
		// The window title is set even when the settings screen is opening, and the version suffix
		// may be empty.
		setTitle(this.getResources().getString(R.string.app_name_title) + this.getVersionSuffix());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.open_door, menu);
		return true;
	}

	/**
	 * Every menu item, whatever it is, opens the settings screen and reports the selection as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		openSettings();

		return true;
	}
}
