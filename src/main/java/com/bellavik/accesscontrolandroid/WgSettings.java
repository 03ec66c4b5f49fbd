/*
 * Holds the app's settings in static fields and stores settings for up to controllerCount
 * controllers in SharedPreferences. Each controller's values live in a numbered slot: every key K
 * is stored as "WG"+n+K, and WgSettingControllerIndex names the active slot. loadActiveController
 * copies the active slot into the plain keys, and loadSettings then reads those keys into the
 * fields. saveSetting writes a plain key, and syncControllerSlots copies the plain keys back into
 * the active slot. Every write is committed at once.
 */
package com.bellavik.accesscontrolandroid;

import android.content.SharedPreferences;

public class WgSettings {
	public static String controllerSn;
	public static String savedControllerSn;
	public static String wifiMac;
	public static String foundControllerSn;
	public static Boolean soundEnabled;
	public static Boolean vibrateEnabled;
	public static String openKey, openKeyCrc, lastOpenDoorInfo;
	public static String controllerIp;
	
	public static int controllerPort;

	
	// --- to support diff controllerSNs ---
	public static Boolean moreControllersEnabled;

	/**
	 * Plain keys that make up one controller slot; slot 2's IP, for example, is stored under
	 * "WG2WgSettingControllerIP".
	 */
	static String settingKeys = "WgSettingOtherTemp,wgSettingDoorName1,wgSettingDoorName2,wgSettingDoorName3,wgSettingDoorName4,"+
			"WgSettingControllerSN,WgSettingSound,WgSettingOpenKey,WgSettingOpenKeyCrc,WgSettingControllerWEBStatusTemp,"+
			"WgSettingControllerIPTemp,WgSettingControllerIP,WgSettingOpenKeyOption,WgSettingControllerSubverTemp,"+
			"WgSettingControllerSelectSN,WgSettingControllerSelectIP,WgSettingVibrate,WgSettingLastOpenDoorInfo,"+
			"WgSettingControllerPort,"+
			"ControllerSN,"+
			"WgSettingControllerSNWithVersion,"+
			"WgSettingControllerSearchedVersion,"+
			"WgSettingUpgradeNeedRejoin,"+
			"WgSettingOpenKeyCrcCloud";
	/**
	 * Slots are numbered 1 to controllerCount.
	 */
	static int controllerCount = 6;
	
	
	// --- add for more controller support ---
	public static String getSetting(SharedPreferences p, String key) {
		return p.getString(key, "");
	}

	public static void loadSettings(SharedPreferences p) {
		
		// Runs first so the plain keys hold the active slot's values before the fields are read
		// from them.
		loadActiveController(p);
		
		controllerSn = p.getString("WgSettingControllerSN", "");
		savedControllerSn = controllerSn;
		wifiMac = p.getString("WgSettingWIFIMAC", "");

		
		String s = p.getString("WgSettingSound", "");
		
		// Sound is on unless the value is exactly "0", so an empty value means on; vibrate is on
		// only for "1", so an empty value means off.
		soundEnabled = !s.equals(String.valueOf(0));
		s = p.getString("WgSettingVibrate", "");
		vibrateEnabled = s.equals(String.valueOf(1));
		lastOpenDoorInfo = p.getString("WgSettingLastOpenDoorInfo", "");
		
		openKey = p.getString("WgSettingOpenKey", "");
		
		openKeyCrc = p.getString("WgSettingOpenKeyCrc", "");
		controllerIp = ControllerClient.BROADCAST;
		
		
		s = p.getString("WgSettingControllerIP", "");
		if (s.length() > 0) {
			controllerIp = s;
			if (controllerIp.substring(0, 1).equals(String.valueOf(0))){
				controllerIp = controllerIp.substring(1);
			}
		}

		// Keeps 60000 unless the stored port parses to a value from 1 to 65534; a parse failure
		// leaves port at 0, which is rejected.
		controllerPort = 60000;
		
		s = p.getString("WgSettingControllerPort", "");
		if (s.length() > 0) {
			int port = 0;
			try {
				port = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				
				e.printStackTrace();
			}
			if ((port>0) &&(port<65535))
				controllerPort = port;
		}
		
	}

	public static void saveSetting(SharedPreferences p, String key, String val) {
		
		SharedPreferences.Editor e = p.edit();
		if (key.equals("WgSettingOpenKey")) {
			try {
				
				e.putString(key, val);
				
			} catch (Exception ex) {
				
				ex.printStackTrace();
			}
		} else {
			e.putString(key, val);
		}
		e.commit();
		
		// Copies the plain keys, including the one just written, into the active slot.
		syncControllerSlots(p);

	}

