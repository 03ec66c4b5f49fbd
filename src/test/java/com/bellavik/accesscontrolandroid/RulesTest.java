/*
 * Checks the rules below the screens without the UI: frame encoding and its check, the client's
 * result codes against the test controller, and how WgSettings loads defaults, upgrades and moves
 * controllers between the numbered WG slots.
 */
package com.bellavik.accesscontrolandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

import java.util.Arrays;

public class RulesTest extends StandInCase {
	@Test
	public void frameGoesOutAndComesBackWithItsCrc() {
		byte[] data = new byte[64];
		data[0] = 0x19;
		data[1] = 0x22;
		data[8] = 5;
		byte[] frame = PacketCodec.encodeFrame(data);
		// Encoding changes the type byte; the test pins the 0x19 to 0x1a case.
		assertEquals(0x1a, frame[0]);
		byte[] copy = frame.clone();
		// verifyFrame works in place: after it, the function and data are back in the frame.
		assertTrue(PacketCodec.verifyFrame(frame));
		assertEquals(0x22, frame[1]);
		assertEquals(5, frame[8]);
		// Each frame carries a sequence number at [40..43], one below the counter's value after
		// encoding.
		assertEquals(PacketCodec.sequence - 1, ControllerClient.readUInt32(frame, 40));
		// The check is a CRC over the 60 bytes [4..63], kept in the high half of the first 32-bit
		// word, that is in bytes [2..3].
		int crc = PacketCodec.crc16(60, Arrays.copyOfRange(frame, 4, 64));
		assertEquals(crc, ControllerClient.readUInt32(frame, 0) >> 16);

		copy[9] ^= 1; // damaged on the way: its check fails
		assertFalse(PacketCodec.verifyFrame(copy.clone()));
		copy[0] = 1; // an odd type is not a frame: left as it came
		byte[] odd = copy.clone();
		assertFalse(PacketCodec.verifyFrame(odd));
		// A frame rejected for its odd type is not changed by verifyFrame.
		assertArrayEquals(copy, odd);

		// a shorter or longer payload still makes a whole frame
		byte[] shorter = PacketCodec.encodeFrame(new byte[] { 0x18, 0x20, 0, 0, 1, 2 });
		assertTrue(PacketCodec.verifyFrame(shorter));
		// The short payload's bytes keep their places: [5] still holds 2.
		assertEquals(2, shorter[5]);
		assertTrue(PacketCodec.verifyFrame(PacketCodec.encodeFrame(new byte[70])));
	}

	@Test
	public void clientTellsRefusalStaleNonceAndSilence() {
		ControllerClient client = new ControllerClient("223456780");
		// No controller has serial 223456780, so the request times out with -13.
		assertEquals(-13, client.requestNonce("654321"));
		client.deviceSerial = 223456789;
		assertEquals(-2, client.requestNonce("1111"));
		assertEquals(1, client.requestNonce("654321"));
		String nonce = client.getTimestampText();
		// Both a nonce that was never issued and an empty one, which parses as 0, give -3.
		assertEquals(-3, client.openDoor(1, "654321", "12"));
		assertEquals(-3, client.openDoor(1, "654321", ""));
		assertEquals(1, client.openDoor(1, "654321", nonce));
		assertEquals(1, client.search("654321", nonce));
		// An empty key and nonce give -2, not -3.
		assertEquals(-2, client.search("", ""));
	}

	@Test
	public void settingsLoadWithTheirDefaults() {
		SharedPreferences p = prefs();
		WgSettings.loadSettings(p);
		assertTrue(WgSettings.soundEnabled);
		// Loading from an empty store sets the rejoin mark to "1".
		assertEquals("1", p.getString("WgSettingUpgradeNeedRejoin", ""));
		WgSettings.saveSetting(p, "WgSettingControllerPort", "70000");
		WgSettings.saveSetting(p, "WgSettingControllerIP", "0127.0.0.1");
		WgSettings.saveSetting(p, "WgSettingSound", "0");
		WgSettings.loadSettings(p);
		// Port 70000 is out of range and falls back to 60000, and the leading zero of the
		// address's first part is dropped.
		assertEquals(60000, WgSettings.controllerPort);
		assertEquals("127.0.0.1", WgSettings.controllerIp);
		assertEquals(false, WgSettings.soundEnabled);
		// saveSetting also writes the value under the WG1-prefixed key of the active slot.
		assertEquals("0", p.getString("WG1WgSettingSound", ""));
	}

	@Test
	public void upgradeMarksSlotsWithoutAnAddressForRejoinOnce() {
		SharedPreferences p = prefs();
		WgSettings.putSetting(p, "WG2WgSettingControllerIP", "10.0.0.5");
		WgSettings.upgradeParamVersion(p);
		assertEquals("1", p.getString("WG1WgSettingUpgradeNeedRejoin", ""));
		// Only slots with no stored address are marked for rejoin.
		assertEquals("0", p.getString("WG2WgSettingUpgradeNeedRejoin", ""));
		WgSettings.putSetting(p, "WG1WgSettingUpgradeNeedRejoin", "0");
		WgSettings.upgradeParamVersion(p);
		// A second upgrade leaves a mark that was cleared at "0".
		assertEquals("0", p.getString("WG1WgSettingUpgradeNeedRejoin", ""));
	}

	@Test
	public void secondControllerSwitchesToSeveralSlots() {
		SharedPreferences p = prefs();
		WgSettings.loadSettings(p);
		WgSettings.saveSetting(p, "WgSettingControllerSN", "100000001");
		WgSettings.backupPrimaryController(p);
		WgSettings.saveSetting(p, "WgSettingControllerSN", "200000002");
		// Saving a different serial after backupPrimaryController turns several slots on and moves
		// to slot 2, keeping the first serial in slot 1.
		assertEquals("1", p.getString("WgSettingMoreControllersEnabled", ""));
		assertEquals("2", p.getString("WgSettingControllerIndex", ""));
		assertEquals("100000001", p.getString("WG1WgSettingControllerSN", ""));
		assertEquals("200000002", p.getString("WG2WgSettingControllerSN", ""));

		WgSettings.putSetting(p, "WgSettingControllerIndex", "9");
		// With index 9, no slot is cleared and slot 2 keeps its serial.
		WgSettings.clearActiveController(p);
		assertEquals("200000002", p.getString("WG2WgSettingControllerSN", ""));

		for (int slot = 3; slot <= 6; slot++) {
			WgSettings.putSetting(p, "WG" + slot + "WgSettingControllerSN", "");
		}
		WgSettings.putSetting(p, "WgSettingControllerIndex", "1");
		// Removing slot 1 while only slot 2 is filled moves slot 2's serial into slot 1 and turns
		// several slots off.
		WgSettings.removeActiveController(p);
		assertEquals("0", p.getString("WgSettingMoreControllersEnabled", ""));
		assertEquals("200000002", p.getString("WG1WgSettingControllerSN", ""));
		assertEquals("", p.getString("WG2WgSettingControllerSN", ""));

		WgSettings.clearAllControllers(p);
		assertEquals("", p.getString("WG1WgSettingControllerSN", ""));
		// Clearing all empties slot 1 and resets the index to 1.
		assertEquals("1", p.getString("WgSettingControllerIndex", ""));
	}
}
