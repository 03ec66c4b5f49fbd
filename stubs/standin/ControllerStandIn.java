/*
 * Stand-in for the networked access controller and its cloud server, so that the app can be run
 * and tested on this machine. It is not the device: it keeps the device's state (serial, firmware
 * revision, mode, password, issued nonces, network and server settings, web-server bits and the
 * privilege list) and answers the app's frames from it, on 127.0.0.1 at the controller port and at
 * the cloud port, which relays to the same controller. It prints one line for each request.
 *
 * java -cp target/classes:target/test-classes standin.ControllerStandIn [--serial N] [--revision N]
 *      [--mode N] [--password P] [--ip A.B.C.D] [--cards FILE] [--port N] [--cloud-port N]
 *
 * The controller reports the address --ip gives, by default 192.168.0.0: the factory address,
 * which the push-button join fits to the phone's network.
 * Modes: 0, 243 and 255 are open for a push-button join (key 654321), 254 refuses mobile control,
 * any other needs the password. A controller with revision 1 to 37 answers only the basic query.
 * The card file holds one privilege a line: the card number, then the doors it opens.
 */
package standin;

import com.bellavik.accesscontrolandroid.PacketCodec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControllerStandIn {
	public long serial = 223456789;
	public int revision = 57;
	public int mode = 243;
	public String password = "";
	public int port = 60000;
	public int cloudPort = 61009;
	// the network and server settings, as the controller reports them
	public byte[] ip = { (byte) 192, (byte) 168, 0, 0 };
	public byte[] netmask = { (byte) 255, (byte) 255, (byte) 255, 0 };
	public byte[] gateway = new byte[4];
	public byte[] serverSettings = new byte[PacketCodec.PACKET_LEN];
	public int webBits = 0;
	public final List<byte[]> records = new ArrayList<>();
	public final Set<Long> nonces = new HashSet<>();
	public final List<String> log = new ArrayList<>();
	private long nextNonce = System.currentTimeMillis() / 1000;
	private final List<DatagramSocket> sockets = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();

	public ControllerStandIn(String... args) throws IOException {
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--serial": serial = Long.parseLong(value); break;
			case "--revision": revision = Integer.parseInt(value); break;
			case "--mode": mode = Integer.parseInt(value); break;
			case "--password": password = value; break;
			case "--ip": ip = InetAddress.getByName(value).getAddress(); break;
			case "--port": port = Integer.parseInt(value); break;
			case "--cloud-port": cloudPort = Integer.parseInt(value); break;
			case "--cards": loadCards(value); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
	}

	private void loadCards(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] parts = line.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			byte[] record = new byte[32];
			put32(record, 0, Long.parseLong(parts[0]));
			for (int i = 1; i < parts.length; i++) {
				record[3 + Integer.parseInt(parts[i])] = 1;
			}
			records.add(record);
		}
	}

	public ControllerStandIn start() throws IOException {
		listen(port, "lan");
		listen(cloudPort, "cloud");
		say("controller " + serial + " revision " + revision + " mode " + mode + " on 127.0.0.1:" + port
				+ ", cloud port " + cloudPort);
		return this;
	}

	private void listen(int at, String via) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), at));
		sockets.add(socket);
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[PacketCodec.PACKET_LEN];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					byte[] reply = handle(packet.getData().clone(), via);
					if (reply != null) {
						socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		threads.add(thread);
	}

	/** Closes both ports; they are free again when this returns. */
	public void close() throws InterruptedException {
		for (DatagramSocket socket : sockets) {
			socket.close();
		}
		for (Thread thread : threads) {
			thread.join();
		}
	}

	public synchronized void say(String line) {
		log.add(line);
		System.out.println(line);
	}

	synchronized byte[] handle(byte[] request, String via) {
		if (!PacketCodec.verifyFrame(request)) {
			return null;
		}
		long target = get32(request, 4);
		int function = request[1] & 0xff;
		if (target != 0xffffffffL && target != serial || revision < 38 && function != 0x20) {
			return null;
		}
		byte[] reply = new byte[PacketCodec.PACKET_LEN];
		reply[0] = request[0];
		reply[1] = request[1];
		put32(reply, 4, serial);
		String key = text(request, 44);
		int result;
		switch (function) {
		case 12: // search
			reply[8] = (byte) check(request);
			status(reply);
			say(via + ": search, mode " + mode);
			break;
		case 0x20: // basic query
			status(reply);
			say(via + ": query, revision " + revision);
			break;
		case 0x22: // a fresh nonce under a key
			result = keyAccepted(key) ? 1 : 2;
			reply[8] = (byte) result;
			status(reply);
			if (result == 1) {
				nonces.add(++nextNonce);
				put32(reply, 24, nextNonce);
				System.arraycopy(request, 44, reply, 44, 16);
			}
			say(via + ": nonce " + (result == 1 ? "issued " + nextNonce : "refused"));
			break;
		case 0x40: // remote open
			result = check(request);
			reply[8] = (byte) result;
			say(via + ": " + (result == 1 ? "door " + request[28] + " opened for card " + get32(request, 32)
					: "open refused (" + result + ")"));
			break;
		case 10: // web server on, two forms
		case 11:
			result = check(request);
			reply[8] = (byte) result;
			if (result == 1) {
				webBits = 3;
			}
			say(via + ": web server " + (result == 1 ? "on" : "refused (" + result + ")"));
			break;
		case 0x62: // change password: the current key at [44], the new one at [8]
			result = keyAccepted(key) ? 1 : 2;
			reply[8] = (byte) result;
			if (result == 1) {
				password = text(request, 8);
				nonces.clear();
			}
			say(via + ": password " + (result == 1 ? "changed" : "change refused"));
			break;
		case 0x5a: // read a privilege record
			int index = (int) get32(request, 60);
			if (index < records.size()) {
				System.arraycopy(records.get(index), 0, reply, 8, 32);
				reply[44] = 1;
			}
			say(via + ": read record " + index);
			break;
		case 0x5c: // write a privilege record, dropping those after it
			index = (int) Math.min(get32(request, 60), records.size());
			records.subList(index, records.size()).clear();
			byte[] record = new byte[32];
			System.arraycopy(request, 8, record, 0, 32);
			records.add(record);
			reply[8] = 1;
			say(via + ": write record " + index + ", card " + get32(record, 0));
			break;
		case 0x94: // query network
			System.arraycopy(ip, 0, reply, 8, 4);
			System.arraycopy(netmask, 0, reply, 12, 4);
			System.arraycopy(gateway, 0, reply, 16, 4);
			say(via + ": network query");
			break;
		case 0x96: // set IP, netmask and gateway
			System.arraycopy(request, 8, ip, 0, 4);
			System.arraycopy(request, 12, netmask, 0, 4);
			System.arraycopy(request, 16, gateway, 0, 4);
			reply[8] = 1;
			say(via + ": network set " + dotted(ip));
			break;
		case 0xca: // full re-address: the phone's network with host number [30]
			System.arraycopy(request, 16, ip, 0, 3);
			ip[3] = request[30];
			System.arraycopy(request, 20, netmask, 0, 4);
			System.arraycopy(request, 24, gateway, 0, 4);
			reply[8] = 1;
			say(via + ": re-addressed to " + dotted(ip));
			break;
		case 0x92: // read server settings
			System.arraycopy(serverSettings, 8, reply, 8, 56);
			say(via + ": server settings read");
			break;
		case 0x90: // write server settings
			System.arraycopy(request, 8, serverSettings, 8, 56);
			reply[8] = 1;
			say(via + ": cloud server " + dotted(serverSettings) + ":"
					+ ((serverSettings[12] & 0xff) | (serverSettings[13] & 0xff) << 8));
			break;
		default:
			return null;
		}
		return PacketCodec.encodeFrame(reply);
	}

	private boolean keyAccepted(String key) {
		if (mode == 254) {
			return false;
		}
		return mode == 0 || mode == 243 || mode == 255 ? key.equals("654321") : key.equals(password);
	}

	// 1 when key and nonce are valid, 2 for a refused key, 3 for a nonce this controller never issued
	private int check(byte[] request) {
		if (!keyAccepted(text(request, 44))) {
			return 2;
		}
		return nonces.contains(get32(request, 24)) ? 1 : 3;
	}

	private void status(byte[] reply) {
		reply[9] = (byte) mode;
		reply[10] = (byte) revision;
		reply[11] = 6;
		System.arraycopy(ip, 0, reply, 12, 4);
		reply[16] = (byte) webBits;
		put32(reply, 20, serial / 100000000);
	}

	private static String text(byte[] data, int offset) {
		int end = offset;
		while (end < offset + 16 && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}

	private static String dotted(byte[] data) {
		int start = data.length == 4 ? 0 : 8;
		return (data[start] & 0xff) + "." + (data[start + 1] & 0xff) + "." + (data[start + 2] & 0xff) + "."
				+ (data[start + 3] & 0xff);
	}

	static long get32(byte[] data, int offset) {
		return (data[offset] & 0xffL) | (data[offset + 1] & 0xffL) << 8 | (data[offset + 2] & 0xffL) << 16
				| (data[offset + 3] & 0xffL) << 24;
	}

	static void put32(byte[] data, int offset, long value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static void main(String[] args) throws Exception {
		new ControllerStandIn(args).start();
		Thread.currentThread().join();
	}
}
