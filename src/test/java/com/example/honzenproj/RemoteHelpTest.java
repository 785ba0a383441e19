package com.example.honzenproj;

import static com.example.honzenproj.BleLinkTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import standin.RemoteHelpServer;

/** Remote help (tile 7): the app links the controller stand-in to the remote-help server stand-in on 127.0.0.1. */
public class RemoteHelpTest extends AppTest {
	RemoteHelpServer server;

	@Before
	public void startServer() throws Exception {
		// The port is read back through server.port() each time rather than fixed.
		server = new RemoteHelpServer(0);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	void open() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func7));
	}

	/**
	 * Fills both edit fields by id name, then taps save; callers check the toast that results.
	 */
	void save(String address, String port) {
		phone.type("edit0_remote_service", address);
		phone.type("edit1_remote_service", port);
		phone.tap(text(R.string.layout_save));
	}

	/**
	 * The link counts as up only when the server reports it and the button has switched to the
	 * disconnect label.
	 */
	void link() {
		open();
		save("127.0.0.1", "" + server.port());
		phone.tap(text(R.string.remote_help_btn0_name2));
		assertTrue(phone.until(3000, () -> server.linked() && shows(R.string.remote_help_btn0_name1)));
	}

	/**
	 * Joins all received frames under the lock on server.frames, so a search is not affected by
	 * where frames were cut.
	 */
	byte[] relayed() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		synchronized (server.frames) {
			for (byte[] f : server.frames) all.write(f, 0, f.length);
		}
		return all.toByteArray();
	}

	/**
	 * A plain sliding comparison at every offset, so a pattern split across two server frames is
	 * still found.
	 */
	static boolean has(byte[] all, byte[] part) {
		for (int i = 0; i + part.length <= all.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(all, i, i + part.length), part)) return true;
		}
		return false;
	}

	@Test
	public void relaysDeviceToServerAndServerToDeviceUntilDisconnected() throws Exception {
		link();
		// the device's state frames: FD, length 41, rpm 1500 low byte first
		assertTrue(phone.until(2000, () -> has(relayed(), bytes(0xFD, 41, 0xDC, 0x05))));
		byte[] send = bytes(0x01, 0x11, 0x12, 0x34, 0x36);
		server.write(RemoteHelpServer.frame(1, send));
		assertTrue(phone.until(2000, () -> has(relayed(), bytes(0x11, 0x00, 0xFA, 0xEB))));
		// The frame from the server reaches the device with its command-1 payload unchanged, and
		// the device's answer is relayed back.
		assertArrayEquals(send, device.received.get(device.received.size() - 1));
		phone.tap(text(R.string.remote_help_btn0_name1));
		assertTrue(phone.until(2000, () -> !server.linked()));
		// A disconnect from the app gives the tip7 toast and restores the connect label.
		assertEquals(text(R.string.remote_help_tip7), lastToast());
		assertTrue(shows(R.string.remote_help_btn0_name2));
	}

	@Test
	public void aServerThatClosesTheLinkUnlinksTheApp() throws Exception {
		link();
		server.close();
		// The server closing the link is enough to clear app.isRemoteLinked.
		assertTrue(phone.until(2000, () -> !app.isRemoteLinked));
	}

	@Test
	public void saveNeedsBothFieldsAndARefusedConnectLeavesTheScreenUnlinked() throws Exception {
		open();
		phone.tap(text(R.string.remote_help_btn0_name2));
		// Connecting with nothing saved gives tip3. An empty save gives tip4, and a missing port
		// gives tip5.
		assertEquals(text(R.string.remote_help_tip3), lastToast());
		save("", "");
		assertEquals(text(R.string.remote_help_tip4), lastToast());
		save("127.0.0.1", "");
		assertEquals(text(R.string.remote_help_tip5), lastToast());
		server.close(); // nothing listens on its port now
		save("127.0.0.1", "" + server.port());
		// Saving succeeds with tip6 and stores the port even though nothing listens on it; the
		// connect then fails with tip2.
		assertEquals(text(R.string.remote_help_tip6), lastToast());
		assertEquals("" + server.port(), app.mPreferences.getString("remote_service_port", ""));
		phone.tap(text(R.string.remote_help_btn0_name2));
		assertTrue(phone.until(3000, () -> text(R.string.remote_help_tip2).equals(lastToast())));
		assertTrue(shows(R.string.remote_help_btn0_name2));
		assertFalse(app.isRemoteLinked);
	}

	@Test
	public void onlyCommandOneFramesReachTheDeviceWhereverTheReadsSplit() throws Exception {
		link();
		int before = device.received.size();
		byte[] one = bytes(0x01, 0x22, 0x23);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes(0x00, 0xA5, 0x17)); // no frame
		out.write(RemoteHelpServer.frame(2, bytes(0x01, 0x11, 0x12, 0x02))); // another command
		out.write(RemoteHelpServer.frame(1, one));
		byte[] all = out.toByteArray();
		server.write(Arrays.copyOf(all, all.length - 5)); // the last read starts inside the length
		phone.run(100);
		server.write(Arrays.copyOfRange(all, all.length - 5, all.length));
		// Waits for the first frame to arrive, then gives 200 ms more so a second frame, if any,
		// would show up in the count.
		assertTrue(phone.until(2000, () -> device.received.size() > before));
		phone.run(200);
		assertEquals(before + 1, device.received.size());
		assertArrayEquals(one, device.received.get(before));
	}

	@Test
	public void aMapLongerThanAWriteAndARelayFrameCrossesWhole() throws Exception {
		link();
		int before = device.received.size();
		byte[] map = new byte[259]; // header, fuel map send code, 256 bytes, xor
		map[0] = 0x01;
		map[1] = (byte) 0xCC;
		for (int i = 0; i < 256; i++) map[2 + i] = (byte) i;
		map[258] = (byte) (0x01 ^ 0xCC); // the 256 bytes 0..255 xor to 0
		server.write(RemoteHelpServer.frame(1, map));
		// After the map, a command-1 frame carrying EE asks the device to read it back.
		server.write(RemoteHelpServer.frame(1, bytes(0x01, 0xEE, 0xEF)));
		// the answer to the read back: type EE, length 255, the map, xor
		byte[] answer = new byte[259];
		answer[0] = (byte) 0xEE;
		answer[1] = (byte) 255;
		System.arraycopy(map, 2, answer, 2, 256);
		answer[258] = (byte) (0xEE ^ 255);
		assertTrue(phone.until(4000, () -> has(relayed(), answer)));
		// the app writes the map to the device in 16-byte pieces and relays at most 200 bytes a frame
		for (int i = 0; i < 17; i++) assertEquals(i < 16 ? 16 : 3, device.received.get(before + i).length);
		// The 259-byte answer was found whole above, although each relayed frame is at most 200
		// bytes, so it crossed at least two frames.
		for (byte[] f : server.frames) assertTrue(f.length <= 200);
	}
}
