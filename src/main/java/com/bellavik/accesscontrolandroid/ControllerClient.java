/*
 * Talks to an access controller over UDP. Each public command builds a 64-byte request, and
 * transactRaw stamps it with the type and serial, sends it to host:port and waits for the matching
 * reply. That reply then sits in the shared response buffer, which every getter reads. Results
 * come back as 1 for done or as negative codes (-2 refused, -3 nonce not issued, -13 no answer),
 * which describeResult turns into text. The record methods move privilege records between
 * recordBuffer and the controller one frame at a time. The Context methods read the phone's Wi-Fi
 * and network state.
 */
package com.bellavik.accesscontrolandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The controller's UDP client. Every frame is 64 bytes: [0] the type, [1] the function, [4..7]
 * the controller's serial (-1 reaches any controller), data from [8], numbers low byte first. Frames
 * go out through PacketCodec.encodeFrame and come back through PacketCodec.verifyFrame.
 *
 * Request data: the key at [44..59], the nonce at [24..27], the door at [28] and the card ID at
 * [32..35] of an open. Replies to the search, the basic query and the nonce request carry the result
 * at [8] (1 done, 2 refused, 3 nonce not issued), the mode at [9], the revision at [10], the major
 * version at [11], the IP at [12..15], the web-server bits at [16] and the model code at [20..23].
 */
public class ControllerClient {
	static final String BROADCAST = "255.255.255.255";
	// Frames for the broadcast address go to the address that this system property gives.
	static final String BROADCAST_PROPERTY = "accesscontrol.broadcast";
	static final int DEFAULT_TIMEOUT = 1000;
	static final byte TYPE = 0x18;
	static final byte FUNC_SEARCH = 12;
	static final byte FUNC_QUERY = 0x20;
	static final byte FUNC_NONCE = 0x22;
	static final byte FUNC_OPEN = 0x40;
	static final byte FUNC_READ_RECORD = 0x5a;
	static final byte FUNC_WRITE_RECORD = 0x5c;

	String host = BROADCAST;
	int port = 60000;
	/**
	 * -1 is written as four 0xff bytes at [4..7] and makes transactRaw accept a reply from any
	 * serial; the String constructor sets it from decimal text.
	 */
	long deviceSerial = -1;
	// the card ID of an open; 0 sends the phone's default ID (WgSettingWIFIMAC)
	long cardId = 0;
	// the phone's network, handed to the web-server commands
	long ipAddress, netmask, gateway;

	/**
	 * Holds records back to back, recordSize bytes each, so record i starts at i * recordSize.
	 * readRecords sizes it to maxRecords records (2000 * 32 = 64000 bytes) and sets recordCount,
	 * which is the count writeRecords sends.
	 */
	byte[] recordBuffer;
	int recordSize = 32;
	int maxRecords = 2000;
	int recordCount = 0;

	private int timeout = DEFAULT_TIMEOUT;
	/**
	 * Each accepted reply replaces this array rather than filling it, so the getters only mean
	 * something after a command has returned 1.
	 */
	private byte[] response = new byte[PacketCodec.PACKET_LEN];

	ControllerClient() {
	}

	ControllerClient(String serial) {
		// Long.parseLong throws NumberFormatException on text that is not a decimal number.
		deviceSerial = Long.parseLong(serial);
	}

	void setTimeout(int ms) {
		timeout = ms;
	}

	void resetTimeout() {
		timeout = DEFAULT_TIMEOUT;
	}

	byte[] getResponse() {
		return response;
	}

	static long toUnsigned(int value) {
		// Example: -1 becomes 4294967295, the same form in which readUInt32 returns a serial.
		return value & 0xffffffffL;
	}

	static long toUnsignedByte(byte value) {
		return value & 0xff;
	}

	static long readUInt32(byte[] data, int offset) {
		// Low byte first: bytes 0x15, 0xCD, 0x5B, 0x07 read as 0x075BCD15 = 123456789, and the
		// result is never negative.
		return toUnsignedByte(data[offset]) | toUnsignedByte(data[offset + 1]) << 8
				| toUnsignedByte(data[offset + 2]) << 16 | toUnsignedByte(data[offset + 3]) << 24;
	}

