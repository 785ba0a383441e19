package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BLE engine controller (a device, not rebuilt): it plays the controller under
 * Robolectric, whose Bluetooth shadows do the radio's part. It advertises while the phone scans,
 * accepts the GATT link on one serial service (ffe0/ffe1), answers the app's frames
 * (header code payload xor) with F7 replies and getEcuState with an F6 reply built from its state,
 * and sends an FD state frame a few times a second from its simulated sensor values. Frames relayed
 * from the remote-help server get the answers described in RemoteHelpServer.
 */
public class EcuDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final int ACCEPT = 0xFA, REFUSE = 0xFB;

	public final String name, address;
	// state kept by the controller
	public volatile String loginCode, phoneCode = "000000", adminCode = "888888";
	public volatile String version = "A100B200", imei = "";
	public volatile boolean locked, autoLock, bound, injectorOff, ignitionOff, silent;
	public volatile int goalRpm = 1500, wordB = 0x01, fastStart, controlA, stateWord;
	public volatile int faults, historyFaults;
	// simulated sensors
	public volatile float rpm = 1500, throttle, inject = 12, advance = 10, correction = 100, load = 30,
			o2 = 450, voltage = 12.6f, airTemp = 25, waterTemp = 70;
	public final List<byte[]> received = java.util.Collections.synchronizedList(new ArrayList<>());

	final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
	BluetoothAdapter adapter;
	BluetoothDevice device;
	volatile BluetoothGatt gatt;
	volatile BluetoothGattCallback phone;
	volatile boolean notifying;
	int pending; // the code change whose old code was accepted
	float throttleZero;
	int learnBand = -1;
	long learnSince;
	// relayed frames: codes for send, read back, write of the data area, fuel map, ignition map
	static final int[] REMOTE = {0x11, 0x22, 0x33, 0xCC, 0xEE, 0xDD, 0x99, 0xBB, 0xAA};
	final byte[][] areas = new byte[3][];
	byte[] piece; // the first 16-byte writes of a longer relayed frame

	public EcuDevice(String name, String address, String loginCode) {
		this.name = name;
		this.address = address;
		this.loginCode = loginCode;
	}

	/** Switches the controller on: it advertises and sends its state while linked. */
	public EcuDevice powerOn(BluetoothAdapter adapter) {
		this.adapter = adapter;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		radio.scheduleAtFixedRate(this::advertise, 0, 300, TimeUnit.MILLISECONDS);
		radio.scheduleAtFixedRate(this::sendState, 250, 250, TimeUnit.MILLISECONDS);
		return this;
	}

	public void powerOff() {
		radio.shutdownNow();
	}

	public boolean linked() {
		BluetoothGatt g = gatt;
		return g != null && shadowOf(g).isConnected() && !shadowOf(g).isClosed();
	}

	/** The controller drops the link, as when it is switched off or out of range. */
	public void drop() {
		radio.execute(() -> {
			if (linked()) shadowOf(gatt).notifyDisconnection(address);
		});
	}

	void advertise() {
		if (linked()) return;
		try {
			byte[] record = ("\u0000\u0009" + name).getBytes();
			record[0] = (byte) (name.length() + 1);
			for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				cb.onLeScan(device, -60, record);
			}
		} catch (RuntimeException e) {
			// the phone changed its scan meanwhile; the next round reports again
		}
	}

	@Override
	public void onNewGattConnection(BluetoothGatt g) {
		ShadowBluetoothGatt s = shadowOf(g);
		BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(SERVICE).build();
		BluetoothGattCharacteristic serial = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(SERIAL)
				.setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
				.build();
		serial.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);
		s.addDiscoverableService(service);
		s.allowCharacteristicNotification(serial);
		phone = s.getGattCallback();
		s.setGattCallback(new Link());
		gatt = g;
		notifying = false;
		radio.schedule(() -> s.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
	}

	/** What the radio hands the phone's callback, with the controller listening in. */
	class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			phone.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			phone.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			notifying = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			phone.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] frame = c.getValue().clone();
			// a real link takes a moment before the controller answers; one switched off never does
			if (!radio.isShutdown()) radio.schedule(() -> receive(frame), 20, TimeUnit.MILLISECONDS);
			phone.onCharacteristicWrite(g, c, status);
		}
	}

	/** Sends bytes to the phone as notifications of at most 20 bytes. */
	void notifyPhone(byte[] bytes) {
		if (!linked() || !notifying) return;
		for (int i = 0; i < bytes.length; i += 20) {
			byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			c.setValue(chunk);
			phone.onCharacteristicChanged(gatt, c, chunk);
		}
	}

	/** Device to phone: type len data[len+1] xor. */
	public static byte[] frame(int type, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type);
		out.write(data.length - 1);
		out.write(data, 0, data.length);
		out.write(xor(out.toByteArray(), out.size()));
		return out.toByteArray();
	}

	public static int xor(byte[] b, int len) {
		int x = 0;
		for (int i = 0; i < len; i++) x ^= b[i];
		return x & 0xFF;
	}

	synchronized void receive(byte[] w) {
		received.add(w);
		byte[] f = w;
		if (piece != null) {
			f = Arrays.copyOf(piece, piece.length + w.length);
			System.arraycopy(w, 0, f, piece.length, w.length);
			piece = null;
		}
		if (f.length < 3 || xor(f, f.length - 1) != (f[f.length - 1] & 0xFF)) {
			if (w.length == 16) piece = f; // the app relays a longer frame in 16-byte writes
			return;
		}
		int head = f[0] & 0xFF, code = f[1] & 0xFF, k = 0;
		while (k < REMOTE.length && REMOTE[k] != code) k++;
		if (k < REMOTE.length) {
			notifyPhone(frame(code, remote(k / 3, k % 3, f)));
			return;
		}
		if (head == 0xF2 && code == 0xF2) {
			notifyPhone(frame(0xF6, ecuState()));
			return;
		}
		if ("\u00F2\u00F3\u00F4\u00F7\u00F8\u00FD".indexOf(head) < 0) return; // no command of this controller
		notifyPhone(frame(0xF7, new byte[] {(byte) (command(head, code, f) ? ACCEPT : REFUSE), 0}));
	}

	boolean command(int head, int code, byte[] f) {
		if (head == 0xF8 && f.length == 9) {
			String given = new String(f, 2, 6);
			switch (code) {
			case 0x10: return given.equals(loginCode);
			case 0x30: case 0x50: case 0x70: // the old code opens a change of that code
				pending = given.equals(code == 0x30 ? loginCode : code == 0x50 ? phoneCode : adminCode) ? code : 0;
				return pending != 0;
			case 0x40: case 0x60: case 0x80:
				if (pending != code - 0x10) return false;
				pending = 0;
				if (code == 0x40) loginCode = given;
				else if (code == 0x60) phoneCode = given;
				else adminCode = given;
				return true;
			case 0xA0: return given.equals(phoneCode);
			case 0xE0: return given.equals(adminCode);
			default: return false;
			}
		}
		if (head == 0xF2 && code == 0x20) return true; // logout
		if (head == 0xF2 && code == 0xF6) {
			historyFaults = 0;
			return true;
		}
		if (head == 0xF2 && code == 0xF9) return true; // still there
		if (head == 0xF3 && f.length == 4 && (f[2] == 1 || f[2] == 2)) {
			boolean on = f[2] == 1;
			if (code == 0xD0) locked = on;
			else if (code == 0x90) autoLock = on;
			else if (code == 0xB0) bound = on;
			else return false;
			return true;
		}
		if (head == 0xFD && f.length == 18) {
			String given = new String(f, 2, 15);
			if (code == 0xC0) {
				imei = given;
				return true;
			}
			return code == 0xF3 && (!bound || given.equals(imei));
		}
		if (head == 0xF7 && code == 0xF7 && f.length == 8) {
			goalRpm = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
			wordB = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
			return true;
		}
		if (head == 0xF4 && code == 0xF8 && f.length == 5) {
			controlA = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
			if ((controlA & 0x01) != 0) throttleZero = throttle; // zero calibration of the throttle
			injectorOff = (controlA & 0x10) != 0;
			ignitionOff = (controlA & 0x20) != 0;
			return true;
		}
		return false;
	}

	/** A relayed frame: op 0 keeps its payload in the area, 1 reads the area back, 2 writes it. */
	byte[] remote(int area, int op, byte[] f) {
		boolean ok = op == 0 ? f.length > 3 && f.length <= 259 : areas[area] != null;
		if (op == 0 && ok) areas[area] = Arrays.copyOfRange(f, 2, f.length - 1);
		return op == 1 && ok ? areas[area] : new byte[] {(byte) (ok ? ACCEPT : REFUSE)};
	}

	byte[] ecuState() {
		byte[] d = new byte[15];
		d[0] = (byte) ACCEPT;
		d[1] = (byte) ((locked ? 1 : 0) | (autoLock ? 2 : 0) | (bound ? 8 : 0));
		d[2] = (byte) goalRpm;
		d[3] = (byte) (goalRpm >> 8);
		System.arraycopy(version.getBytes(), 0, d, 4, 8);
		d[12] = (byte) ((wordB & 0x3F) | (fastStart & 1) << 6);
		return d;
	}

	void sendState() {
		try {
			if (!linked() || silent) return;
			notifyPhone(frame(0xFD, stateData()));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	byte[] stateData() {
		historyFaults |= faults;
		float open = Math.round(Math.max(0, throttle - throttleZero) * 10) / 10f; // as the phone reads it
		learn(open);
		byte[] d = new byte[42];
		put16(d, 0, Math.round(rpm));
		put16(d, 2, Math.round(open * 10));
		d[4] = (byte) Math.round(ignitionOff ? 0 : (advance + 15) * 4);
		put16(d, 7, injectorOff ? 0 : Math.round(inject * 16));
		d[9] = (byte) Math.round(voltage * 10);
		put16(d, 12, Math.round(airTemp));
		put16(d, 14, Math.round(waterTemp));
		put16(d, 16, Math.round(load));
		d[23] = (byte) Math.round(o2 / 5);
		put16(d, 27, Math.round(correction * 100));
		put32(d, 29, faults);
		put32(d, 33, historyFaults);
		put32(d, 37, stateWord);
		return d;
	}

	/**
	 * Self-learning in debug mode (control word A bit 3): bit 0x10 while learning is on, 0x20 at
	 * idle, and bits 1-2 step from 0 (waiting) through 0x02 (learning the node the throttle holds)
	 * to 0x06 (learned) when the throttle stays in one node band.
	 */
	void learn(float open) {
		if ((controlA & 0x08) == 0) {
			stateWord &= ~0x36;
			return;
		}
		int band = open < 3 ? 0 : open > 5 && open < 11 ? 1 : open > 22 && open < 28 ? 2 : open > 47 && open < 53 ? 3 : open > 90 ? 4 : -1;
		long now = System.currentTimeMillis();
		if (band != learnBand) {
			learnBand = band;
			learnSince = now;
		}
		int step = band < 0 || now - learnSince < 1000 ? 0 : now - learnSince < 3000 ? 0x02 : 0x06;
		stateWord = (stateWord & ~0x36) | 0x10 | (band == 0 ? 0x20 : 0) | step;
	}

	static void put16(byte[] d, int at, int v) {
		d[at] = (byte) v;
		d[at + 1] = (byte) (v >> 8);
	}

	static void put32(byte[] d, int at, int v) {
		put16(d, at, v);
		put16(d, at + 2, v >> 16);
	}

	/** Sets a simulated value or a state by name, e.g. rpm 3000, throttle 40, faults 0x3, silent true. */
	public void set(String key, String value) throws ReflectiveOperationException {
		java.lang.reflect.Field f = getClass().getField(key);
		if (f.getType() == float.class) f.setFloat(this, Float.parseFloat(value));
		else if (f.getType() == int.class) f.setInt(this, Integer.decode(value));
		else if (f.getType() == boolean.class) f.setBoolean(this, Boolean.parseBoolean(value));
		else f.set(this, value);
	}
}
