/*
 * Application object holding state shared across the app: Bluetooth device records, login info,
 * measurement and diagnosis lists, remote socket streams, and run and control settings. onCreate
 * sets every default before any activity or service runs. Components reach these fields by casting
 * getApplication(); for example, FragmentMeasure6 reads m_arrayList_meas and ServiceCom passes
 * this object to its worker threads.
 */
package com.example.honzenproj;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class MyApp extends Application{

	public MyBleInfo   mMyBle;
	//默认连接的蓝牙
	public VisibleBleInfo   	m_default_ble_device;//扫描到的默认蓝牙设备
	public VisibleBleInfo		m_cur_connect_ble_device;//扫描到的，当前连接的蓝牙设备
    public ArrayList<VisibleBleInfo> m_VisibleBleList;
    
    public BluetoothAdapter mBleAdapter;
	public BluetoothLeService mBluetoothLeService;
	public boolean m_isBleManagerOpen;
	public Intent intent_ble_state_update;
	public boolean	m_ble_backgroundCanConnect;
	public LogInfo  m_loginfo;
	
	public BleComApi m_ble_com_api;
	public int m_isAutoLockOpened;
	public int m_isInLockState;
	
	public int m_isPhoneBind;//0:未绑定；1:绑定；
	public String phoneIMEI;
	
	SharedPreferences    mPreferences;
	
	/**
	 * Starts empty; FragmentMeasure6 reads indices 0 and 1 on each measurement broadcast, so
	 * entries must be added before those broadcasts arrive.
	 */
	public ArrayList<measureDataInfo> m_arrayList_meas;
	public ArrayList<diagnosisDataInfo> m_arrayList_diag;
	public ArrayList<diagnosisDataInfo> m_arrayList_diag_history;
	public String m_default_share_ble_addr;
	
	public Event m_RxEcuStateEvent;
    public String mStrRemoteAddr;
    public String mStrRemotePort;
    public Socket socket;
    public boolean isRemoteLinked;
    public boolean phoneSetUpdate;
    
    public int goalRpm;
    public byte runMode;
    public byte controlMode;
    public byte isFastQiTing;
    public byte fastStopTime;
    
    public DataInputStream dataInputStream;  
    public DataOutputStream dataOutputStream;
    public String version;
    
    public int tiaoshi;
    
    public ArrayList<String> m_debug;
    
    public int u32StateWord;
    public int u32HeartCount;
    
	
    @Override 
    public void onCreate() 
    {
    	super.onCreate();
    	
    	mMyBle = new MyBleInfo("","",false);
    	m_VisibleBleList = new ArrayList<VisibleBleInfo>();
    	m_default_ble_device = null;
    	m_cur_connect_ble_device = null;
    	m_isBleManagerOpen = false;
    	// One intent object built once and kept here for later reuse.
    	intent_ble_state_update = new Intent("com.example.honzenproj.intent_ble_state_update");
    	m_ble_backgroundCanConnect = false;
    	
    	m_loginfo = new LogInfo("","",false);
    	
	    m_ble_com_api = new BleComApi(this);
	    m_isAutoLockOpened = 0;
	    m_isPhoneBind = 0;
	    phoneIMEI = "";
	    m_isInLockState = 0;
	    // Private preferences file named "setting", opened once and kept for the app's lifetime.
	    mPreferences = this.getSharedPreferences("setting", MODE_PRIVATE);//打开SharedPreferences实例
	    
	    m_arrayList_meas = new ArrayList<measureDataInfo>();
	    m_arrayList_diag = new ArrayList<diagnosisDataInfo>();
	    m_arrayList_diag_history = new ArrayList<diagnosisDataInfo>();
	    
	    m_default_share_ble_addr = "";
	    
	    m_RxEcuStateEvent = new Event();
	    mStrRemoteAddr = "";
	    mStrRemotePort = "";
	    socket = null;
	    isRemoteLinked = false;
	    phoneSetUpdate = false;
	    
	    goalRpm = 0;
	    // Both modes start at 99 rather than 0.
	    runMode = 99;
	    controlMode = 99;
	    isFastQiTing = 0;
	    fastStopTime = 0;
	    
	    version = "";
	    
	    u32StateWord = 0;
	    u32HeartCount = 0;
	    
	    m_debug = new ArrayList<String>();
    }

}
