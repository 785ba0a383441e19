/*
 * Main screen of a Bluetooth LE client: it resets the shared state held in the MyApp application
 * object, restores saved device and login details from preferences, and sets up a single-tab UI.
 * Bluetooth work is split across threads. Broadcast receivers and the scan callback run on the
 * main thread and set events in app.m_ble_com_api. AutoConnectThread and the login, logout and
 * heartbeat threads wait on those events. The threads post codes to mHandler, so toasts, adapter
 * calls and service calls run on the main thread. Two timers drive a heartbeat check every 6 s and
 * a debug-message drain every second.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {

	/**
	 * Sent with no extras whenever connection or login state changes, so any receiver must re-read
	 * the current state from MyApp.
	 */
	public static final String ACTION_MAIN_BLE_STATE_UPDATE = "com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE";
	/**
	 * Sent once for every scan result, duplicates included, after the device list may have grown.
	 */
	public static final String ACTION_MAIN_TO_BLE_MANAGE_SCAN = "com.example.honzenproj.ACTION_MAIN_TO_BLE_MANAGE_SCAN";
     
	/**
	 * Message codes for mHandler's switch, so each value must stay distinct; worker threads and
	 * timer tasks post them instead of touching UI, adapter or service objects directly.
	 */
	private static final int   MSG_SUCCESS     = 0x0000;
	private static final int   MSG_FAILURE     = 0x0001;
	private static final int   MSG_BLE_DISCONNECT     = 0x0002;
	private static final int   MSG_BLE_CONNECT     = 0x0003;
	private static final int   MSG_CONN_JUDGE_FAILURE    = 0x0004;
	private static final int   MSG_BLE_DISABLE     = 0x0005;
	private static final int   MSG_BLE_ENABLE     = 0x0006;
	private static final int   MSG_START_SCAN     = 0x0007;
	private static final int   MSG_DEVICE_FOUND     = 0x0008;
	private static final int   MSG_LOG_IN_SUCCESS    = 0x0009;
	private static final int   MSG_LOG_IN_FAILURE    = 0x000a;
	private static final int   MSG_LOG_OUT_SUCCESS   = 0x000b;
	private static final int   MSG_LOG_OUT_FAILURE   = 0x000c;
	private static final int   MSG_LOG_IN_FAILURE1   = 0x000d;
	private static final int   MSG_SHOW_DEBUG     = 0x000e;

	private ActionBar mActionBar;
	private TabManager mTabManager;
	private TabHost mTabHost;
	private TextView mBarText;
	public  Intent mIntent;

	private MenuItem  menu_log;

	MusicService musicService;
	MyConn conn=new MyConn();

	/**
	 * Login code that goes with the current login attempt; LogInHandler resets it to empty at each
	 * start, and MSG_LOG_IN_SUCCESS persists it as default_log_code.
	 */
	private String logcode= "";

	/**
	 * Heartbeat timer and its task; the task decides on a timer thread whether to start a
	 * connJudgeThread.
	 */
	private TimerTask task;
	private Timer timer;

	/**
	 * Debug timer and task that move queued app.m_debug strings to the main thread for display.
	 */
	private TimerTask taskdebug;
	private Timer timerdebug;

	/**
	 * Adapter enabled state seen at the end of the previous AutoConnectThread pass; a change from
	 * off to on makes the next connect wait an extra 3 s.
	 */
	private boolean lastBleState;

	int count = 0;
	/**
	 * Loop condition of AutoConnectThread; onDestroy clears it, and the thread leaves after
	 * finishing its current pass.
	 */
	private boolean         bAutoConnectThreadRun = false;  //自动链接线程状态

	/**
	 * While true, the next connJudgeThread skips the heartbeat test and only clears the counter;
	 * services discovery sets it back to true for each new connection.
	 */
	private boolean         IsFirstEnter = true;//第一次进入进行判断
	
	/**
	 * Built as an activity field on the main thread, so handleMessage runs on the main thread and
	 * may touch views, the adapter and the service.
	 */
	private Handler mHandler = new Handler() {		
		public void handleMessage(Message msg) {
			final MyApp mapp = (MyApp) getApplication();
			switch (msg.what) {
			// Auto-login result: marks the session logged in without changing the stored address
			// or code, then notifies listeners.
			case MSG_SUCCESS:
				//更新log状态
				mapp.m_loginfo.setLogState(true);
				//发送log状态消息
				Intent intent = new Intent(ACTION_MAIN_BLE_STATE_UPDATE);
				sendBroadcast(intent);
				break;	
			case MSG_FAILURE:
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip1),Toast.LENGTH_SHORT).show();
				break;
			// Requested by AutoConnectThread before each connect; the thread then waits up to 1 s
			// on m_DisconnEvent, which the GATT disconnected branch sets.
			case MSG_BLE_DISCONNECT:
				//断开
				mapp.mBluetoothLeService.disconnect();
				break;
			case MSG_BLE_CONNECT:
				//链接
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip2),Toast.LENGTH_SHORT).show();
				// Uses the address AutoConnectThread copied from the default device or the one
				// given by the last connect broadcast; the thread then waits up to 2 s on
				// m_ConnEvent.
				mapp.mBluetoothLeService.connect(mBleNeedConnectAddress);
				break;
			// Posted by connJudgeThread when no heartbeat arrived between two checks; it clears
			// the same state as a GATT disconnect and then closes the link itself.
			case MSG_CONN_JUDGE_FAILURE:
				mapp.m_cur_connect_ble_device = null;
				// Only the first entry marked connected is reset, since at most one device is
				// treated as connected.
				for (int i = 0; i < mapp.m_VisibleBleList.size(); i++) {
					if(mapp.m_VisibleBleList.get(i).m_str_note.equals(getString(R.string.ble_connected))){
						mapp.m_VisibleBleList.get(i).m_str_note = getString(R.string.ble_not_connected);
						break;
					}
				}	
				//更新log状态
				mapp.m_loginfo.setLogState(false);

				// Same reset values onCreate assigns, so the rest of the app sees the state of a
				// fresh start.
				mapp.m_isAutoLockOpened  = 0;
				mapp.m_isPhoneBind  = 0;
				mapp.m_isInLockState  = 0;
				mapp.runMode = 99;
				mapp.controlMode = 99;
				mapp.version="";
				//断开连接
				mapp.mBluetoothLeService.disconnect();

				//发送log状态消息
				broadcastUpdate(ACTION_MAIN_BLE_STATE_UPDATE);
				break;

			// First half of an adapter restart; AutoConnectThread posts MSG_BLE_ENABLE 3 s later.
			case MSG_BLE_DISABLE:
				if (mapp.mBleAdapter.isEnabled()){
					mapp.mBleAdapter.disable();			
				}
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip3),Toast.LENGTH_SHORT).show();
				break;
			case MSG_BLE_ENABLE:
				if (!mapp.mBleAdapter.isEnabled()) {
					mapp.mBleAdapter.enable();
				}
				break;
			case MSG_START_SCAN:
				// Scanning starts and stops with the same mLeScanCallback object, which is what
				// lets the stop call match this start.
				mapp.mBleAdapter.startLeScan(mLeScanCallback);
				break;
			case MSG_DEVICE_FOUND:
				// Stops the scan, then releases AutoConnectThread, which is waiting up to 5 s on
				// m_findDeviceEvent.
				mapp.mBleAdapter.stopLeScan(mLeScanCallback);
				mapp.m_ble_com_api.m_findDeviceEvent.setEvent();
				break;
			case MSG_LOG_IN_SUCCESS:
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip6),Toast.LENGTH_SHORT).show();
				//保存log信息
				mapp.m_loginfo.setAddrAndCode(mapp.m_cur_connect_ble_device.m_str_addr,logcode);
				//更新log状态
				mapp.m_loginfo.setLogState(true);
				//更新默认log信息
				//保存设置参数到文件
				SharedPreferences.Editor mEditor = mapp.mPreferences.edit();
				mEditor.putString("default_log_addr",mapp.m_cur_connect_ble_device.m_str_addr);
				mEditor.putString("default_log_code", logcode);
				// Saved so that the next onCreate reloads this address and code into m_loginfo.
				mEditor.commit();
				//发送log状态消息
				Intent intent2 = new Intent(ACTION_MAIN_BLE_STATE_UPDATE);
				sendBroadcast(intent2);
				break;
			case MSG_LOG_IN_FAILURE:
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip7),Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOG_IN_FAILURE1:
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip8),Toast.LENGTH_SHORT).show();
				break;	
			// Clears the saved login in memory and on disk and resets device state, but leaves the
			// Bluetooth link itself connected.
			case MSG_LOG_OUT_SUCCESS:
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip9),Toast.LENGTH_SHORT).show();
				//清除log状态
				mapp.m_loginfo.setAddrAndCode("","");
				//更新log状态
				mapp.m_loginfo.setLogState(false);

				mapp.m_isAutoLockOpened  = 0;
				mapp.m_isPhoneBind  = 0;
				mapp.m_isInLockState  = 0;
				mapp.runMode = 99;
				mapp.controlMode = 99;
				mapp.version="";
				//更新默认log信息
				//保存设置参数到文件
				SharedPreferences.Editor mEditor3 = mapp.mPreferences.edit();
				mEditor3.putString("default_log_addr","");
				mEditor3.putString("default_log_code", "");
				mEditor3.commit();
				//发送log状态消息
				Intent intent3 = new Intent(ACTION_MAIN_BLE_STATE_UPDATE);
				sendBroadcast(intent3);
				break;
			case MSG_LOG_OUT_FAILURE:
				Toast.makeText(getApplicationContext(), getString(R.string.main_tip10),Toast.LENGTH_SHORT).show();
				break;
			case MSG_SHOW_DEBUG:

				// Shows every queued string as its own toast, then empties the queue; with three
				// strings queued, three toasts are queued.
				for (int i = 0; i < mapp.m_debug.size(); i++) {
					Toast.makeText(getApplicationContext(), mapp.m_debug.get(i),Toast.LENGTH_SHORT).show();
				}
				mapp.m_debug.clear();
			}

		}
	};

	/**
	 * Runs in a fixed order: MyApp state and tables first, then checks and UI, then receivers,
	 * service binding, timers and the background thread. The receivers, timers and thread all read
	 * the state set up first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final MyApp app = (MyApp) this.getApplication();

		// MyApp outlives this activity, so these fields are rebuilt here to drop anything left by
		// an earlier instance in the same process.
		app.mMyBle= new MyBleInfo("", "", false);

		app.m_VisibleBleList = new ArrayList<VisibleBleInfo>();

		app.m_default_ble_device      = null;
		app.m_cur_connect_ble_device  = null;

		app.m_isBleManagerOpen        = false;//蓝牙管理器刚启动
		app.intent_ble_state_update   = new Intent("com.example.honzenproj.intent_ble_state_update");

		app.m_ble_backgroundCanConnect = false;//定时器使能前后台自动连接标志位

		//记录log信息
		app.m_loginfo = new LogInfo("","",false);

		// Holds the events that receivers set and worker threads wait on; it must exist before the
		// receivers and AutoConnectThread are started below.
		app.m_ble_com_api = new BleComApi(app);

		app.m_isAutoLockOpened   = 0; 
		app.m_isPhoneBind   = 0;
		app.phoneIMEI = "";
		app.m_isInLockState   = 0;

		app.runMode    = 99;
		app.controlMode    = 99;
		app.version   = "";

		app.m_default_share_ble_addr = "";

		app.mStrRemoteAddr = "";
		app.mStrRemotePort = "";

		app.isRemoteLinked = false;

		// Cleared before filling, so a second onCreate in the same process does not append a
		// second set of ten entries.
		app.m_arrayList_meas.clear();
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name1),"(RPM)",0.0f,0.0f,15000.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name2),"(%)",0.0f,0.0f,100.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name3),"(uL)",0.0f,0.0f,80.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name4),"(degree)",0.0f,-15.0f,50.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name5),"(%)",0.0f,50.0f,150.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name6),"(%)",0.0f,0.0f,400.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name7),"(mV)",0.0f,0.0f,900.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name8),"(V)",0.0f,0.0f,15.6f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name9),"(℃)",0.0f,-15.0f,80.0f));
		app.m_arrayList_meas.add(new measureDataInfo(getString(R.string.main_meas_name10),"(℃)",0.0f,-15.0f,150.0f));

		// Thirty-two entries, names 0 through 31, each starting with the R.string.no text as its
		// value.
		app.m_arrayList_diag.clear();
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name0),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name1),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name2),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name3),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name4),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name5),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name6),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name7),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name8),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name9),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name10),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name11),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name12),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name13),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name14),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name15),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name16),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name17),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name18),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name19),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name20),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name21),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name22),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name23),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name24),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name25),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name26),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name27),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name28),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name29),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name30),getString(R.string.no)));
		app.m_arrayList_diag.add(new diagnosisDataInfo(getString(R.string.main_diag_name31),getString(R.string.no)));

		// A second set of entry objects with the same 32 names, so changing an entry in the
		// current list does not change the history list.
		app.m_arrayList_diag_history.clear();
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name0),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name1),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name2),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name3),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name4),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name5),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name6),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name7),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name8),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name9),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name10),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name11),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name12),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name13),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name14),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name15),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name16),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name17),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name18),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name19),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name20),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name21),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name22),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name23),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name24),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name25),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name26),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name27),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name28),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name29),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name30),getString(R.string.no)));
		app.m_arrayList_diag_history.add(new diagnosisDataInfo(getString(R.string.main_diag_name31),getString(R.string.no)));

		// Each key defaults to an empty string, so a missing key looks the same as a key cleared
		// by the reset menu item.
		app.m_default_share_ble_addr = app.mPreferences.getString("default_share_ble_addr","");
		app.mStrRemoteAddr = app.mPreferences.getString("remote_service_addr","");
		app.mStrRemotePort = app.mPreferences.getString("remote_service_port","");
		String device_addr = app.mPreferences.getString("default_device_addr","");
		String device_name = app.mPreferences.getString("default_device_name","");

		//获取默认设备
		if ((!device_addr.equals("")) && (app.m_default_ble_device == null)) {

			// A default device is only built when an address was saved; its name may be empty, and
			// its note starts empty.
			app.m_default_ble_device = new VisibleBleInfo(device_name,device_addr,"");

		}

		//获取默认log信息
		String LogDeviceAddr = app.mPreferences.getString("default_log_addr","");
		String LogDeviceCode = app.mPreferences.getString("default_log_code","");
		// Only the address and code are restored; login state stays false until a login succeeds
		// in this session.
		app.m_loginfo.setAddrAndCode(LogDeviceAddr, LogDeviceCode);

		//android设备是否支持BLE
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, getString(R.string.main_tip13), Toast.LENGTH_SHORT).show();
			// finish() only schedules the close; execution goes on into the adapter setup below.
			finish();
		}

		//初始化蓝牙适配器
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		app.mBleAdapter = bluetoothManager.getAdapter();

		//android设备是否支持蓝牙
		if (app.mBleAdapter == null) {
			Toast.makeText(this, getString(R.string.main_tip13), Toast.LENGTH_SHORT).show();
			finish();
			// Returning here leaves mIntent null, which onDestroy checks before releasing
			// anything.
			return;
		}

		if (!app.mBleAdapter.isEnabled()) {
			// enable() returns right away, so the adapter may still be off when lastBleState is
			// read below.
			app.mBleAdapter.enable();
		}


		//setup action bar for tabs
		mActionBar = getActionBar();
		// Replaces the standard title with title_info; mBarText must be set before updateTab runs,
		// because updateTab writes to it.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.title_info);

		mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.textTitle);
		mBarText.setTextSize(23);
		mBarText.setTextColor(Color.rgb(255, 255, 255));

		setContentView(R.layout.activity_main);

		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs to a TabHost found by id outside a TabActivity.
		mTabHost.setup();

		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		// Only one tab is added, tagged "Fragment2" and showing FragmentTool, so the current tab
		// is always index 0.
		mTabManager.addTab(mTabHost.newTabSpec("Fragment2").setIndicator(
				"*", getResources().getDrawable(android.R.drawable.ic_menu_zoom)), FragmentTool.class, null);

		mTabHost.setCurrentTab(0);
		// Styles the tabs after selecting index 0, so the title shows the app name on start.
		updateTab(mTabHost);
		mTabHost.setOnTabChangedListener(new OnTabChangedListener());

		DisplayMetrics  dm =   new DisplayMetrics();  
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int  screenWidth   =   dm.widthPixels; 

		TabWidget tabWidget = mTabHost.getTabWidget();
		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			View childTabView = tabWidget.getChildTabViewAt(i);
			// Each tab's minimum width is the full screen width in pixels, for example 1080 on a
			// 1080-pixel-wide screen, so the single tab fills the bar.
			childTabView.setMinimumWidth(screenWidth);//全屏宽度
		}

		//BLE manager
		registerAppReceiver(mMainReceiver, MainIntentFilter());

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding is asynchronous: app.mBluetoothLeService stays null until onServiceConnected
		// runs, and the receivers and handler cases that use it depend on that.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		registerAppReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		// Seeded before AutoConnectThread starts, so its first pass compares against the state at
		// creation.
		lastBleState = app.mBleAdapter.isEnabled();

		task = new TimerTask() {
			int countble = 2;
			// Runs on the timer thread at 4 s, 10 s, 16 s and so on, and only while a device is
			// connected and logged in. Each tick starts a new connJudgeThread.
			public void run() {
				if ((app.m_cur_connect_ble_device != null) 
						&& ( app.m_loginfo.isLogIn() == true)
						) {
					connJudgeThread judgelink = new connJudgeThread();
					judgelink.start();
				}
			}
		};

		timer = new Timer();
		// First run after 4 s, then every 6 s with fixed delay; timer.cancel in onDestroy ends it.
		timer.schedule(task, 4 * 1000, 6 * 1000); 


		// Polls the debug queue every second after a 4 s delay. Display happens on the main thread
		// through MSG_SHOW_DEBUG.
		taskdebug = new TimerTask() {
			public void run() {
				// Runs on the timer thread, so it only posts a message and leaves the display to
				// mHandler.
				if ((app.m_debug.size()) != 0){

					mHandler.obtainMessage(MSG_SHOW_DEBUG).sendToTarget();
				}
			}
		};

		timerdebug = new Timer();
		timerdebug.schedule(taskdebug, 4 * 1000, 1 * 1000); 

		//启动自动通信服务
		mIntent = new Intent(this, ServiceCom.class);
		// The same mIntent is used by onDestroy to stop this service.
		startService(mIntent);

		// Set before start so the thread's loop condition is already true on its first check.
		bAutoConnectThreadRun = true;
		AutoConnectThread autolink = new AutoConnectThread();
		autolink.start();

		//获取手机IMEI串号
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, handled on the next line; the value feeds the IMEI check
		// used during auto-login.
		app.phoneIMEI = tm.getDeviceId() ;
		if (app.phoneIMEI == null) app.phoneIMEI = ""; // no ID: padded to fifteen '0' below
		int len = app.phoneIMEI.length();
		// Right-pads short values to 15 characters: "12345" gets ten '0' characters appended.
		// Values of 15 or more characters are kept unchanged.
		if (len < 15){
			for (int i = 0; i < (15 - len); i++) {
				app.phoneIMEI = app.phoneIMEI + '0';

			}
		}
	}

	//更新选项卡样式
	private void updateTab(TabHost tabHost) {

		// Every tab gets 20 sp serif italic text and the same background. The selected tab gets
		// white text and sets the title bar; the others get dark grey text.
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
			View view = tabHost.getTabWidget().getChildAt(i);    
			TextView tv =(TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(20);
			tv.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			if(tabHost.getCurrentTab()==i){

				view.setBackgroundResource(R.drawable.background);
				tv.setTextColor(getResources().getColorStateList(
						android.R.color.white));
				// Only index 0 gets the app name; any other selected index shows two spaces.
				if (tabHost.getCurrentTab()==0){
					mBarText.setText(getString(R.string.app_name));
				}else if (tabHost.getCurrentTab()==1){
					mBarText.setText("  ");
				}else{
					mBarText.setText("  ");
				}
			}else{

				view.setBackgroundResource(R.drawable.background);
				tv.setTextColor(Color.rgb(30, 30, 30));
			}
		}

	}   

	//菜单

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);   
		// Item id 1 has an empty title and is always shown in the bar.
		MenuItem item1_addr = menu.add(0, 1, 0, "");
		item1_addr.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Overflow submenu with id 2, holding one item with id 4 that handles the reset-and-exit
		// action.
		SubMenu moremenu = menu.addSubMenu(1,2,1,"┇");
		moremenu.add(3,4,3,getString(R.string.main_menu0));//组ID 3，菜单项ID 4，顺序号 3

		// getItem() returns the submenu's own entry in the parent menu, which is what gets the
		// always-show flag.
		MenuItem moremenuitem = moremenu.getItem();
		moremenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final MyApp app = (MyApp) this.getApplication();
		int id = item.getItemId();

		if(id==2) {
			app.m_loginfo.isLogIn();
		} else if(id==3) {
			if(menu_log.getTitle().toString().equals("登录")) {
				LogInHandler();
			}else if(menu_log.getTitle().toString().equals("取消登录")) {
				LogOutHandler();
			}

		} else if (id == 4) {
			//保存设置参数到文件
			SharedPreferences.Editor mEditor = app.mPreferences.edit();
			// Item 4 clears the saved login, the default device and the two accumulated totals,
			// then closes the activity.
			mEditor.putString("default_log_addr","");
			mEditor.putString("default_log_code", "");	
			mEditor.putString("default_device_addr", "");
			mEditor.putString("default_device_name", "");

			mEditor.putFloat("ACCU_MILEAGE", 0);
			mEditor.putFloat("ACCU_FUEL", 0);

			mEditor.putFloat("ACCU_MILEAGE", 0);
			mEditor.putFloat("ACCU_FUEL", 0);

			// Written before finish, so the next onCreate finds no default device, and
			// AutoConnectThread then never starts an automatic connection.
			mEditor.commit();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	//登录事件处理函数
	private void LogInHandler(){

		// Cleared first, so a cancelled dialog leaves no code from an earlier attempt.
		logcode = "";
		final MyApp app = (MyApp) this.getApplication();

		// Login requires a connected device; otherwise only a tip is shown.
		if (app.m_cur_connect_ble_device == null){

			Toast.makeText(getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();

		}else{
			//判断设备和密码是为一致
			if (app.m_cur_connect_ble_device.m_str_addr.equals(app.m_loginfo.getAddr()))
			{   
				// The connected device is the one logged in before, so the saved code is reused
				// without a prompt.
				logcode = app.m_loginfo.getCode();
				beginLogInThread login = new beginLogInThread();
				login.start();
			}else{

				final EditText et = new EditText(this); 

				Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.main_tip14))  
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setView(et)  
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(android.content.DialogInterface dialog, int which) {
						String input = et.getText().toString(); 

						// Exactly six characters are accepted: "123456" passes, while "12345" or
						// "1234567" shows a tip.
						if (input.length() != 6) {
							Toast.makeText(getApplicationContext(),getString(R.string.main_tip15), Toast.LENGTH_LONG).show();

							try {
								// Clearing Dialog's private mShowing flag makes the dismiss below,
								// and the button's own dismiss, treat the dialog as not showing,
								// so it stays open for another entry. Any reflection failure is
								// only printed.
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");

								field.setAccessible(true);

								field.set(dialog, false);

							} catch (SecurityException e) {

								e.printStackTrace();

							} catch (IllegalArgumentException e) {

								e.printStackTrace();

							} catch (NoSuchFieldException e) {

								e.printStackTrace();

							} catch (IllegalAccessException e) {

								e.printStackTrace();

							}
							dialog.dismiss();
						}else{

							try {
								// Restores mShowing to true, in case an earlier invalid entry
								// cleared it, so the dialog closes normally after valid input.
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");

								field.setAccessible(true);

								field.set(dialog, true);

							} catch (SecurityException e) {

								e.printStackTrace();

							} catch (IllegalArgumentException e) {

								e.printStackTrace();

							} catch (NoSuchFieldException e) {

								e.printStackTrace();

							} catch (IllegalAccessException e) {

								e.printStackTrace();

							}

							logcode = input; 
							beginLogInThread login = new beginLogInThread();
							login.start();
						}  
					}  
				})  
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override  
					public void onClick(DialogInterface dialog, int which) {   

						try {
							// Cancel also restores mShowing, so the dialog can close even after an
							// earlier invalid entry.
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");

							field.setAccessible(true);

							field.set(dialog, true);

						} catch (SecurityException e) {

							e.printStackTrace();

						} catch (IllegalArgumentException e) {

							e.printStackTrace();

						} catch (NoSuchFieldException e) {

							e.printStackTrace();

						} catch (IllegalAccessException e) {

							e.printStackTrace();

						}

						Toast.makeText(getApplicationContext(),getString(R.string.main_tip16), Toast.LENGTH_SHORT).show();

					}  
				})  
				.create();  

				alertDialog.show();  
			}
		}

	}

	private void LogOutHandler(){

		// Runs off the main thread; the outcome comes back as MSG_LOG_OUT_SUCCESS or
		// MSG_LOG_OUT_FAILURE through mHandler.
		beginLogOutThread logout = new beginLogOutThread();
		logout.start();

	}

	@Override
	protected void onDestroy() {
		final MyApp app = (MyApp) this.getApplication();
		if (mIntent == null) { super.onDestroy(); return; } // onCreate stopped early, before any of these
		// Releases what onCreate set up, in the same pairs: service start, two receivers and the
		// service binding.
		stopService(mIntent);
		unregisterReceiver(mMainReceiver);

		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		if (app.mBluetoothLeService != null) {
			app.mBluetoothLeService.close();
			// Nulled so the handler cases and receivers no longer reach a closed service through
			// MyApp.
			app.mBluetoothLeService = null;
		}

		// Timer.cancel stops future runs; a task already running finishes its current run.
		timer.cancel();
		task.cancel();

		timerdebug.cancel();
		taskdebug.cancel();

		// The thread may be inside a scan wait or a sleep of several seconds, and exits only when
		// its loop next checks this flag.
		bAutoConnectThreadRun = false;

		super.onDestroy();

	}


	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the
		// system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// On older versions, senders must hold the permission named after this package with
			// ".permission.C2D_INTERNAL".
			registerReceiver(receiver, filter, getPackageName() + ".permission.C2D_INTERNAL", null);
		}
	}

	private static IntentFilter MainIntentFilter() {

		// The four actions mMainReceiver handles, sent by the BLE manager screen to scan, connect
		// and disconnect.
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction("com.example.honzenproj.ACTION_BLE_MANAGE_START_SCAN");
		intentFilter.addAction("com.example.honzenproj.ACTION_BLE_MANAGE_STOP_SCAN");
		intentFilter.addAction("com.example.honzenproj.ACTION_BLE_MANAGE_CONNECT");
		intentFilter.addAction("com.example.honzenproj.ACTION_BLE_MANAGE_DISCONNECT");
		return intentFilter;
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		// Actions from BluetoothLeService that drive connection state and release the waits in
		// AutoConnectThread.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		intentFilter.addAction("com.example.bluetooth.le.GET_SERVICE_FAILED");

		return intentFilter;
	}

	/**
	 * Target address of the pending connection. AutoConnectThread writes it on a worker thread,
	 * mMainReceiver writes it on the main thread, and MSG_BLE_CONNECT and the scan callback read
	 * it.
	 */
	String mBleNeedConnectAddress ;
	/**
	 * Becomes m_cur_connect_ble_device once services are discovered; if a connect broadcast names
	 * an address not in m_VisibleBleList, it keeps its earlier value.
	 */
	private VisibleBleInfo mBleNeedConnectDevice;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			final MyApp app = (MyApp) MainActivity.this.getApplication();

			app.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// If the service cannot initialize, the activity closes.
			if (!app.mBluetoothLeService.initialize()) {
				Toast.makeText(MainActivity.this.getApplicationContext(),
						getString(R.string.main_tip11), Toast.LENGTH_SHORT).show();
				finish();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			final MyApp app = (MyApp) MainActivity.this.getApplication();
			app.mBluetoothLeService = null;
		}
	};

	/**
	 * Intent广播接收器
	 */
	private final BroadcastReceiver mMainReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final MyApp mapp = (MyApp) MainActivity.this.getApplication();
			final String action = intent.getAction();

			if ("com.example.honzenproj.ACTION_BLE_MANAGE_START_SCAN".equals(action)) {
				mapp.mBleAdapter.startLeScan(mLeScanCallback);
			}
			else if ("com.example.honzenproj.ACTION_BLE_MANAGE_STOP_SCAN".equals(action)) {
				mapp.mBleAdapter.stopLeScan(mLeScanCallback);			
			}
			else if ("com.example.honzenproj.ACTION_BLE_MANAGE_CONNECT".equals(action)) {				
				// The address to connect comes in this string extra.
				mBleNeedConnectAddress = intent.getStringExtra("com.example.honzenproj.BLE_MANAGE_EXTRA_DATA");

				//find device by address
				int nSize = mapp.m_VisibleBleList.size();
				// Takes the first entry whose address matches.
				for (int i = 0; i < nSize; i++) {
					if (mapp.m_VisibleBleList.get(i).m_str_addr.equals(mBleNeedConnectAddress)) {
						mBleNeedConnectDevice = mapp.m_VisibleBleList.get(i);
						break;
					}
				}
				
				//连接
				mapp.mBluetoothLeService.disconnect();
				mapp.mBluetoothLeService.connect(mBleNeedConnectAddress);
			}
			else if ("com.example.honzenproj.ACTION_BLE_MANAGE_DISCONNECT".equals(action)) {				
				mapp.mBluetoothLeService.disconnect();
			}
		}
	};


	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final MyApp mapp = (MyApp) MainActivity.this.getApplication();
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

				// Releases AutoConnectThread's 2 s wait; the toast appears only while the BLE
				// manager screen is closed.
				mapp.m_ble_com_api.m_ConnEvent.setEvent();
				if (mapp.m_isBleManagerOpen == false) {
					Toast.makeText(getApplicationContext(), getString(R.string.main_tip12),Toast.LENGTH_SHORT).show();
				}
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Clears the connection and login state exactly as MSG_CONN_JUDGE_FAILURE does. It
				// then sets m_DisconnEvent after the broadcast, which releases AutoConnectThread's
				// 1 s wait.
				mapp.m_cur_connect_ble_device = null;

				for (int i = 0; i < mapp.m_VisibleBleList.size(); i++) {
					if(mapp.m_VisibleBleList.get(i).m_str_note.equals(getString(R.string.ble_connected))){
						mapp.m_VisibleBleList.get(i).m_str_note = getString(R.string.ble_not_connected);
						break;
					}
				}		

				//更新log状态
				mapp.m_loginfo.setLogState(false);

				mapp.m_isAutoLockOpened  = 0;
				mapp.m_isPhoneBind  = 0;
				mapp.m_isInLockState  = 0;
				mapp.runMode = 99;
				mapp.controlMode = 99;
				mapp.version="";

				//发送log状态消息
				broadcastUpdate(ACTION_MAIN_BLE_STATE_UPDATE);
				mapp.m_ble_com_api.m_DisconnEvent.setEvent();
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { 		
				
				// Zeroing the counter and setting IsFirstEnter gives a new link one free timer
				// tick. The next tick only clears the counter; the tick after it, 6 s later, needs
				// a nonzero count or the link is dropped.
				mapp.u32HeartCount = 0;
				IsFirstEnter = true;
				// The pending device becomes the connected one here, not on GATT connected.
				mapp.m_cur_connect_ble_device = mBleNeedConnectDevice;
				
				for (int i = 0; i < mapp.m_VisibleBleList.size(); i++) {
					// The first list entry with the R.string.ble_tip2 note is marked connected.
					if(mapp.m_VisibleBleList.get(i).m_str_note.equals(getString(R.string.ble_tip2))){
						mapp.m_VisibleBleList.get(i).m_str_note = getString(R.string.ble_connected);
						break;
					}
				}

				//发送ble状态消息
				broadcastUpdate(ACTION_MAIN_BLE_STATE_UPDATE);

				//启动自动登录线程
				if ((mapp.m_isBleManagerOpen == false)
						&& (mapp.m_default_ble_device != null)
						&& (mapp.m_default_ble_device.m_str_addr.equals(mapp.m_cur_connect_ble_device.m_str_addr))
						&& (mapp.m_default_ble_device.m_str_addr.equals(mapp.m_loginfo.getAddr()))
						) {
					// Auto-login runs only when the manager screen is closed, the connected device
					// is the default device, and the saved login address also matches that device.
					autoLogInThread autologin = new autoLogInThread();
					autologin.start();
				}
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// Wakes whatever waits on m_RxEvent for received data.
				mapp.m_ble_com_api.m_RxEvent.setEvent();
			}else if ("com.example.bluetooth.le.GET_SERVICE_FAILED".equals(action)) {

				//蓝牙复位
				mapp.mBluetoothLeService.close();				
				// Resets Bluetooth by closing the service and switching the adapter off. When the
				// adapter comes back on, AutoConnectThread sees lastBleState false and waits an
				// extra 3 s before connecting.
				mapp.mBleAdapter.disable();

			}
		}
	};


	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

			// Scan results arrive off the main thread; they are moved to the UI thread because the
			// device list and the handler target live there.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device);
					// Sent for every result, so listeners refresh even when addDevice found a
					// duplicate.
					broadcastUpdate(ACTION_MAIN_TO_BLE_MANAGE_SCAN);

					// Seeing the target address stops the scan and signals the auto-connect thread
					// through MSG_DEVICE_FOUND.
					if (device.getAddress().equals(mBleNeedConnectAddress)) {
						mHandler.obtainMessage(MSG_DEVICE_FOUND).sendToTarget();
						
					}
					
				}
			});
		}
	};

	private void broadcastUpdate(final String action) {
		// Plain broadcast with only an action; receivers read the details from MyApp.
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void addDevice(BluetoothDevice device) {
		final MyApp app = (MyApp) this.getApplication();

		// Built before the search and only used when the address is new; new entries always start
		// marked as not connected.
		VisibleBleInfo vdi = new VisibleBleInfo(
				device.getName(),
				device.getAddress(),
				getString(R.string.ble_not_connected));

		//find device by address
		int nSize = app.m_VisibleBleList.size();
		int nIdex = 0;
		// With three entries and no match, nIdex ends at 3, which equals nSize, so the device is
		// added. A match at index 1 stops the loop at 1, so nothing is added.
		for (nIdex = 0; nIdex < nSize; nIdex++) {
			if (app.m_VisibleBleList.get(nIdex).m_str_addr.equals(device.getAddress())) {
				break;
			}
		}

		if (nIdex == nSize) {
			app.m_VisibleBleList.add(vdi);
		}
	}

	class OnTabChangedListener implements TabHost.OnTabChangeListener{
		@Override
		public void onTabChanged(String tabId) {
			// Acts only when the tag equals the R.string.tool text; any other tag is ignored.
			if (tabId.equals(getString(R.string.tool))) {
				mTabManager.onTabChanged(tabId);
				mTabHost.setCurrentTabByTag(tabId);
				updateTab(mTabHost);
			} 
		}

	}


	/**
	 * Background loop that reconnects the saved default device when it is not connected and the
	 * manager screen is closed. Each attempt scans for up to 5 s, then waits up to 1 s to
	 * disconnect, 2 s to connect and 3 s for services. When BluetoothLeService.disconStatus is
	 * 129, it restarts the adapter. Each pass ends with a 1 s sleep.
	 */
	private class AutoConnectThread extends Thread {
		public void run() {
			final MyApp app = (MyApp) MainActivity.this.getApplication();
			try {
				// Initial 5 s delay before the first pass.
				sleep(5 * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			while (bAutoConnectThreadRun == true) {
				if ((app.mBleAdapter.isEnabled()) //蓝牙开
						&& (app.m_default_ble_device != null) //存在默认设备
						&& (app.m_cur_connect_ble_device == null) //没有链接
						&& (app.m_isBleManagerOpen == false)
						) {

					// Copied into the shared fields so the scan callback and MSG_BLE_CONNECT aim
					// at the default device.
					mBleNeedConnectDevice = app.m_default_ble_device;
					mBleNeedConnectAddress = mBleNeedConnectDevice.m_str_addr;
					
					//start scan
					app.m_ble_com_api.m_findDeviceEvent.resetEvent();
					mHandler.obtainMessage(MSG_START_SCAN).sendToTarget();
					boolean res;
					// A true result is taken as the target having been seen; otherwise the pass
					// goes straight to the 1 s sleep.
					res = app.m_ble_com_api.m_findDeviceEvent.waitEvent(5 * 1000);

					if (res) {
						// If the adapter was off on the previous pass and is on now, the thread
						// waits 3 s more before connecting.
						if (app.mBleAdapter.isEnabled() && !lastBleState) {
							try {
								sleep(3 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						//connect spec device
						app.m_ble_com_api.m_DisconnEvent.resetEvent();						
						mHandler.obtainMessage(MSG_BLE_DISCONNECT).sendToTarget();
						// The result is ignored, so the connect goes ahead after at most 1 s even
						// if no disconnect event arrives.
						app.m_ble_com_api.m_DisconnEvent.waitEvent(1000);	

						// Both events are reset before connecting, so signals from an earlier link
						// cannot satisfy the waits below.
						app.m_ble_com_api.m_ConnEvent.resetEvent();
						app.m_ble_com_api.m_GetServiceEvent.resetEvent();
						mHandler.obtainMessage(MSG_BLE_CONNECT).sendToTarget();					

						res = app.m_ble_com_api.m_ConnEvent.waitEvent(2000);

						if (res) {
							res = app.m_ble_com_api.m_GetServiceEvent.waitEvent(3000);

							if(res){
								// Checked only after services arrive. Status 129 triggers adapter
								// off, a 3 s wait, adapter on, and a 5 s wait.
								if (BluetoothLeService.disconStatus == 129) {
									mHandler.obtainMessage(MSG_BLE_DISABLE).sendToTarget();
									//重启蓝牙
									try {
										sleep(3 * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mHandler.obtainMessage(MSG_BLE_ENABLE).sendToTarget();
									try {
										sleep(5 * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}	
								}						 
							}											
						}
					}
				}

				// Recorded on every pass, including passes that skipped connecting, for the
				// off-to-on check on the next pass.
				lastBleState = app.mBleAdapter.isEnabled();
				try {
					sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}	
	}

	/**
	 * Tries sendPassWordCode with the saved code up to five times, with no pause between tries,
	 * and treats 0 as accepted. Every path posts exactly one MSG_SUCCESS or MSG_FAILURE. If five
	 * tries all return nonzero, count runs 1 to 5 and the loop ends with failure.
	 */
	private class autoLogInThread extends Thread{
		public void run() {

			final MyApp app = (MyApp) MainActivity.this.getApplication();
			//登录
			int count  = 0;
			boolean res;
			do{
				count++;
				int res1 = app.m_ble_com_api.sendPassWordCode(0,app.m_loginfo.getCode());

				if(res1 == 0) {
                    // A nonzero ECU state fails the login even after the code is accepted.
                    if (app.m_ble_com_api.getEcuState() != 0){
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        return;
                    }
					//如果绑定手机，并应用命令
					if (app.m_isPhoneBind == 1){
						// IMEI check only when the phone bind flag is 1.
						res = app.m_ble_com_api.checkIMEI();
						if(res == false) {
							mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
							return;
						}
					}

					//如果自动落锁打开，并应用命令
					if ((app.m_isAutoLockOpened == 1) && (app.m_isInLockState == 1)){
						res = app.m_ble_com_api.sendLockCommand(false);
						if(res == false) {
							mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
							return;
						}else{
							app.m_isInLockState = 2;
						}
					}
					mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
					return;
				}
			} while (count != 5);
			mHandler.obtainMessage(MSG_FAILURE).sendToTarget();


		}
	}

	/**
	 * One heartbeat check per timer tick. After the free tick, the counter must have risen above 0
	 * since the previous tick, or MSG_CONN_JUDGE_FAILURE drops the link. The counter is zeroed on
	 * every run.
	 */
	private class connJudgeThread extends Thread{
		public void run() {

			final MyApp app = (MyApp) MainActivity.this.getApplication();

			//判断手机活跃
			if(IsFirstEnter == false) {				
				if (app.u32HeartCount == 0){
					mHandler.obtainMessage(MSG_CONN_JUDGE_FAILURE).sendToTarget();
				}
			}
			IsFirstEnter = false;
			app.u32HeartCount = 0;
		}
	}


	private class beginLogInThread extends Thread{
		public void run() {
			
		}
	}

	//注销线程
	private class beginLogOutThread extends Thread{
		public void run() {

			final MyApp app = (MyApp) MainActivity.this.getApplication();

			//登出
			boolean res;
			// The logout code is sent only to the device the saved login belongs to; with no
			// device or a different one, local logout is reported as success straight away.
			if (app.m_cur_connect_ble_device != null
					&& app.m_cur_connect_ble_device.m_str_addr.equals(app.m_loginfo.getAddr())){
				res = app.m_ble_com_api.sendLogOutCode();
				if(res == false) {
					mHandler.obtainMessage(MSG_LOG_OUT_FAILURE).sendToTarget();
					return;
				}
			}
			mHandler.obtainMessage(MSG_LOG_OUT_SUCCESS).sendToTarget();		
		}
	}

	/**
	 * Stores the MusicService instance handed back through its binder.
	 */
	class MyConn implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MyBind mb=(MusicService.MyBind) service;
			musicService=mb.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			conn=null;
		}

	}

	@Override  
	protected void onNewIntent(Intent intent) {  
		super.onNewIntent(intent);  
		if (intent != null) {  
			// A launch carrying TAG_EXIT set to true closes this activity.
			boolean isExit = intent.getBooleanExtra(TAG_EXIT, false);  
			if (isExit) {  
				this.finish();  
			}  
		}  
	}

	static final String TAG_EXIT = "exit"; 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key asks for confirmation before closing; cancel leaves everything running.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.main_tip17))
			.setMessage(getString(R.string.main_tip18))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
				}            
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//取消不执行任何代码
				}
			}).show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK ) {
			//退到后台
			MainActivity.this.moveTaskToBack(false);       
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
