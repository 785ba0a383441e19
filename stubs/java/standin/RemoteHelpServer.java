package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the remote-help server (a server that commands other machines, not rebuilt): a small
 * program on this machine's loopback. It accepts the app's link (ActivitySetRemoteService), prints
 * the device bytes the app relays (ThreadSendToRemote: 5A 5A len-hi len-lo 01 data every 200 ms;
 * empty ones are not printed) and sends each line its user types as hex on stdin as one frame
 * A5 A5 len-hi len-lo 01 data, which the app (ThreadTcpipReceive) writes to the device in 16-byte
 * pieces. Run: java stubs/java/standin/RemoteHelpServer.java <port>; tests use it in-process.
 *
 * What the controller (EcuDevice) answers to relayed frames (header code payload xor): the codes
 * ThreadTcpipReceive names, 11/22/33 send, read back and write the data area, CC/EE/DD the fuel map,
 * 99/BB/AA the ignition map. Send keeps the payload (1..256 bytes); read back answers with it, write
 * (to flash) with FA once something is kept. Answers are device frames typed by the code
 * (e.g. 22 len data xor, 11 00 FA xor), never F7/F6: ThreadBleReceive waits for a command of the app
 * after each F7/F6 frame, so the app's own commands relayed from here (F2 F2 00 ...) would stall its
 * receiver. Frames with other headers and codes get no answer. Example: 01 11 12 34 36, then 01 22 23.
 */
public class RemoteHelpServer implements Runnable {
	final ServerSocket server;
	volatile OutputStream link;
	boolean print;
	/** The data of every non-empty frame the app relayed, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

	public RemoteHelpServer(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "remote-help");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public boolean linked() {
		return link != null;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				link = s.getOutputStream();
				say("app linked from " + s.getRemoteSocketAddress());
				for (int last = 0, b; (b = in.read()) >= 0; last = b) {
					if (last != 0x5A || b != 0x5A) continue;
					int len = in.readUnsignedShort(), command = in.read();
					byte[] data = new byte[len];
					in.readFully(data);
					if (command == 1 && len > 0) {
						frames.add(data);
						say("device: " + hex(data));
					}
					b = 0;
				}
			} catch (IOException e) {
				// the app closed the link, or the server was closed
			}
			if (link != null) say("app unlinked");
			link = null;
		}
	}

	/** Server to app: A5 A5 len-hi len-lo command data. */
	public static byte[] frame(int command, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xA5);
		out.write(0xA5);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(command);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	public void write(byte[] bytes) throws IOException {
		OutputStream out = link;
		if (out == null) throw new IOException("no app linked");
		out.write(bytes);
		out.flush();
	}

	public void close() throws IOException {
		server.close();
		OutputStream out = link;
		if (out != null) out.close();
	}

	void say(String s) {
		if (print) System.out.println(s);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X ", x));
		return s.toString().trim();
	}

	public static void main(String[] args) throws IOException {
		RemoteHelpServer s = new RemoteHelpServer(Integer.parseInt(args[0]));
		s.print = true;
		System.out.println("remote-help stand-in on 127.0.0.1:" + s.port() + "; type hex bytes for the device, e.g. 01 22 23");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank()) continue;
			try {
				String[] hex = line.trim().split("\\s+");
				byte[] data = new byte[hex.length];
				for (int i = 0; i < hex.length; i++) data[i] = (byte) Integer.parseInt(hex[i], 16);
				s.write(frame(1, data));
				System.out.println("sent: " + hex(data));
			} catch (IOException | RuntimeException e) {
				System.out.println("not sent: " + e.getMessage());
			}
		}
		s.close();
	}
}
