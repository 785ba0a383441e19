/*
 * Keeps one GATT link to a serial-style BLE device. connect() opens the link, and the callback
 * then discovers service FFE0, stores characteristic FFE1 and turns on its notifications.
 * WriteValue sends through that characteristic, and each notification is copied byte by byte into
 * two receive buffers of the app's BleComApi. Connection changes, discovery results and new data
 * are announced as broadcasts with no extras. The gatt and characteristic fields are shared
 * between callers and the Bluetooth callback thread and are guarded by the service's own monitor.
 * initialize() must succeed before connect().
 */
package com.example.honzenproj;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * BLE连接服务。设备只有一个串口透传服务(FFE0)，其中一个特征(FFE1)既用来通知也用来写入。
 * 连接状态和收到的数据都以广播通知MainActivity，数据本身放进m_ble_com_api的两个接收缓存。
 */
public class BluetoothLeService extends Service {

	/**
	 * These constants are private, so a receiver has to register for the same literal strings; the
	 * intents carry no extras.
	 */
	private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private final static String GET_SERVICE_FAILED = "com.example.bluetooth.le.GET_SERVICE_FAILED";

	// 串口透传服务和特征
	private final static UUID UUID_SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID UUID_SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	// 通知开关描述符
	private final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// 最近一次连接状态变化的GATT状态码(129时MainActivity重启蓝牙)
	public static int disconStatus = 0;

	/**
	 * Set only by initialize(); connect() dereferences it, so initialize() must have returned true
	 * first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Null from connect() or close() until discovery finds FFE1, so WriteValue silently drops data
	 * in that window and never writes through a previous link's characteristic.
	 */
	private BluetoothGattCharacteristic mCharacteristic;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// 取得蓝牙适配器，没有则返回false
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	// 连接指定地址的设备，旧连接先关闭
	public synchronized void connect(String address) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false makes one direct attempt; the result arrives later in mGattCallback on
		// another thread, not here.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	}

	// 断开连接，gatt留着，下次connect时关闭
	public synchronized void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	// 释放gatt，之后还可以再connect
	public synchronized void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
	}

	// 写入data的前len个字节；发送线程和远程接收线程都会调用，所以同步
	public synchronized void WriteValue(byte[] data, int len) {
		if (mBluetoothGatt == null || mCharacteristic == null) {
			return;
		}
		// Copies exactly len bytes so the characteristic carries no tail: a 20-byte buffer with
		// len 3 sends 3 bytes. A len above data.length makes arraycopy throw.
		byte[] value = new byte[len];
		System.arraycopy(data, 0, value, 0, len);
		mCharacteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Stored for every change, including failed attempts, before the new state is checked.
			disconStatus = status;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// 连上后查找服务
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID_SERIAL_SERVICE);
			BluetoothGattCharacteristic characteristic = null;
			if (service != null) {
				characteristic = service.getCharacteristic(UUID_SERIAL_CHARACTERISTIC);
			}
			if (characteristic == null) {
				// 没有串口服务或特征
				broadcastUpdate(GET_SERVICE_FAILED);
				return;
			}
			// Assigned under the same monitor as WriteValue and connect, so a sending thread sees
			// the new characteristic.
			synchronized (BluetoothLeService.this) {
				mCharacteristic = characteristic;
			}
			// 打开通知
			gatt.setCharacteristicNotification(characteristic, true);
			// Enabling notification locally does not tell the device to send; writing
			// ENABLE_NOTIFICATION_VALUE to this descriptor does.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);

			// m_GetServiceEvent is signalled only when FFE1 was found; the failure path above
			// returns without it.
			MyApp app = (MyApp) getApplication();
			app.m_ble_com_api.m_GetServiceEvent.setEvent();
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			// m_ble_com_api每次MainActivity创建时都会换掉，所以用时再取
			BleComApi api = ((MyApp) getApplication()).m_ble_com_api;
			// 同一份数据给本机接收线程和远程转发线程各放一份
			api.m_RxObjCritical.lock();
			// Both buffers get every byte under one lock: a 3-byte notification makes three DataIn
			// calls on each, and an empty value skips the loop but still broadcasts.
			for (int i = 0; i < data.length; i++) {
				api.receiveBuf.DataIn(data[i]);
				api.receiveBufToRemote.DataIn(data[i]);
			}
			api.m_RxObjCritical.unlock();
			broadcastUpdate(ACTION_DATA_AVAILABLE);
		}
	};
}
