/*
 * Builds and checks fixed 64-byte frames. encodeFrame copies a payload and makes its first byte
 * even. If bytes 40–43 are all zero it fills them from the shared sequence counter, stores a CRC
 * of bytes 4–63 in bytes 2–3, then XORs each byte after the first with its index. verifyFrame
 * reverses that XOR and compares the CRC again.
 */
package com.bellavik.accesscontrolandroid;

public class PacketCodec {
	public static int sequence = 20130402;
	public final static int PACKET_LEN = 64;

	/**
	 * A CRC-16 with polynomial 0x1021, fed most significant bit first from 0xc78c. Sign-extended
	 * bytes set bits above 15, but left shifts never carry them back down, so masking once at the
	 * end is enough.
	 */
	public static int crc16(int len, byte[] data) {
		int result = 0xc78c;
		for (int i = 0; i < len; i++) {
			result ^= data[i] << 8;
			for (int j = 0; j < 8; j++) {
				if ((result & 0x8000) > 0) {
					result = result << 1;
					result = result ^ 0x1021;
				} else {
					result = result << 1;
				}
			}
		}
		return (result & 0xffff);
	}

	public static byte[] encodeFrame(byte[] data) {
		// first byte is forced to be even
		int i;
		byte[] toReturn = new byte[PACKET_LEN];
		// A payload longer than 64 bytes is cut off, and a shorter one is padded with zeros.
		for (i = 0; i < data.length && i < toReturn.length; ++i) {
			toReturn[i] = data[i];
		}
		// An odd first byte is raised to the next even value, e.g. 0x17 becomes 0x18 and 0xFF
		// wraps to 0x00.
		if ((toReturn[0] & 0x01) == 0x01) {
			++toReturn[0];
		}
		// The counter is written lowest byte first, e.g. 20130402 = 0x01332A62 fills bytes 40–43
		// with 0x62, 0x2A, 0x33, 0x01.
		if (toReturn[40] == 0 && toReturn[41] == 0 && toReturn[42] == 0 && toReturn[43] == 0) {
			toReturn[40] = (byte) (sequence & 0xff);
			toReturn[41] = (byte) (sequence >> 8 & 0xff);
			toReturn[42] = (byte) (sequence >> 16 & 0xff);
			toReturn[43] = (byte) (sequence >> 24 & 0xff);
			sequence += 1;
		}
		byte[] enc = new byte[toReturn.length - 4];
		for (i = 0; i < enc.length; ++i) {
			enc[i] = toReturn[i + 4];
		}
		int crc = crc16(enc.length, enc);
		toReturn[2] = (byte) (crc & 0xff);
		toReturn[3] = (byte) (crc >> 8 & 0xff);
		// Byte 0 is left as it is so the receiver can test it for evenness before reversing the
		// XOR, and the CRC is taken before scrambling.
		for (i = 1; i < toReturn.length; ++i) {
			toReturn[i] = (byte) (toReturn[i] ^ i);
		}
		return toReturn;
	}

	public static boolean verifyFrame(byte[] data) {
		// first byte would be even
		if (data == null || data.length != PACKET_LEN || (data[0] & 0x01) == 0x01) { // invalid
			return false;
		}
		int i;
		// Reverses the XOR in place, so the caller's array stays changed even when the check
		// fails.
		for (i = 1; i < data.length; ++i) {
			data[i] = (byte) (data[i] ^ i);
		}
		byte[] enc = new byte[data.length - 4];
		for (i = 0; i < enc.length; ++i) {
			enc[i] = data[i + 4];
		}
		int crc = crc16(enc.length, enc);
		if (data[2] == (byte) (crc & 0xff) && data[3] == (byte) (crc >> 8 & 0xff)) {
			return true;
		}
		return false;
	}
}
