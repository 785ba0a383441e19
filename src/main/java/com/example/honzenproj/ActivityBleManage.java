/*
 * Screen that shows this phone's own Bluetooth device and a list of visible devices, both held in
 * the shared MyApp object. It drives scanning, connecting and disconnecting by sending broadcasts
 * scoped to this package. The outer list has up to two rows, and each row hosts its own nested
 * list adapter. A scan is a START_SCAN broadcast plus a STOP_SCAN runnable posted on mHandler with
 * mButton as its token, so a manual stop or switching Bluetooth off can cancel it. A Timer polls
 * the adapter's enabled flag every 2 s and posts messages that flip the switch, whose listener
 * then runs BtStateChangeHandler.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityBleManage extends Activity {
	private BleManageListViewAdapter adapter;
	private ListView mListView;
	private ActionBar mActionBar;
	private TextView mBarText;
	private ImageView mBarImage;
	private Button mButton;  
	private Switch mSwitch;
	/**
	 * BtState and BtLastState are the last two samples of the adapter's enabled flag: the timer
	 * task writes both from its own thread, and BtStateChangeHandler resets both to the current
	 * value.
	 */
	private boolean BtState;
	private boolean BtLastState;
	
	/**
	 * Runs the polling task on a background thread; onDestroy cancels it together with the task.
	 */
	private final Timer timer = new Timer();
	private TimerTask task;
	
	/**
	 * Both nested adapters are rebuilt each time the outer adapter binds its row, so these fields
	 * point at the adapter of the most recently bound row.
	 */
	private MyDeviceListViewAdapter adapterMyDevice;
	private VisibleDeviceListViewAdapter adapterVisibleDevice;
	
	/**
	 * Scan length in milliseconds: each scan is stopped 10 s after it starts. The stop is posted
	 * with mButton as its token, so stopping a scan by hand cancels it.
	 */
	private static final long SCAN_PERIOD = 10000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept final so the button, switch and timer callbacks below can reach the shared state.
		final MyApp app = (MyApp) getApplication();
		//实现自定义自己的ActionBar
		mActionBar=getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); //显示自定义的View
		mActionBar.setDisplayShowCustomEnabled(true); //使自定义的普通View能在title栏显示
		mActionBar.setCustomView(R.layout.ble_title_info);

		mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.Text_Ble_Title);
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_ble_manager));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.ImageView_Ble_Title);
		mBarImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setContentView(R.layout.activity_blemanage);
		
		// Set while this screen exists; onDestroy clears it.
		app.m_isBleManagerOpen = true;
		//先清空
		app.m_VisibleBleList.clear();
		
        mButton = (Button) findViewById(R.id.Button_Ble_Manage);
        mSwitch = (Switch) findViewById(R.id.Switch_Ble_Title);
        
        mButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label doubles as the scan state: R.string.scan means idle, and any
				// other text (ble_tip3) means a scan is running.
				String s = (String) mButton.getText();
				if (s.equals(getString(R.string.scan))) {//开始扫描
					mButton.setText(getString(R.string.ble_tip3));
					// mMyBle is rebuilt from the adapter's current name and address with display
					// true, so getCount includes the local-device row.
					app.mMyBle = new MyBleInfo("", "", false);
					//先清空
					app.m_VisibleBleList.clear();
					//先更新本机信息
					String name = app.mBleAdapter.getName();
					String addr = app.mBleAdapter.getAddress();
					app.mMyBle = new MyBleInfo(name, addr, true);
					
					adapter.notifyDataSetChanged();
					// Using mButton as the token lets the else branch and
					// BtStateChangeHandler(false) cancel this stop with
					// removeCallbacksAndMessages(mButton). Because postAtTime counts uptime, a
					// scan started at uptime 5000 ms stops at 15000 ms.
					mHandler.postAtTime(new Runnable() {
						@Override
						public void run() {
							broadcastUpdate(ACTION_BLE_MANAGE_STOP_SCAN);	
							mButton.setText(getString(R.string.scan));
						}
					}, mButton, SystemClock.uptimeMillis() + SCAN_PERIOD);
					//在发送广播之前，先更新自己
					beforeScan();
					// START_SCAN goes out only after beforeScan, so the connected device is
					// already back in the freshly cleared list.
					broadcastUpdate(ACTION_BLE_MANAGE_START_SCAN);
				}
				else {//正在扫描，停止扫描
					// Removing the pending stop matters for the next scan: if it stayed queued, a
					// scan started again within 10 s would be cut short by the old runnable.
					mHandler.removeCallbacksAndMessages(mButton);
					broadcastUpdate(ACTION_BLE_MANAGE_STOP_SCAN);
					mButton.setText(getString(R.string.scan));
				}
			}
		});
        
        // Start with no local row and an inert button; the block below re-enables both only when
        // the adapter is already on.
        app.mMyBle = new MyBleInfo("", "", false);;
        mButton.setClickable(false);
        mSwitch.setChecked(false);
        while(mButton.isActivated()) {}
        // Seeding both samples with the same value means the first timer tick sees no edge.
        BtLastState = BtState = app.mBleAdapter.isEnabled();
        if (app.mBleAdapter.isEnabled()) {
			mSwitch.setChecked(true);
			String name = app.mBleAdapter.getName();
			String addr = app.mBleAdapter.getAddress();
			app.mMyBle = new MyBleInfo(name, addr, true);
			// The label shows the running state because the automatic scan below starts at once.
			mButton.setText(getString(R.string.ble_tip3));
			mButton.setClickable(true);
		}
        else {
        	app.mMyBle = new MyBleInfo("", "", false);
  			mButton.setClickable(false);
		}
        
        mListView = (ListView) findViewById(R.id.ListView_Ble_Manage);
        adapter = new BleManageListViewAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setBackgroundColor(Color.rgb(30, 30, 30));
        
        //自动开始扫描
        if (app.mBleAdapter.isEnabled()) {
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					broadcastUpdate(ACTION_BLE_MANAGE_STOP_SCAN);	
					mButton.setText(getString(R.string.scan));
				}
			}, mButton, SystemClock.uptimeMillis() + SCAN_PERIOD);
			//在发送广播之前，先更新自己
			beforeScan();
			broadcastUpdate(ACTION_BLE_MANAGE_START_SCAN);
		}
        
        
        // The listener is attached after the setChecked calls above, so the initial state does not
        // run BtStateChangeHandler. Later setChecked calls from messages 2 and 3 do run it, but
        // only when they change the state.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					//打开蓝牙
					BtStateChangeHandler(true);
				}
				else {
					//关闭蓝牙,关闭扫描
					BtStateChangeHandler(false);
				}
			}
		});
        
        // Only the two MAIN actions are received, and each just triggers a list refresh.
        registerReceiver(mBleManageReceiver, BleManageIntentFilter());
        
        //设置一个定时器，检测蓝牙开关状态的变化
        task = new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer thread, so it only posts messages; the switch itself is
				// changed on mHandler's thread.
				BtLastState = BtState;
				BtState = app.mBleAdapter.isEnabled();
				// An off-to-on edge sends 2 and an on-to-off edge sends 3, while no change sends
				// nothing. Example: samples false then true give message 2, which turns the switch
				// on.
				if (BtState && !BtLastState) {
					mHandler.sendEmptyMessage(2);
				}
				else if (!BtState && BtLastState) {
					mHandler.sendEmptyMessage(3);
				}
			}
		};
		//开启定时器
		timer.schedule(task, 2000, 2000); //2秒后开始，每2秒检测一次蓝牙状态
	}
	
	/**
	 * Applies a switch change to the adapter and the screen. On true it enables the adapter if
	 * needed, fills in the local device and starts an automatic scan in the same way onCreate
	 * does. On false it disables the adapter, cancels the pending stop, clears the local and
	 * visible data and disables the button.
	 */
	protected void BtStateChangeHandler(boolean state) {
		final MyApp app = (MyApp) getApplication();  //获取Applicaton
		// Resetting both samples here means the timer's next sample is compared with the state
		// from before enable or disable runs.
		BtLastState = BtState = app.mBleAdapter.isEnabled();
		if (state) { //打开蓝牙功能，并自动执行了扫描
			if (!app.mBleAdapter.isEnabled()) {
				app.mBleAdapter.enable();
			}
			// Not on yet, or refused: the switch goes back off, and the timer's off-to-on edge
			// turns it on again once the adapter is up.
			if (!app.mBleAdapter.isEnabled()) { mSwitch.setChecked(false); return; }
			String name = app.mBleAdapter.getName();
			String addr = app.mBleAdapter.getAddress();
			app.mMyBle = new MyBleInfo(name, addr, true);
			mButton.setText(getString(R.string.ble_tip3));
			mButton.setClickable(true);
			
			adapter.notifyDataSetChanged();
			
			//自动扫描
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					broadcastUpdate(ACTION_BLE_MANAGE_STOP_SCAN);	
					mButton.setText(getString(R.string.scan));
				}
			}, mButton, SystemClock.uptimeMillis() + SCAN_PERIOD);
			//在发送广播之前，先更新自己
			beforeScan();
			broadcastUpdate(ACTION_BLE_MANAGE_START_SCAN);			
		}
		else { //关闭蓝牙功能
			if(app.mBleAdapter.isEnabled()) {
				app.mBleAdapter.disable();
			}
			// The pending automatic stop is dropped because STOP_SCAN is sent directly below.
			mHandler.removeCallbacksAndMessages(mButton);
			app.mMyBle = new MyBleInfo("", "", false);
			// With mMyBle not displayed and the list empty, getCount returns 0, so the outer list
			// becomes empty.
			app.m_VisibleBleList.clear();
			adapter.notifyDataSetChanged();
			
			mButton.setClickable(false);
			mButton.setText(getString(R.string.scan));
			broadcastUpdate(ACTION_BLE_MANAGE_STOP_SCAN);
		}
	}

	@Override
	protected void onDestroy() {
		final MyApp app = (MyApp) getApplication();
		super.onDestroy();
		unregisterReceiver(mBleManageReceiver);
		//页面关闭时，自动关闭扫描
		broadcastUpdate(ACTION_BLE_MANAGE_STOP_SCAN);	
		app.m_isBleManagerOpen = false;
		// Stops the polling thread so no switch messages are posted after the screen is gone.
		timer.cancel();
		task.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only the visible-device list is refreshed, through the adapter last bound by the outer
		// list; the field stays null until that row has been drawn once.
		if (adapterVisibleDevice != null) {
			adapterVisibleDevice.notifyDataSetChanged();
		}
	}

	/**
	 * These are the actions this screen sends. CONNECT and DISCONNECT carry the device address
	 * under BLE_MANAGE_EXTRA_DATA, while the scan actions carry no extra.
	 */
	public static final String ACTION_BLE_MANAGE_CONNECT 		= "com.example.honzenproj.ACTION_BLE_MANAGE_CONNECT";
	public static final String ACTION_BLE_MANAGE_START_SCAN 	= "com.example.honzenproj.ACTION_BLE_MANAGE_START_SCAN";
	public static final String ACTION_BLE_MANAGE_DISCONNECT 	= "com.example.honzenproj.ACTION_BLE_MANAGE_DISCONNECT";
	public static final String ACTION_BLE_MANAGE_STOP_SCAN 	= "com.example.honzenproj.ACTION_BLE_MANAGE_STOP_SCAN";
	public static final String BLE_MANAGE_EXTRA_DATA 			= "com.example.honzenproj.BLE_MANAGE_EXTRA_DATA";
	
	/*	处理广播中的各个事件Event	*/
	private final BroadcastReceiver mBleManageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both accepted actions lead to the same step, message 1, which redraws the outer list
			// on the handler's thread.
			MyApp app = (MyApp) getApplication(); //先获得Application，这样多个活动才可以使用一个Application来保存变量

			final String action = intent.getAction();
			if ("com.example.honzenproj.ACTION_MAIN_TO_BLE_MANAGE_SCAN".equals(action)) {
				mHandler.sendEmptyMessage(1);
			}
			else if ("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE".equals(action)) {
				mHandler.sendEmptyMessage(1);
			}
		}
	};
	
	/*	刷新列表及蓝牙开关显示	*/
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 refreshes the outer list, and 2 and 3 set the switch on or off. The
			// scan-stop and connect-timeout runnables run on this handler as well.
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			case 2:
				mSwitch.setChecked(true);
				break;
			case 3:
				mSwitch.setChecked(false);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**	发送广播	*/
	private void broadcastUpdate(String action) {
		final Intent intent = new Intent(action);
		// setPackage limits delivery to receivers inside this app's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent); //发送广播intent
	}
	private void broadcastUpdate(String action, String str_lock_addr) {
		final Intent intent = new Intent(action);
		intent.putExtra(BLE_MANAGE_EXTRA_DATA, str_lock_addr);
		intent.setPackage(getPackageName());
		sendBroadcast(intent); //发送广播intent
	}
	
	/*	广播过滤 IntentFilter */
	private static IntentFilter BleManageIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.honzenproj.ACTION_MAIN_TO_BLE_MANAGE_SCAN");
		intentFilter.addAction("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
		return intentFilter;
	}
	
	/**	在发送广播之前，先把当前已连接的设备加入可见设备列表	*/
	private void beforeScan() {
		// This is called after the visible list is cleared and before START_SCAN, so a connected
		// device becomes the first entry. VisibleDeviceListViewAdapter.getView later sets its note
		// to R.string.ble_connected when the address matches the connected device.
		MyApp app = (MyApp) getApplication();
		if (app.m_cur_connect_ble_device != null) {
			String name = app.m_cur_connect_ble_device.m_str_name;
			String addr = app.m_cur_connect_ble_device.m_str_addr;
			String note = "已连接";
			app.m_VisibleBleList.add(new VisibleBleInfo(name, addr, note));
			adapter.notifyDataSetChanged();
		}	
	}
	
	
	/**
	 * Outer list of titled sections, each holding a NoScrollListView. getCount counts the local
	 * row when mMyBle.m_bl_display is true and the visible row when the list is non-empty; with
	 * both true it returns 2.
	 */
	private class BleManageListViewAdapter extends BaseAdapter {
		final MyApp app = (MyApp) getApplication(); //获取Application
		
		private Context mContext;
		public BleManageListViewAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() { //显示有多少行
			int count = 0;
			//我的设备
			if (app.mMyBle.m_bl_display) {
				count++;
			}
			// 可见设备
			if (app.m_VisibleBleList.size() > 0) {
				count++;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		//返回ListView 中显示的类别的数量
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		//根据索引得到它的类别(关键代码)
		@Override
		public int getItemViewType(int position) {
			// Positions past 1 map to type 0, and with getCount at most 2 they are never
			// requested.
			int Type = 0;
			if (position == 0) {
				Type = 0;
			} else if (position == 1) {
				Type = 1;
			}
			return Type;  //start from zero
		}
		
		private int currentType;
		//主要关注两个参数convertView和getViewTypeCount()
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null; 
			currentType = getItemViewType(position);
			// Every row inflates the same ble_item layout, so the title and nested adapter are set
			// again on each call whether or not the view is recycled.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.ble_item, null);
				holder = new ItemViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.Ble_Item_Name);
				holder.list = (NoScrollListView) convertView.findViewById(R.id.ListView_Ble_Item);
				convertView.setTag(holder);
			}
			else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			//显示
			holder.name.setTextSize(17);
			holder.name.setTextColor(Color.WHITE);
			holder.name.setBackgroundColor(Color.rgb(17, 34, 51));
			if (currentType == 0) {//"我的设备"
				holder.name.setText(getString(R.string.ble_my_devices));
				// A fresh nested adapter is created on every bind and replaces the one stored in
				// the field.
				adapterMyDevice = new MyDeviceListViewAdapter(ActivityBleManage.this);
				holder.list.setAdapter(adapterMyDevice); //设置表项中的另一个ListView，没有追加与上次的对象上
			}
			else if (currentType == 1) {//"可见设备"
				holder.name.setText(getString(R.string.ble_visible_devices));
				adapterVisibleDevice = new VisibleDeviceListViewAdapter(ActivityBleManage.this);
				holder.list.setAdapter(adapterVisibleDevice);
				//点击监听
				holder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
						String addr = app.m_VisibleBleList.get(index).m_str_addr;
						// The row's note text selects the action: ble_connected means disconnect
						// and ble_not_connected means connect. Any other note, such as ble_tip2
						// while connecting, does nothing.
						if (app.m_VisibleBleList.get(index).m_str_note.equals(getString(R.string.ble_connected))) {//已连接，断开连接
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 2000);
							//广播断开连接命令
							broadcastUpdate(ACTION_BLE_MANAGE_DISCONNECT, addr);
							
							// The local state is cleared at once without waiting for the
							// disconnect; only the first entry marked connected is reset.
							app.m_cur_connect_ble_device = null;
							for (int i = 0; i < app.m_VisibleBleList.size(); i++) {
								if (app.m_VisibleBleList.get(i).m_str_note.equals(getString(R.string.ble_connected))) {
									app.m_VisibleBleList.get(i).m_str_note = getString(R.string.ble_not_connected);
									break;
								}
							}
							
							// The session fields on MyApp go back to false or 0 before the
							// disconnect event is signalled.
							app.m_loginfo.setLogState(false);
							app.m_isAutoLockOpened = 0;
							app.m_isPhoneBind = 0;
							app.m_isInLockState = 0;
							app.runMode = 0;
							
							app.m_ble_com_api.m_DisconnEvent.setEvent();
							
							// Redrawing the outer list rebuilds both nested adapters, so the
							// changed note is shown.
							notifyDataSetChanged();	
						}
						else if (app.m_VisibleBleList.get(index).m_str_note.equals(getString(R.string.ble_not_connected))) { //未连接，请连接
							//连接到选择的设备
							if (app.m_cur_connect_ble_device != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.ble_tip1), Toast.LENGTH_SHORT).show();
							}
							else {
								//显示“正在连接中”
								app.m_VisibleBleList.get(index).m_str_note = getString(R.string.ble_tip2);
								notifyDataSetChanged();	
								//连接7000ms超时，则进入超时状态
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (app.m_cur_connect_ble_device == null) { //7000ms超时，认为是无效连接
											for (int i = 0; i < app.m_VisibleBleList.size(); i++) {
												if(app.m_VisibleBleList.get(i).m_str_note.equals(getString(R.string.ble_tip2))) {
													app.m_VisibleBleList.get(i).m_str_note = getString(R.string.ble_not_connected);
													break;
												}
											}
											notifyDataSetChanged();	
										} 
									}
								}, 7000);
								//广播消息，连接选中设备
								broadcastUpdate(ACTION_BLE_MANAGE_CONNECT, addr);
							}
							
							
						}
					}
				});
			}
			return convertView;
		}
		
		private class ItemViewHolder { //存放整个 Item的TextView
			TextView name;
			NoScrollListView list;
		}
	}
	
	/*	处理由 "我的设备" 一个 ListView 组成的 ListView，显示本机蓝牙的名称和地址	*/
	private class MyDeviceListViewAdapter extends BaseAdapter {
		final MyApp app = (MyApp)getApplication();
		
		private Context mContext;
		public MyDeviceListViewAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.ble_my_device, null);
				holder = new ItemViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.Ble_My_Device_Name);
				holder.note = (TextView) convertView.findViewById(R.id.Ble_My_Device_Note);
				holder.check = (CheckBox) convertView.findViewById(R.id.Ble_My_Device_Check);
				
				convertView.setTag(holder);
			}
			else { //复用已有的View
				holder = (ItemViewHolder) convertView.getTag(); //再次获得它
			}
			holder.name.setText(app.mMyBle.m_str_name); //显示
			holder.note.setText(app.mMyBle.m_str_addr); //显示
			holder.name.setTextSize(20);
			holder.name.setTextColor(Color.WHITE);	
			holder.note.setTextColor(Color.GRAY);
			holder.check.setVisibility(CheckBox.GONE); 
			holder.name.getPaint().setFakeBoldText(true); //粗体显示字迹
			
			return convertView;
		}
		private class ItemViewHolder { //存放整个 Item的TextView
			TextView name;
			TextView note;
			CheckBox check;
		}
	}
	/*	处理由 "可见设备" 一个 ListView 组成的 ListView	*/
	private class VisibleDeviceListViewAdapter extends BaseAdapter {
		final MyApp app = (MyApp)getApplication();
		
		private Context mContext;
		public VisibleDeviceListViewAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return app.m_VisibleBleList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.ble_visible_device, null);
				holder = new ItemViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.Ble_Device_Name);
				holder.note = (TextView) convertView.findViewById(R.id.Ble_Device_Note);
				holder.image = (ImageView) convertView.findViewById(R.id.Ble_Image);
				holder.imageDefault = (ImageView) convertView.findViewById(R.id.Ble_Image_default);
				holder.imageShare = (ImageView) convertView.findViewById(R.id.Ble_Image_default_share);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.name.setText(app.m_VisibleBleList.get(position).m_str_name);
			 //显示当前设备是否连接状态
			if (app.m_cur_connect_ble_device != null) {
				if (app.m_VisibleBleList.get(position).m_str_addr.equals(app.m_cur_connect_ble_device.m_str_addr)) {
					app.m_VisibleBleList.get(position).m_str_note = getString(R.string.ble_connected);
					
				}
			}
			holder.note.setText(app.m_VisibleBleList.get(position).m_str_note);
			holder.name.setTextSize(20);
			holder.name.setTextColor(Color.WHITE);	
			holder.note.setTextColor(Color.GRAY);
			holder.name.getPaint().setFakeBoldText(true);
			
			//设置默认手机
			if (app.m_default_ble_device != null) {
				if (app.m_VisibleBleList.get(position).m_str_addr.equals(app.m_default_ble_device.m_str_addr)) { //默认设备显示一个"默认"的字样
					holder.imageDefault.setVisibility(ImageView.VISIBLE);
				}
				else {
					holder.imageDefault.setVisibility(ImageView.INVISIBLE);
				}
			}
			else {
				holder.imageDefault.setVisibility(ImageView.INVISIBLE);
			}
			
			//设置分享手机
			holder.imageShare.setVisibility(ImageView.INVISIBLE);
			
			//点击设备的图标，进入二级页面
			final int pos = position;
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str_addr = app.m_VisibleBleList.get(pos).m_str_addr;
					String str_name = app.m_VisibleBleList.get(pos).m_str_name;
					
					Intent intent = new Intent(ActivityBleManage.this, ActivityVisibleBleManage.class);
					//装载数据
					Bundle bundle = new Bundle();
					// ActivityVisibleBleManage receives the entry's address and name under these
					// two bundle keys.
					bundle.putString("str_paired_ble_addr", str_addr);
					bundle.putString("str_paired_ble_name", str_name);
					intent.putExtras(bundle);
					//启动设置选项界面
					startActivity(intent);
				}
			});
			
			
			return convertView;
		}
		
		private class ItemViewHolder {
			TextView name;
			TextView note;
			ImageView image;
			ImageView imageDefault;
			ImageView imageShare;
		}
	}

}
