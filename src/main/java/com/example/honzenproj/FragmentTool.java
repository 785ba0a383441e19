/*
 * Drives the device tool tab: a six-cell status grid and a nine-cell function grid, both built
 * from fields on the shared MyApp object. Function clicks either open another screen or start a
 * worker thread that talks to the device through app.m_ble_com_api. Each worker reports its
 * outcome as a message code to mHandler, which runs on the thread that created the fragment. The
 * handler updates MyApp state and saved preferences, then broadcasts ACTION_MAIN_BLE_STATE_UPDATE.
 * MsgReceiver, registered in onCreateView and unregistered in onDestroyView, catches that
 * broadcast and redraws both grids, so every state change ends in a refresh.
 */
package com.example.honzenproj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class FragmentTool extends Fragment {
	/**
	 * Result codes for the lock and unlock threads; a success code also updates
	 * app.m_isInLockState in the handler.
	 */
	private static final int LOCK_SUCCESS = 1;
	private static final int LOCK_FAILURE = 2;
	private static final int UNLOCK_SUCCESS = 3;
	private static final int UNLOCK_FAILURE = 4;
	/**
	 * IMEI_CHECK_FAILURE is shared by every worker that checks the phone binding; the numbered
	 * success codes each open a different screen.
	 */
	private static final int IMEI_CHECK_FAILURE = 5;
	private static final int IMEI_CHECK_SUCCESS_1 = 6;
	private static final int IMEI_CHECK_SUCCESS_2 = 7;
	/**
	 * Shows whatever the tiaoshi field holds at the moment the message is handled, as a short
	 * toast.
	 */
	private static final int TIAOSHI = 8;
	private static final int IMEI_CHECK_SUCCESS_3 = 9;
	private static final int IMEI_CHECK_SUCCESS_4 = 10;
	/**
	 * Login and logout outcome codes, chosen by beginLogInThread from sendPassWordCode and
	 * getEcuState results, and by beginLogOutThread from sendLogOutCode.
	 */
	private static final int MSG_LOG_IN_SUCCESS = 11;
	private static final int MSG_LOG_IN_FAILURE = 12;
	private static final int MSG_LOG_IN_FAILURE1 = 13;
	private static final int MSG_LOG_OUT_SUCCESS = 14;
	private static final int MSG_LOG_OUT_FAILURE = 15;
	private static final int MSG_LOG_IN_FAILURE2 = 16;
	private static final int MSG_LOG_IN_FAILURE3 = 17;
	
	/**
	 * Kept as fields so MsgReceiver can ask both grids to redraw after any state broadcast.
	 */
	ToolStateGridViewAdapter adapterState;
	ToolFuncGridViewAdapter adapterFunc;
	private GridView gridViewState;
	private GridView gridView;
	private MsgReceiver msgReceiver;
	String tiaoshi;
	/**
	 * Password for the login attempt in progress: written on the UI thread before beginLogInThread
	 * starts, read by that thread, and saved by the MSG_LOG_IN_SUCCESS branch.
	 */
	private String logcode = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	/*
	 * 主界面更新UI
	 */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if(getActivity() == null) return; // the screen has gone
        	// All branches share the MyApp object as the single store of connection, login and
        	// device state that both adapters read.
        	MyApp app = (MyApp)getActivity().getApplication();
            switch (msg.what) {
                case LOCK_SUCCESS:
                	// 1 means locked; the function grid then shows the unlock icon and a tap on
                	// cell 6 starts oneKeyUnlockThread.
                	app.m_isInLockState = 1;
                	// This same action is registered by MsgReceiver below, so sending it also
                	// redraws this fragment's own grids.
                	Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");  
 
                	//发送广播
                	getActivity().sendBroadcast(intent);
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip1),Toast.LENGTH_SHORT).show();
                    break;
                    
                case LOCK_FAILURE:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip2),Toast.LENGTH_SHORT).show();
                	break;
                case UNLOCK_SUCCESS:
                	// 2 means unlocked; the next tap on cell 6 starts oneKeyLockThread.
                	app.m_isInLockState = 2;
                	Intent intent2 = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");  
                	//发送广播
                	getActivity().sendBroadcast(intent2);
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip3),Toast.LENGTH_SHORT).show();
                	break;
                case UNLOCK_FAILURE:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip4),Toast.LENGTH_SHORT).show();
                	break;
                case IMEI_CHECK_FAILURE:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip5),Toast.LENGTH_SHORT).show();
                	break;
                // The IMEI success codes only open the matching screen; the device check has
                // already run on the worker thread.
                case IMEI_CHECK_SUCCESS_1:
                    Intent it = new Intent(getActivity(), ActivityMeasure.class);
                    startActivity(it);
                	break;
                case IMEI_CHECK_SUCCESS_2:
                    Intent it1 = new Intent(getActivity(), ActivityTest.class);
                    startActivity(it1);
                	break;
                case TIAOSHI:
                	Toast.makeText(getActivity().getApplicationContext(),tiaoshi,Toast.LENGTH_SHORT).show();
                	break;
                case IMEI_CHECK_SUCCESS_3:
                    Intent it2 = new Intent(getActivity(), ActivitySetRemoteService.class);
                    startActivity(it2);
                	break;
                case IMEI_CHECK_SUCCESS_4:
                    Intent it3 = new Intent(getActivity(), ActivityParamModify.class);
                    startActivity(it3);
                	break;
                case MSG_LOG_IN_SUCCESS:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip6),Toast.LENGTH_SHORT).show();
                	// Remembers the device address with its password, so a later login to the same
                	// address skips the password dialog in LogInHandler.
                	app.m_loginfo.setAddrAndCode(app.m_cur_connect_ble_device.m_str_addr, logcode);
                	app.m_loginfo.setLogState(true);
                	// Saves the same pair under default_log_addr and default_log_code; commit
                	// writes synchronously before the broadcast.
                	SharedPreferences.Editor mEditor = app.mPreferences.edit();
                	mEditor.putString("default_log_addr",app.m_cur_connect_ble_device.m_str_addr);
                	mEditor.putString("default_log_code",logcode);
                	mEditor.commit();
                	Intent intent_l = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");  
                	//发送广播
                	getActivity().sendBroadcast(intent_l);
                	break;
                case MSG_LOG_IN_FAILURE:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip7),Toast.LENGTH_SHORT).show();
                	break;
                case MSG_LOG_IN_FAILURE1:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip8),Toast.LENGTH_SHORT).show();
                	break;
                case MSG_LOG_IN_FAILURE2:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip14),Toast.LENGTH_SHORT).show();
                	break;
                case MSG_LOG_IN_FAILURE3:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip15),Toast.LENGTH_SHORT).show();
                	break;
                case MSG_LOG_OUT_SUCCESS:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip9),Toast.LENGTH_SHORT).show();
                	// Logout returns every device field to its unknown value: lock state 0 makes
                	// cell 6 do nothing, and runMode 99 and an empty version make the status cells
                	// show the placeholder text.
                	app.m_loginfo.setAddrAndCode("", "");
                	app.m_loginfo.setLogState(false);
                	app.m_isAutoLockOpened = 0;
                	app.m_isPhoneBind = 0;
                	app.m_isInLockState = 0;
                	app.runMode = 99;
                	app.controlMode = 99;
                	app.version = "";
                	// Clears the saved pair too, so no stored login remains for any device.
                	SharedPreferences.Editor mEditor2 = app.mPreferences.edit();
                	mEditor2.putString("default_log_addr","");
                	mEditor2.putString("default_log_code","");
                	mEditor2.commit();
                	Intent intent_lo = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");  
                	//发送广播
                	getActivity().sendBroadcast(intent_lo);
                	break;
                case MSG_LOG_OUT_FAILURE:
                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip10),Toast.LENGTH_SHORT).show();
                	break;
                default:
                    break;
            }
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final MyApp app = (MyApp)getActivity().getApplication();
		// The adapters take the activity as their Context; onCreateView therefore needs the
		// fragment to be attached.
		View v = inflater.inflate(R.layout.fragment_tool, container, false);
		//实例化自定义的ToolStateGridViewAdapter
		adapterState = new ToolStateGridViewAdapter(getActivity());
		gridViewState = (GridView)v.findViewById(R.id.fragment_state_gridview);
		//设置分为6列
		gridViewState.setNumColumns(6);
		//设置GridView的适配器
		gridViewState.setAdapter(adapterState);
		//设置背景颜色
		gridViewState.setBackgroundColor(Color.rgb(255, 255, 255));
		
		//实例化自定义的ToolFuncGridViewAdapter
		adapterFunc = new ToolFuncGridViewAdapter(getActivity());
		gridView = (GridView)v.findViewById(R.id.fragment_tool_gridview);
		//设置分为3列
		gridView.setNumColumns(3);
		//设置GridView的适配器
		gridView.setAdapter(adapterFunc);
		//设置背景
		gridView.setBackgroundResource(R.drawable.background);
		//设置GridView的按键监听
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Positions match ToolFuncGridViewAdapter.getView: 0 device list, 1 login or logout, 2
            // password change, 3 measure, 4 test, 5 parameters, 6 lock toggle, 7 remote, 8
            // emergency.
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            	if(position==0){
                    // Only cells 0 and 8 open a screen with no connection or login check.
                    Intent it = new Intent(getActivity(),ActivityBleManage.class);
                    startActivity(it);
            	}else if(position==2){
            		// Guard order used by each device cell: first a connected device, then a
            		// login; each failure shows its own tip and nothing starts.
            		if(app.m_cur_connect_ble_device == null){
                    	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
                	}else if(app.m_loginfo.isLogIn() == false){
                		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1),Toast.LENGTH_SHORT).show();
                	}else{
                        Intent it = new Intent(getActivity(),ActivityModifyPassWord.class);
                        startActivity(it);
                	}
            		
            	}else if(position==3){
            		if(app.m_cur_connect_ble_device == null){
                    	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
                	}else if(app.m_loginfo.isLogIn() == false){
                		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1),Toast.LENGTH_SHORT).show();
                	}else{
	            		// The measure screen opens only after measureThread runs the phone check
	            		// off the UI thread and posts IMEI_CHECK_SUCCESS_1.
	            		measureThread measThread = new measureThread();  
	            		measThread.start();
                	}
            		
            	}else if(position ==5){
            		if(app.m_cur_connect_ble_device == null){
                    	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
                	}else if(app.m_loginfo.isLogIn() == false){
                		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1),Toast.LENGTH_SHORT).show();
                	}else{
            			paramModifyThread paramThread = new paramModifyThread();  
            			paramThread.start(); 
            		}
                    
            	}else if(position ==6){
            		if(app.m_cur_connect_ble_device == null){
                    	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
                	}else if(app.m_loginfo.isLogIn() == false){
                		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1),Toast.LENGTH_SHORT).show();
                	}else{
                        // Toggles on the last known state: 1 unlocks, 2 locks, and 0 after logout
                        // does nothing at all.
                        if(app.m_isInLockState==1){
                        	//解锁
                        	oneKeyUnlockThread unlockThread = new oneKeyUnlockThread();  
                        	unlockThread.start(); 
                        }else if(app.m_isInLockState==2){
                        	//锁车
                        	oneKeyLockThread lockThread = new oneKeyLockThread();
                        	lockThread.start(); 
                        }
                	}
            		
            	}else if(position ==4){
            		if(app.m_cur_connect_ble_device == null){
                    	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
                	}else if(app.m_loginfo.isLogIn() == false){
                		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1),Toast.LENGTH_SHORT).show();
                	}else{
                		testThread teThread = new testThread();
                		teThread.start();
                	}
            		
            	}else if(position ==7){
            		if(app.m_cur_connect_ble_device == null){
                    	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
                	}else if(app.m_loginfo.isLogIn() == false){
                		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1),Toast.LENGTH_SHORT).show();
                	}else{
                		//远程控制
                		RemoteThread reThread = new RemoteThread();  
                		reThread.start(); 
                	}
            		
            	}else if(position==1){
            		// Cell 1 has no connection guard here; LogInHandler checks the connection
            		// itself, and logout may run without one.
            		if(app.m_loginfo.isLogIn()){
            			LogOutHandler();
            		}else{
            			LogInHandler();
            		}
            		
            	}else if(position==8){
                    Intent it = new Intent(getActivity(),ActivityEmerg.class);
                    startActivity(it);
            	}
            }
        });
		
		
		// Must stay paired with the unregisterReceiver call in onDestroyView, since a view
		// recreated without it would register the receiver a second time.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();  
		//自己注册一个广播  
		intentFilter.addAction("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE"); 
		//注册广播  
        getActivity().registerReceiver(msgReceiver, intentFilter);  
		return v;
	}
	
	@Override
	public void onDestroyView() {
		//注销广播, paired with onCreateView
		getActivity().unregisterReceiver(msgReceiver);
		super.onDestroyView();
	}
	
	/**
	 * Redraws both grids on every state broadcast; it reads nothing from the intent because the
	 * adapters pull current values from MyApp.
	 */
	private class MsgReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// notifyDataSetChanged makes each GridView call getView again, which rereads MyApp.
        	adapterState.notifyDataSetChanged ();
        	adapterFunc.notifyDataSetChanged ();
        }
    }
	
	
    /**
     * Status grid: each cell pairs a state line with a label line, both filled from MyApp fields
     * on every getView call.
     */
    private class ToolStateGridViewAdapter extends BaseAdapter {
        /** 上下文  */
        private Context mContext;

        public ToolStateGridViewAdapter(Context context) {
            this.mContext = context;
        }

        /** 条目总数 */
        public int getCount() {
            // Fixed six cells: 0 version, 1 connection, 2 login, 3 phone binding, 4 auto lock, 5
            // run mode.
            return 6;
        }
        
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        
        
        private class TextItemViewHolder {
            TextView state;
            TextView type;
        }
        /** 获取每个条目显示的View  */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads MyApp on each call instead of caching, so a refresh always shows current
            // values.
            final MyApp app = (MyApp)getActivity().getApplication();
            View rowView = null;
            TextItemViewHolder holder;
            
            // A new cell inflates the layout and stores its two TextViews in a tag; a recycled
            // cell reuses the tag, and every field is then overwritten below.
            if (convertView == null) {
                View textItemView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_vertical1, null);
                holder = new TextItemViewHolder();
                holder.state = (TextView) textItemView.findViewById(R.id.text_state);
                holder.type = (TextView) textItemView.findViewById(R.id.text_type);
                textItemView.setTag(holder);
                rowView = textItemView;
            } else {
                rowView = convertView;
                //重新初始化holder
                holder = (TextItemViewHolder) rowView.getTag();
            }

            if(position == 1){
            	if(app.m_cur_connect_ble_device == null){
            		holder.state.setText(getString(R.string.state_name1_content1));
            	}else{
            		holder.state.setText(getString(R.string.state_name1_content2));
            	}
            	holder.type.setText(getString(R.string.state_name1));
            }else if(position == 2){
            	if(app.m_loginfo.isLogIn()){
            		holder.state.setText(getString(R.string.state_name2_content1));
            	}else{
            		holder.state.setText(getString(R.string.state_name2_content2));
            	}
            	holder.type.setText(getString(R.string.state_name2));
            }else if(position == 3){
            	// 1 and 2 each have their own text; any other value, such as 0 after logout, shows
            	// the shared placeholder.
            	if(app.m_isPhoneBind==1){
            		holder.state.setText(getString(R.string.state_name3_content1));
            	}else if(app.m_isPhoneBind==2){
            		holder.state.setText(getString(R.string.state_name3_content2));
            	}else{
            		holder.state.setText(getString(R.string.state_content_other));
            	}
            	holder.type.setText(getString(R.string.state_name3));
            }else if(position == 4){
            	if(app.m_isAutoLockOpened==1){
            		holder.state.setText(getString(R.string.state_name4_content1));
            	}else if(app.m_isAutoLockOpened==2){
            		holder.state.setText(getString(R.string.state_name4_content2));
            	}else{
            		holder.state.setText(getString(R.string.state_content_other));
            	}
            	holder.type.setText(getString(R.string.state_name4));
            }else if(position == 5){
            	// Run modes 0, 1 and 2 have texts; the 99 set on logout falls to the placeholder.
            	if(app.runMode==0){
            		holder.state.setText(getString(R.string.state_name5_content1));
            	}else if(app.runMode==1){
            		holder.state.setText(getString(R.string.state_name5_content2));
            	}else if(app.runMode==2){
            		holder.state.setText(getString(R.string.state_name5_content3));
            	}else{
            		holder.state.setText(getString(R.string.state_content_other));
            	}
            	holder.type.setText(getString(R.string.state_name5));
            }else if(position==0){
            	// Logout stores the literal "" here, which this test matches to show the
            	// placeholder.
            	if(app.version == ""){
            		holder.state.setText(getString(R.string.state_content_other));
            	}else{
            		// Splits the version over two lines of four characters, e.g. "ABCDEFGH"
            		// becomes "ABCD\nEFGH"; a non-placeholder version must hold at least 8
            		// characters, or substring throws.
            		String str = app.version.substring(0, 4);  
                    str += "\n";  
                    // 得到后四位  
                    str += app.version.substring(4, 8);  
            		holder.state.setText(str);
            	}
            	holder.type.setText(getString(R.string.state_name0));
            }
            
            holder.state.setBackgroundResource(R.drawable.background);
            holder.type.setBackgroundResource(R.drawable.background);
            // The state text turns green while logged in and gray otherwise, across all six cells.
            if(app.m_loginfo.isLogIn()){
            	holder.state.setTextColor(Color.rgb(0, 255, 0));
            }else{
            	holder.state.setTextColor(Color.GRAY);
            }
            holder.type.setTextColor(Color.rgb(255, 255, 255));
            
          
            return rowView;
        }
    }
	
	/**
	 * Function grid: nine icon and label cells. Only cells 1 and 6 change with state; the rest are
	 * fixed.
	 */
	private class ToolFuncGridViewAdapter extends BaseAdapter {
        /** 上下文  */
        private Context mContext;

        public ToolFuncGridViewAdapter(Context context) {
            this.mContext = context;
        }

        /** 条目总数 */
        public int getCount() {
            // Nine cells fill the 3 by 3 grid set up in onCreateView.
            return 9;
        }
        
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        private class TextItemViewHolder {
            ImageView image;
            TextView type;
        }
        /** 获取每个条目显示的View  */
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyApp app = (MyApp)getActivity().getApplication();
            View rowView = null;
            TextItemViewHolder holder;
            
            if (convertView == null) {
                View textItemView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_vertical, null);
                holder = new TextItemViewHolder();
                holder.image = (ImageView) textItemView.findViewById(R.id.image);
                holder.type = (TextView) textItemView.findViewById(R.id.text);
                textItemView.setTag(holder);
                rowView = textItemView;
            } else {
                rowView = convertView;
                //重新初始化holder
                holder = (TextItemViewHolder) rowView.getTag();
            }

            // Positions are not in string resource order, e.g. position 2 uses func1 and position
            // 4 uses func5, so keep this mapping and the click handler in step.
            if(position == 0){
            	holder.image.setImageResource(R.drawable.btoo);
            	holder.type.setText(getString(R.string.fragment_tool_func0));
            }else if(position == 2){
            	holder.image.setImageResource(R.drawable.applications);
            	holder.type.setText(getString(R.string.fragment_tool_func1));
            }else if(position == 3){
            	holder.image.setImageResource(R.drawable.chinaz5);
            	holder.type.setText(getString(R.string.fragment_tool_func2));
            }else if(position == 5){
            	holder.image.setImageResource(R.drawable.aafari);
            	holder.type.setText(getString(R.string.fragment_tool_func3));
            }else if(position == 6){
            	// The icon and label follow m_isInLockState: 1 locked, 2 unlocked, anything else a
            	// neutral lock icon.
            	if(app.m_isInLockState==1){
            		holder.image.setImageResource(R.drawable.lockk);
            		holder.type.setText(getString(R.string.fragment_tool_func4_0));
            	}else if(app.m_isInLockState==2){
            		holder.image.setImageResource(R.drawable.unlockk);
            		holder.type.setText(getString(R.string.fragment_tool_func4_1));
            	}else{
            		holder.image.setImageResource(R.drawable.lock);
            		holder.type.setText(getString(R.string.fragment_tool_func4_2));
            	}
            }else if(position == 4){
            	holder.image.setImageResource(R.drawable.ic_phone_tool);
            	holder.type.setText(getString(R.string.fragment_tool_func5));
            }else if(position == 8){
            	holder.image.setImageResource(R.drawable.ic_manager_tool);
            	holder.type.setText(getString(R.string.fragment_tool_func6));
            }else if(position == 7){
            	holder.image.setImageResource(R.drawable.eeee);
            	holder.type.setText(getString(R.string.fragment_tool_func7));
            }else if(position==1){
            	// The label offers logout while logged in and login otherwise, matching what the
            	// click on cell 1 does.
            	holder.image.setImageResource(R.drawable.tec);
            	if(app.m_loginfo.isLogIn()){
            		holder.type.setText(getString(R.string.fragment_tool_func8_0));
            	}else{
            		holder.type.setText(getString(R.string.fragment_tool_func8_1));
            	}
            }
            holder.type.setTextColor(Color.rgb(255, 255, 255));
            //定义LayoutParams
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // E.g. a 1080 pixel wide screen and a 1500 pixel grid give 360 by 500 cells; before
            // the grid is laid out, getHeight returns 0 and the cells get zero height until the
            // next redraw.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(wm.getDefaultDisplay().getWidth()/3,gridView.getHeight()/3);
            rowView.setLayoutParams(params);
            return rowView;
        }
    }
	
	/**
	 * Gate for the measure screen: checkIMEI runs on this worker thread only when the phone is
	 * bound (m_isPhoneBind 1); otherwise it goes straight to success. RemoteThread,
	 * paramModifyThread and testThread repeat this pattern with their own success codes.
	 */
	private class measureThread extends Thread {  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
	        // Only a bound phone needs the IMEI check; 0 or 2 skips it.
	        if (app.m_isPhoneBind == 1){
	        	boolean res = app.m_ble_com_api.checkIMEI();
	            if(res==false){
	            	mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget(); 
	            }else{
	            	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_1).sendToTarget(); 
	            }
	        }else{
	        	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_1).sendToTarget();
	        }
	    }  
	} 
	
	/**
	 * Same gate as measureThread, ending in IMEI_CHECK_SUCCESS_3 for the remote service screen.
	 */
	private class RemoteThread extends Thread {  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
	        if (app.m_isPhoneBind == 1){
	        	boolean res = app.m_ble_com_api.checkIMEI();
	            if(res==false){
	            	mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget(); 
	            }else{
	            	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_3).sendToTarget(); 
	            }
	        }else{
	        	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_3).sendToTarget();
	        }
	    }  
	} 
	
	/**
	 * Same gate, ending in IMEI_CHECK_SUCCESS_4 for the parameter screen.
	 */
	private class paramModifyThread extends Thread {  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
	        if (app.m_isPhoneBind == 1){
	        	boolean res = app.m_ble_com_api.checkIMEI();
	            if(res==false){
	            	mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget(); 
	            }else{
	            	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_4).sendToTarget(); 
	            }
	        }else{
	        	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_4).sendToTarget();
	        }
	    }  
	} 
	
	/**
	 * Unlock worker: a bound phone must first pass checkIMEI, and a failed check returns before
	 * any lock command is sent.
	 */
	private class oneKeyUnlockThread extends Thread {  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
	        if (app.m_isPhoneBind == 1)
	        {
	        	boolean res = app.m_ble_com_api.checkIMEI();
	            if(res==false){
	            	mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget(); 
	            	return;
	            }
	        }
	        
	        // false asks for unlock; success makes the handler set lock state 2.
	        boolean res = app.m_ble_com_api.sendLockCommand(false);
	        if(res){
	        	mHandler.obtainMessage(UNLOCK_SUCCESS).sendToTarget(); 
	        }else{
	        	mHandler.obtainMessage(UNLOCK_FAILURE).sendToTarget(); 
	        }
	    }  
	} 
	
	/**
	 * Lock worker, the mirror of oneKeyUnlockThread, with the same IMEI gate before the command.
	 */
	private class oneKeyLockThread extends Thread {  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
	        if (app.m_isPhoneBind == 1)
	        {
	        	boolean res = app.m_ble_com_api.checkIMEI();
	            if(res==false){
	            	mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget(); 
	            	return;
	            }
	        }
	        
	        // true asks for lock; success makes the handler set lock state 1.
	        boolean res = app.m_ble_com_api.sendLockCommand(true);
	        if(res){
	        	mHandler.obtainMessage(LOCK_SUCCESS).sendToTarget(); 
	        }else{
	        	mHandler.obtainMessage(LOCK_FAILURE).sendToTarget(); 
	        }
	    }  
	}
	
	/**
	 * Same gate, ending in IMEI_CHECK_SUCCESS_2 for the test screen.
	 */
	private class testThread extends Thread {  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
	        if (app.m_isPhoneBind == 1){
	        	boolean res = app.m_ble_com_api.checkIMEI();
	            if(res==false){
	            	mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget(); 
	            }else{
	            	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_2).sendToTarget(); 
	            }
	        }else{
	        	mHandler.obtainMessage(IMEI_CHECK_SUCCESS_2).sendToTarget(); 
	        }
	    }  
	} 
	
	/**
	 * Login worker: sends logcode, then queries the device state; only when both return codes
	 * other than 1 or 2 is the login counted as a success.
	 */
	private class beginLogInThread extends Thread{  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
            // Return 1 maps to MSG_LOG_IN_FAILURE and 2 to MSG_LOG_IN_FAILURE2; any other value
            // goes on to the state check.
            int res = app.m_ble_com_api.sendPassWordCode(0,logcode);
            if(res == 1){
            	mHandler.obtainMessage(MSG_LOG_IN_FAILURE).sendToTarget(); 
            }else if(res == 2){
            	mHandler.obtainMessage(MSG_LOG_IN_FAILURE2).sendToTarget();
	        }else{
	        	// Reuses res: 1 and 2 give the two ECU failure messages, and anything else gives
	        	// MSG_LOG_IN_SUCCESS, which saves logcode.
	        	res = app.m_ble_com_api.getEcuState();
	        	if(res==1){
	        		mHandler.obtainMessage(MSG_LOG_IN_FAILURE1).sendToTarget();
	        	}else if(res == 2){
	                mHandler.obtainMessage(MSG_LOG_IN_FAILURE3).sendToTarget();
	        	}else{
	        		 mHandler.obtainMessage(MSG_LOG_IN_SUCCESS).sendToTarget();
	        	}
	        }
	    }
	}
	
	/**
	 * Logout worker: only talks to the device when the connected address is the one logged in;
	 * every other case is a local logout.
	 */
	private class beginLogOutThread extends Thread{  
	    public void run() {  
            MyApp app = (MyApp)getActivity().getApplication();
            if(app.m_cur_connect_ble_device != null)
	        {
            	// With no connection, or a different device, no logout code is sent, and the local
            	// state is still cleared through MSG_LOG_OUT_SUCCESS.
            	if(app.m_cur_connect_ble_device.m_str_addr.equals(app.m_loginfo.getAddr()))
            	{	
            		// Only a failed sendLogOutCode keeps the login; the early return skips the
            		// success message.
            		boolean res = app.m_ble_com_api.sendLogOutCode();
            		if(res==false){
            			mHandler.obtainMessage(MSG_LOG_OUT_FAILURE).sendToTarget(); 
            			return ;
            		}
            	}
	        }
            mHandler.obtainMessage(MSG_LOG_OUT_SUCCESS).sendToTarget();
	    }
	}
	
	/**
	 * Starts a login. It reuses the stored password when the connected address matches the saved
	 * login address; otherwise it asks for a six-character password in a dialog.
	 */
	private void LogInHandler(){
		// Clears the previous attempt's password first, so a cancelled dialog leaves no stale code
		// behind.
		logcode = "";
		final MyApp app = (MyApp)getActivity().getApplication();
		if(app.m_cur_connect_ble_device == null){
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0),Toast.LENGTH_SHORT).show();
		}else if(app.m_cur_connect_ble_device.m_str_addr.equals(app.m_loginfo.getAddr())){
			//直接是密码登录就可以了
			logcode = app.m_loginfo.getCode();
			beginLogInThread login = new beginLogInThread();
			login.start();
		}else{
			//设备不同，重新登录
			final EditText et = new EditText(getActivity());
			// Masks the typed characters as a password.
			et.setTransformationMethod (PasswordTransformationMethod.getInstance());
			Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.fragment_tool_tip11))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(et)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String input = et.getText().toString();
					
					// Exactly 6 characters are accepted; any other length shows a tip and keeps
					// the dialog open for another try.
					if (input.length() != 6) {
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip12), Toast.LENGTH_LONG).show();
						//通过反射修改mShowing，控制对话框是否关闭
						Field field;
						try {
							Class<?> clazz = dialog.getClass();
							field = clazz.getSuperclass().getDeclaredField("mShowing");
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
					} else {
						// Restores mShowing to true so the normal close after this click really
						// removes the dialog.
						Field field;
						try {
							Class<?> clazz = dialog.getClass();
							field = clazz.getSuperclass().getDeclaredField("mShowing");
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
						// Stores the accepted password for beginLogInThread to send and for the
						// success branch to save.
						logcode = input;
						beginLogInThread login = new beginLogInThread();
						login.start();
					}
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Restores mShowing before the close, since an earlier invalid entry may have
					// left it false and would keep a cancelled dialog on screen.
					Field field;
					try {
						Class<?> clazz = dialog.getClass();
						field = clazz.getSuperclass().getDeclaredField("mShowing");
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
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment_tool_tip13), Toast.LENGTH_SHORT).show();
				}
			}).create();
			dialog.show();
		}
	}
	
	/**
	 * Logout always runs on a worker thread, because sendLogOutCode may contact the device.
	 */
	private void LogOutHandler(){
		beginLogOutThread logout = new beginLogOutThread();
		logout.start();
	}
	
}