	static void writeUInt32(byte[] data, int offset, long value) {
		for (int i = 0; i < 4; i++) {
			// Keeps only the low 32 bits of value, so -1 writes 0xff four times.
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * Fills the type and serial, sends the frame and waits for the reply with the same function
	 * from that controller; a frame that fails its check is passed over. Returns 1 with the reply
	 * in getResponse(), or -13 when none comes in time.
	 */
	int transactRaw(byte[] packet) {
		packet[0] = TYPE;
		writeUInt32(packet, 4, deviceSerial);
		byte[] frame = PacketCodec.encodeFrame(packet);
		String target = host.equals(BROADCAST) ? System.getProperty(BROADCAST_PROPERTY, BROADCAST) : host;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Without this the socket may not send to a broadcast address.
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(target), port));
			// One deadline covers the whole wait, so frames that are passed over don't restart the
			// timer.
			long deadline = System.currentTimeMillis() + timeout;
			while (true) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return -13;
				}
				// Shrinks to the time left; when it runs out, receive throws
				// SocketTimeoutException, an IOException, which the catch turns into -13.
				socket.setSoTimeout((int) left);
				byte[] reply = new byte[PacketCodec.PACKET_LEN];
				DatagramPacket datagram = new DatagramPacket(reply, reply.length);
				socket.receive(datagram);
				// Short datagrams and frames that fail their check are ignored, and the loop keeps
				// listening until the deadline.
				if (datagram.getLength() != reply.length || !PacketCodec.verifyFrame(reply)) {
					continue;
				}
				// A reply counts only if it has the request's function and, unless the serial is
				// -1, the same serial; both serials are compared as unsigned 32-bit values.
				if (reply[1] == packet[1]
						&& (deviceSerial == -1 || readUInt32(reply, 4) == toUnsigned((int) deviceSerial))) {
					// A fresh array on every receive, so a buffer that an earlier getResponse()
					// call returned is never overwritten.
					response = reply;
					return 1;
				}
			}
		} catch (IOException e) {
			return -13;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Builds a frame with the function, the first 16 bytes of the key's platform encoding at
	 * [44..59] and the nonce as a decimal number at [24..27]. Longer keys are cut off and shorter
	 * ones are zero-padded.
	 */
	private byte[] request(byte function, String key, String nonce) {
		byte[] packet = new byte[PacketCodec.PACKET_LEN];
		packet[1] = function;
		byte[] keyBytes = key.getBytes();
		System.arraycopy(keyBytes, 0, packet, 44, Math.min(keyBytes.length, 16));
		long nonceValue = 0;
		try {
			nonceValue = Long.parseLong(nonce);
		} catch (NumberFormatException e) {
			// an empty or damaged nonce is one the controller never issued
		}
		// Example: nonce "12" writes 0x0C, 0, 0, 0, and "" writes 0.
		writeUInt32(packet, 24, nonceValue);
		return packet;
	}

	// Turns the reply's result byte into 1, or into -2 (refused) or -3 (nonce not issued).
	private int result(int status) {
		if (status < 0) {
			return status;
		}
		// Example: result byte 2 gives -2 and 3 gives -3; a transport failure passed in as -13
		// comes back unchanged.
		return response[8] == 1 ? 1 : -response[8];
	}

	/** The search: 1 when key and nonce are valid on the controller that answers. */
	int search(String key, String nonce) {
		return result(transactRaw(request(FUNC_SEARCH, key, nonce)));
	}

	/** The basic query that every firmware answers: the revision, or < 0 on no answer. */
	int queryStatus() {
		// Sends an empty key and nonce and never checks the reply's result byte, so any reply
		// yields its revision.
		int status = transactRaw(request(FUNC_QUERY, "", ""));
		return status < 0 ? status : getRevision();
	}

	/** Asks for a fresh nonce under the key; getTimestampText() gives it on success. */
	int requestNonce(String key) {
		return result(transactRaw(request(FUNC_NONCE, key, "")));
	}

	/** The remote open of a door. */
	int openDoor(int door, String key, String nonce) {
		byte[] packet = request(FUNC_OPEN, key, nonce);
		packet[28] = (byte) door;
		// When cardId is 0 and WgSettings.wifiMac is not empty, that text is parsed as a decimal
		// number; otherwise cardId is sent as it is.
		long card = cardId;
		if (card == 0 && WgSettings.wifiMac.length() > 0) {
			card = Long.parseLong(WgSettings.wifiMac);
		}
		writeUInt32(packet, 32, card);
		return result(transactRaw(packet));
	}

	int sendCommandType10(String key, String nonce) {
		return sendWebCommand((byte) 10, key, nonce);
	}

	int sendCommandType11(String key, String nonce) {
		return sendWebCommand((byte) 11, key, nonce);
	}

	// Asks the controller to turn its web server on, in the phone's network.
	private int sendWebCommand(byte function, String key, String nonce) {
		byte[] packet = request(function, key, nonce);
		// ipAddress, netmask and gateway must be set before the call; left at 0, they go out as
		// zeros.
		writeUInt32(packet, 28, ipAddress);
		writeUInt32(packet, 32, netmask);
		writeUInt32(packet, 36, gateway);
		return result(transactRaw(packet));
	}

	/** Reads every privilege record into recordBuffer; returns the count, or < 0 on failure. */
	int readRecords() {
		// A new buffer on every call, so records from an earlier read are dropped even if this
		// read fails.
		recordBuffer = new byte[maxRecords * recordSize];
		int count = 0;
		while (count < maxRecords) {
			byte[] packet = new byte[PacketCodec.PACKET_LEN];
			packet[1] = FUNC_READ_RECORD;
			// The index of the record asked for goes at [60..63].
			writeUInt32(packet, 60, count);
			int status = transactRaw(packet);
			// A failed exchange returns its code and leaves recordCount as it was.
			if (status < 0) {
				return status;
			}
			// [44] == 1 marks a reply that carries a record; any other value ends the list, so a
			// controller with no records gives 0.
			if (response[44] != 1) {
				break;
			}
			// With the default recordSize of 32, the record is the reply's bytes [8..39].
			System.arraycopy(response, 8, recordBuffer, count * recordSize, recordSize);
			count++;
		}
		recordCount = count;
		return count;
	}

	/** Writes recordCount records from recordBuffer to the controller, replacing its list. */
	int writeRecords() {
		// Sends the records in index order; a failure returns its code at that record, and the
		// records before it are already written.
		for (int i = 0; i < recordCount; i++) {
			byte[] packet = new byte[PacketCodec.PACKET_LEN];
			packet[1] = FUNC_WRITE_RECORD;
			System.arraycopy(recordBuffer, i * recordSize, packet, 8, recordSize);
			writeUInt32(packet, 60, i);
			int status = transactRaw(packet);
			if (status < 0) {
				return status;
			}
		}
		return recordCount;
	}

	int getDeviceId() {
		return (int) readUInt32(response, 4);
	}

	int getMode() {
		return (int) toUnsignedByte(response[9]);
	}

	int getRevision() {
		return (int) toUnsignedByte(response[10]);
	}

	long getModelCode() {
		return readUInt32(response, 20);
	}

	String getModelVersion() {
		// Example: major 6 and revision 57 give V6.57; the revision is padded to two digits, so 5
		// gives V6.05.
		return String.format("V%d.%02d", toUnsignedByte(response[11]), getRevision());
	}

	String getFirmwareVersion() {
		// Two spaces separate the serial from the version, as in 223456789  V6.57.
		return getDeviceId() + "  " + getModelVersion();
	}

	String getTimestampText() {
		// Reads [24..27], where the reply to the nonce request carries the new nonce; this decimal
		// text is what request() parses back later.
		return String.valueOf(readUInt32(response, 24));
	}

	/** The key field of a frame as hex text. */
	String getKeyHex(byte[] frame) {
		StringBuilder text = new StringBuilder();
		// Stops at the first zero byte or after 16 bytes, so a 4-byte key gives 8 hex digits; a
		// negative byte prints as two digits, -1 as ff.
		for (int i = 44; i < 60 && frame[i] != 0; i++) {
			text.append(String.format("%02x", frame[i]));
		}
		return text.toString();
	}

	String describeResult(Context context, int code) {
		int id;
		// Any code other than 1, -2, -3 and -13 falls to the generic failure text.
		switch (code) {
		case 1:
			id = R.string.strOperateSuccess;
			break;
		case -2:
			id = R.string.strRefused;
			break;
		case -3:
			id = R.string.strNonceExpired;
			break;
		case -13:
			id = R.string.strNotFindController;
			break;
		default:
			id = R.string.strOperateFailed;
			break;
		}
		return context.getResources().getString(id);
	}

	int checkWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Reports only whether the Wi-Fi radio is switched on, not whether it is connected.
		return wifi.isWifiEnabled() ? 1 : 0;
	}

	/** 2 when the active network is Wi-Fi, 1 for another network, 0 for none. */
	int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	/** The Wi-Fi MAC address as a number, 0 when unknown. */
	static long getMacValue(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info == null || info.getMacAddress() == null) {
			return 0;
		}
		long value = 0;
		try {
			// Each hex part shifts the value by one byte: "00:00:00:00:01:02" gives 258. A part
			// that is not hex makes the whole result 0.
			for (String part : info.getMacAddress().split(":")) {
				value = value * 256 + Integer.parseInt(part, 16);
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return value;
	}
}