	// --------------- Multi Controller support ------------------
	public static void loadActiveController(SharedPreferences p) {
		
		// Runs before the slot index is read, so a stored parameter version below the threshold is
		// migrated first.
		upgradeParamVersion(p);
		
		String[] keys = settingKeys.split(",");
		
		int id = 1;
		// With no index stored, slot 1 becomes active and is recorded.
		String val = p.getString("WgSettingControllerIndex", "");
		if (val.length() > 0)
			id = Integer.parseInt(val);
		else
			putSetting(p, "WgSettingControllerIndex", "1");

		
		// A key missing from the slot is written as "", so values left from the previous
		// controller do not carry over.
		for (int i = 0; i < keys.length; i++) {
			putSetting(p, keys[i], 
					p.getString("WG" + String.valueOf(id) + keys[i], ""));
		}
		
		val = p.getString("WgSettingMoreControllersEnabled", "");
		if (val.length() == 0) {
			putSetting(p, "WgSettingMoreControllersEnabled", "0");
		}
		
	}

	/**
	 * Does the same write and commit as saveSetting but without the slot sync, so the slot-copy
	 * methods can call it without starting another sync.
	 */
	public static void putSetting(SharedPreferences p, String key, String val) {
		
		SharedPreferences.Editor e = p.edit();
		if (key.equals("WgSettingOpenKey")) {
			try {
				
				e.putString(key, val);
				
			} catch (Exception ex) {
				
				ex.printStackTrace();
			}
		} else {
			e.putString(key, val);
		}
		e.commit();
		
	}
	
	public static void upgradeParamVersion(SharedPreferences p) {
		double storedVersion = 0.0;
		String val = p.getString("WgSettingParamVersion", "");
		if (val.length() > 0) {
			storedVersion = Double.parseDouble(val);
			// With no stored version, storedVersion stays 0.0, so both the version write and the
			// migration below run.
			if (storedVersion >= 10.60106)
				return;
		}
		
		putSetting(p, "WgSettingParamVersion", 
				String.valueOf(10.60106));

		if (storedVersion < 10.51001) {
			
			
			
			putSetting(p, "WgSettingUpgradeNeedRejoin", "1");
			for (int i = 0; i < controllerCount; i++) {
				String rejoinKey = "WG" + String.valueOf(i+1) + "WgSettingUpgradeNeedRejoin";
				
				String ipKey = "WG"+String.valueOf(i+1)+"WgSettingControllerIP";
				val = p.getString(ipKey , "");
				// Slots whose stored IP is longer than 4 characters are marked as not needing a
				// rejoin; empty slots get "1".
				if (val.length() > 4) {
					
					
					putSetting(p, rejoinKey, "0");
				} else {
					
					
					putSetting(p, rejoinKey, "1");
				}
			}
		}
	}
	
	public static void clearAllControllers(SharedPreferences p) {
		// Adds WgSettingDisplayMoreDoor, which loadActiveController never copies, so it is cleared
		// per slot too.
		String[] keys = (settingKeys+",WgSettingDisplayMoreDoor").split(",");
		
		for(int j = 0; j < controllerCount; j++) {
			int id = j + 1;
			
			putSetting(p,"WG"+String.valueOf(id)+"WgSettingControllerSN","");
			for (int i = 0; i < keys.length; i++) {
				putSetting(p, "WG" + String.valueOf(id) + keys[i], "");
			}
		}
		
		// The plain keys are left as they are; only the mode and the active index are reset.
		putSetting(p, "WgSettingMoreControllersEnabled", "0");
		putSetting(p, "WgSettingControllerIndex", "1");
	}
	
	public static void clearActiveController(SharedPreferences p){
		
		String[] keys = (settingKeys+",WgSettingDisplayMoreDoor").split(",");
		
		int id = 1;
		String val = p.getString("WgSettingControllerIndex", "1");
		id = Integer.parseInt(val);
		// An index outside 1 to controllerCount clears nothing.
		if ((id < 1) || (id > controllerCount))
			return;
		putSetting(p,"WG"+String.valueOf(id)+"WgSettingControllerSN","");
		for (int i = 0; i < keys.length; i++) {
			putSetting(p, "WG" + String.valueOf(id) + keys[i], "");
		}
	}
	
	public static void removeActiveController(SharedPreferences p) {
		String[] keys = (settingKeys+",WgSettingDisplayMoreDoor").split(",");

		int id = 1;
		String val = p.getString("WgSettingControllerIndex", "1");
		id = Integer.parseInt(val);
		if ((id >= 1) && (id <= controllerCount)) {
			putSetting(p,"WG"+String.valueOf(id)+"WgSettingControllerSN","");
			for (int i = 0; i < keys.length; i++) {
				putSetting(p, "WG" + String.valueOf(id) + keys[i], "");
			}
		}

		// Counts the slots that still hold a serial and remembers the highest such slot.
		int snCount = 0;
		int snSlot = 0;
		for (int j = 0; j < controllerCount; j++) {
			int slot = j + 1;
			val = p.getString("WG"+String.valueOf(slot)+"WgSettingControllerSN", "");
			if (val.length() > 0) {
				snCount = snCount + 1;
				snSlot = slot;
			}
		}
		if (snCount <= 1) {
			putSetting(p, "WgSettingMoreControllersEnabled", "0");
			// A single remaining controller is moved into slot 1: if slots 1 and 3 held serials
			// and slot 1 was removed, slot 3's keys are copied to slot 1 and slot 3 is emptied.
			if ((snCount != 0) && (snSlot != 1)) {
				for (int i = 0; i < keys.length; i++) {
					String slotKey = "WG" + String.valueOf(snSlot) + keys[i];
					putSetting(p, "WG1"+keys[i], p.getString(slotKey, ""));
					putSetting(p, slotKey, "");
				}
			}
			
			putSetting(p, "WgSettingControllerIndex", "1");
		}
	}
	

	public static void syncControllerSlots(SharedPreferences p){
		String[] keys = settingKeys.split(",");
		
		boolean switchedToMulti = false; 
		int workingSn = 0;
		long moreControllers = 0;
		String val = p.getString("WgSettingMoreControllersEnabled", "");
		if (val.length()>0)
			moreControllers = Integer.parseInt(val);
		
		// In single mode, a working serial that differs from slot 1's non-zero serial switches to
		// multi mode: the new controller takes slot 2, and slot 1 is restored from the WGBK
		// backup.
		if (moreControllers != 1) {
			val = p.getString("WgSettingControllerSN", "");
			if (val.length() > 0) {
				workingSn = Integer.parseInt(val);
				if (workingSn > 0) {
					val = p.getString("WG1WgSettingControllerSN", "");
					if (val.length() > 0) {
						int slot1Sn = Integer.parseInt(val);
						if (slot1Sn > 0 && slot1Sn != workingSn) {
							
							switchedToMulti = true;
							moreControllers = 1;
							putSetting(p, "WgSettingMoreControllersEnabled", "1");
							putSetting(p, "WgSettingControllerIndex", "2");
							
							
							
							for (int i = 0; i < keys.length; i++) {
								String key = keys[i];
								putSetting(p,  "WG1"+key, 
										p.getString( "WGBK"+key, ""));
							}
						}
					}
				}
			}
		}
		
		// Single mode always writes to slot 1.
		if (moreControllers == 0) {
			
			putSetting(p, "WgSettingControllerIndex", "1");
		} else {
			val = p.getString("WgSettingControllerIndex", "");
			if (val.length() <= 0)
				putSetting(p, "WgSettingControllerIndex", "1");
			
		}
		
		// Copies every plain key into the active slot.
		int id = Integer.parseInt(p.getString("WgSettingControllerIndex", "1"));
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			putSetting(p,  "WG"+String.valueOf(id)+key, p.getString(key, ""));
		}
		
		
		// Reloads so the plain keys come from the new active slot.
		if (switchedToMulti) {
			loadActiveController(p);
		}
	} 

	public static void backupPrimaryController(SharedPreferences p){
		String[] keys = settingKeys.split(",");
		
		String val = p.getString("WgSettingMoreControllersEnabled", "");
		long moreControllers = 0;
		if (val.length() > 0) moreControllers = Integer.parseInt(val);
		// Runs only in single mode; it saves slot 1 into the WGBK keys that syncControllerSlots
		// restores when it switches to multi mode.
		if (moreControllers != 1) {
			for (int i = 0; i < keys.length; i++) {
				String backupKey = "WGBK" + keys[i];
				putSetting(p, backupKey, p.getString("WG1"+keys[i], ""));
			}
		}
	}
}
