/*
 * Lets the user read, edit and write engine settings (target speed, power mode, fast-stop time)
 * and send single control commands over the app's BLE link, with a drawer grid of device status
 * below. Button clicks start short worker threads that call app.m_ble_com_api and post one of
 * eight result codes to mHandler. mHandler runs on the main thread, so it shows toasts, updates
 * button text and copies written values into MyApp. After a successful write it broadcasts
 * ACTION_MAIN_BLE_STATE_UPDATE, which MsgReceiver turns into a grid refresh. The spinner index
 * fields and controlWordA are shared between the UI thread and these workers.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityParamModify extends Activity{
	
	/**
	 * Result codes that the worker threads send as Message.what; the switch in mHandler maps each
	 * one to its toast and any follow-up step.
	 */
	private final static int PARAM_WRITE_FAILURE = 1;
	private final static int PARAM_WRITE_SUCCESS = 2;
	private final static int PARAM_READ_FAILURE = 3;
	private final static int PARAM_READ_SUCCESS = 4;
	private final static int PARAM_WRITE_CONTROL_A_FAILURE = 5;
	private final static int PARAM_WRITE_CONTROL_A_SUCCESS = 6;
	private final static int PARAM_WRITE_FLASH_FAILURE = 7;
	private final static int PARAM_WRITE_FLASH_SUCCESS = 8;
	
	private Button mBtnRead;	//读参数按钮
	private Button mBtnWrite;	//写参数按钮
	private Button mBtnWriteFlash; //写参数保存到flash
	private Button mBtnZero;	//零点校正按钮
	private Button mBtnInject;	//喷油阀按钮
	private Button mBtnIgnit;	//点火阀按钮
	private Button mBtnDebug;//调试模式按钮
	
	private ActionBar mActionBar; //标题控件
	private TextView mBarText;
	private ImageView mBarImage;
	
	private GridView gridView;//显示工具具体状态信息的表格
	private ToolStateGridViewAdapter adapter;//表格的适配器
	
	private LinearLayout mainContainer;
	private LinearLayout otherView;
	private CustomSlidingDrawer slidingDrawer;
	
	private MsgReceiver msgReceiver;
	
	private Spinner mSpinner0;
	private Spinner mSpinner1;
	private Spinner mSpinner2;
	private Spinner mSpinner3;
	
	/**
	 * Set on the UI thread by the spinner listeners and by UpdateUserView; read by the write
	 * threads when they build the values to send.
	 */
	private int mSeleRpm;//选择的转速
	private int mSeleMode;//动力模式，0,1,2
	private int mSeleContrMode;//控制方式，0,1,2
	private int mSeleTime;//快速停车时间，0,1,2,3
	
	/**
	 * Filled by the write threads before sending and copied into MyApp only by mHandler on
	 * success; after a failed write they still hold the attempted values, while MyApp keeps the
	 * old ones.
	 */
	private int goalRpm;	//目标转速
	private byte runMode;	//动力模式
	private byte controlMode;	//控制方式
	private byte stopTime;	//快速停车时间
	/**
	 * Bits set by the buttons here: 0x01 zero calibration, 0x08 debug mode, 0x10 injector, 0x20
	 * ignition; mHandler also tests 0x02 and 0x04, which no button here sets.
	 */
	private int controlWordA;	//控制字A
	private int controlWordB;	//控制字B（生成用以写到OBD参数）
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //自定义ActionBar
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true); 
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_modify));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ActivityParamModify.this.finish();
			}		
		});

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_param_modify);
        
        mBtnRead = (Button) findViewById(R.id.button_param_read);
        mBtnWrite = (Button) findViewById(R.id.button_param_write);
        mBtnWriteFlash = (Button) findViewById(R.id.button_param_write_flash);
        mBtnZero = (Button) findViewById(R.id.button_param_zero);
        mBtnInject = (Button) findViewById(R.id.button_inject);
        mBtnIgnit = (Button) findViewById(R.id.button_ignit);
        mBtnDebug = (Button) findViewById(R.id.button_param_debug);
        mainContainer = (LinearLayout) findViewById(R.id.main_container);  
        otherView = (LinearLayout) findViewById(R.id.otherView);	//额外增加的部分，工具状态列表
        // The drawer sizes are given in sp and converted to pixels by spToPx.
        slidingDrawer = new CustomSlidingDrawer(ActivityParamModify.this,otherView,LinearLayout.LayoutParams.MATCH_PARENT,spToPx(142),spToPx(102));
        mainContainer.addView(slidingDrawer);
        LayoutInflater inflater = LayoutInflater.from(ActivityParamModify.this);  
        TableLayout table = (TableLayout) inflater.inflate(R.layout.table,  null);
        // The status grid sits inside the drawer's panel, so it is looked up from the inflated
        // table rather than from the activity layout.
        slidingDrawer.fillPanelContainer(table);
        gridView = (GridView) table.findViewById(R.id.table_gridview);
        adapter = new ToolStateGridViewAdapter(ActivityParamModify.this);
        // Six columns match the adapter's fixed count of six, so all status cells sit in one row.
        gridView.setNumColumns(6);
        gridView.setAdapter(adapter);
        gridView.setBackgroundColor(Color.rgb(255, 255, 255));
        
        //写参数到ram
        mBtnWrite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The BLE call blocks, so each click runs it on a new thread, and the result comes
				// back through mHandler.
				ActivityParamModify.beginModifyThread modifyThread =  new ActivityParamModify.beginModifyThread();
				modifyThread.start();
			}	    	
        });
        
        //修改参数到flash
        mBtnWriteFlash.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the positive button starts the flash write; the negative listener is empty,
				// so the dialog just closes.
				DialogInterface.OnClickListener listenerOne = new DialogInterface.OnClickListener(){  
        	         @Override  
        	         public void onClick(DialogInterface dialog, int which) {  
        	        	 ActivityParamModify.beginModifyFlashThread modifyFlashThread =  new ActivityParamModify.beginModifyFlashThread();
        	        	 modifyFlashThread.start();
        	         }  
        	    }; 
        	    DialogInterface.OnClickListener listenerTwo = new DialogInterface.OnClickListener() {  
       	         @Override  
       	         public void onClick(DialogInterface dialog, int which) {  
       	         }  
       	    }; 
				new AlertDialog.Builder(v.getContext()).setTitle(getString(R.string.modify_write))
	            .setMessage(getString(R.string.modify_tip16))
	            .setPositiveButton(getString(R.string.yes), listenerOne)
	            .setNegativeButton(getString(R.string.no), listenerTwo)
	            .show();				
			}	    	
        });
        
        //读取ECU data区参数
        mBtnRead.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ActivityParamModify.beginReadThread readThread =  new ActivityParamModify.beginReadThread();
				readThread.start();
			}	    	
        });
        
        //零点校正，即设置控制字A的零点校正位
        mBtnZero.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Sets the zero bit and keeps only the injector and ignition bits, e.g. 0x18
				// becomes 0x11; with bit 0x01 set, a successful send takes the first branch in
				// mHandler.
				controlWordA = 1 | (controlWordA & 0x00000030);
				ActivityParamModify.SendContrWordAThread wordAThread =  new ActivityParamModify.SendContrWordAThread();
				wordAThread.start();
			}	    	
        });
        
        //喷油阀开闭，即设置/清除对应的控制字A位
        mBtnInject.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String str = mBtnInject.getText().toString();
				// The button text acts as the toggle state: while it shows the stop-injection
				// label, a press sets 0x10; after a successful send mHandler changes the label, so
				// the next press clears it. Both paths also drop the zero and debug bits, keeping
				// only the ignition bit.
				if(str.equals(getString(R.string.modify_stop_inject)))
					controlWordA = 16 | (controlWordA & 0x00000020);
				else
					controlWordA = controlWordA & 0x00000020;
				ActivityParamModify.SendContrWordAThread wordAThread =  new ActivityParamModify.SendContrWordAThread();
				wordAThread.start();
			}	    	
        });
        
        //点火阀开闭，即设置/清除对应的控制字A位
        mBtnIgnit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String str = mBtnIgnit.getText().toString();
				// Mirrors the injector toggle with bit 0x20, keeping only the injector bit 0x10.
				if(str.equals(getString(R.string.modify_stop_ignit)))
					controlWordA = 32 | (controlWordA & 0x00000010);
				else
					controlWordA = controlWordA & 0x00000010;
				ActivityParamModify.SendContrWordAThread wordAThread =  new ActivityParamModify.SendContrWordAThread();
				wordAThread.start();
			}	    	
        });
        
        //调试模式
        mBtnDebug.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The result never has bits 0x01 to 0x04 set, so on success mHandler reaches the
				// 0x08 branch and opens ActivityDebugMode.
				controlWordA = 8 | (controlWordA & 0x00000030);
				ActivityParamModify.SendContrWordAThread wordAThread =  new ActivityParamModify.SendContrWordAThread();
				wordAThread.start();
			}	    	
        });
        
        mSpinner0 = (Spinner)findViewById(R.id.spinner0_param);	
        mSpinner1 = (Spinner)findViewById(R.id.spinner1_param);
        mSpinner3 = (Spinner)findViewById(R.id.spinner3_param);
		
		/////////////////HashMap针对spinner部分数据的封装///////////////////
		List<Map<String ,Object>> data0 = new ArrayList<Map<String ,Object>>();
		Map<String,Object> map00 = new HashMap<String,Object>();
		map00.put("text", "1200");
		Map<String,Object> map01 = new HashMap<String,Object>();
		map01.put("text", "1300");
		Map<String,Object> map02 = new HashMap<String,Object>();
		map02.put("text", "1400");
		Map<String,Object> map03 = new HashMap<String,Object>();
		map03.put("text", "1500");
		Map<String,Object> map04 = new HashMap<String,Object>();
		map04.put("text", "1600");
		Map<String,Object> map05 = new HashMap<String,Object>();
		map05.put("text", "1700");
		Map<String,Object> map06 = new HashMap<String,Object>();
		map06.put("text", "1800");
		Map<String,Object> map07 = new HashMap<String,Object>();
		map07.put("text", "1900");
		Map<String,Object> map08 = new HashMap<String,Object>();
		map08.put("text", "2000");
		data0.add(map00);
		data0.add(map01);
		data0.add(map02);
		data0.add(map03);
		data0.add(map04);
		data0.add(map05);
		data0.add(map06);
		data0.add(map07);
		data0.add(map08);
		
		List<Map<String ,Object>> data1 = new ArrayList<Map<String ,Object>>();
		Map<String,Object> map10 = new HashMap<String,Object>();
		map10.put("text", getString(R.string.modify_spinner0_content1));
		Map<String,Object> map11 = new HashMap<String,Object>();
		map11.put("text", getString(R.string.modify_spinner0_content2));
		Map<String,Object> map12 = new HashMap<String,Object>();
		map12.put("text", getString(R.string.modify_spinner0_content3));
		data1.add(map10);
		data1.add(map11);
		data1.add(map12);
		
		List<Map<String ,Object>> data3 = new ArrayList<Map<String ,Object>>();
		Map<String,Object> map30 = new HashMap<String,Object>();
		map30.put("text", getString(R.string.modify_spinner1_content1));
		Map<String,Object> map31 = new HashMap<String,Object>();
		map31.put("text", getString(R.string.modify_spinner1_content2));
		Map<String,Object> map32 = new HashMap<String,Object>();
		map32.put("text", getString(R.string.modify_spinner1_content3));
		Map<String,Object> map33 = new HashMap<String,Object>();
		map33.put("text", getString(R.string.modify_spinner1_content4));
		data3.add(map30);
		data3.add(map31);
		data3.add(map32);
		data3.add(map33);
		//SimpleAdapter就是通过上面的List<Map<String,Object>> data和下面数组相映射，数组存放的是要显示数据的key
		SimpleAdapter simpleAdapter0 = new SimpleAdapter(this,data0,R.layout.item_text_center,new String[]{"text"},new int[]{R.id.Item_Text_text_only_center});
		SimpleAdapter simpleAdapter1 = new SimpleAdapter(this,data1,R.layout.item_text_center,new String[]{"text"},new int[]{R.id.Item_Text_text_only_center});
		SimpleAdapter simpleAdapter3 = new SimpleAdapter(this,data3,R.layout.item_text_center,new String[]{"text"},new int[]{R.id.Item_Text_text_only_center});
		
		//第一个Spinner
		mSpinner0.setAdapter(simpleAdapter0);
		//默认显示item
		mSeleRpm = 0;
		//表示第一个选项被选上
		mSpinner0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){		//listView和spinner都可以创建OnItemSelectedListener，注意区分
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// parent 就是这个spinner ，view就是spinner拉开来的option
				// The position is an index into data0, not a speed. The write threads convert it.
				mSeleRpm = position;		//position表示选中的那个option
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//第二个Spinner
		mSpinner1.setAdapter(simpleAdapter1);
		mSeleMode = 0;
		mSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// parent 就是这个spinner ，view就是spinner拉开来的option
				// The index 0..2 is sent as runMode.
				mSeleMode = position;	
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//第四个Spinner
		mSpinner3.setAdapter(simpleAdapter3);
		mSeleTime = 0;
		mSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// parent 就是这个spinner ，view就是spinner拉开来的option
				// The index 0..3 is sent as stopTime.
				mSeleTime = position;	
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
        //注册广播接收器，收到状态更新时刷新工具状态表格
        msgReceiver=new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
        registerReceiver(msgReceiver, intentFilter);
        
        // Runs last because setSelection needs the spinners' adapters to be in place already.
        UpdateUserView();
    }
    
    //注销动态注册的接收器
    @Override
    public void onDestroy(){
    	// Pairs with the registerReceiver call in onCreate so the receiver is not left registered
    	// after this activity ends.
    	unregisterReceiver(msgReceiver);
        super.onDestroy();
    }
    
    private class beginReadThread extends Thread {
		public void run() {
			MyApp app = (MyApp) getApplication();
			// An int result where 0 counts as success and any other value as failure.
			int res = app.m_ble_com_api.getEcuState();
			if(res != 0){
				mHandler.obtainMessage(PARAM_READ_FAILURE).sendToTarget();//发送空消息
			}else{
				mHandler.obtainMessage(PARAM_READ_SUCCESS).sendToTarget();//发送空消息
			}
		}
	}
    
  //零点校正/喷油阀开闭/点火阀开闭
    private class SendContrWordAThread extends Thread {
		public void run() {
			MyApp app = (MyApp) getApplication();
			// Sends whatever controlWordA holds when the thread runs; the click handlers set it
			// just before they start the thread.
			boolean res = app.m_ble_com_api.sendContrWordA(controlWordA);
			if(res != true){
				mHandler.obtainMessage(PARAM_WRITE_CONTROL_A_FAILURE).sendToTarget();//发送空消息
			}else{
				mHandler.obtainMessage(PARAM_WRITE_CONTROL_A_SUCCESS).sendToTarget();//发送空消息
			}
		}
	}
    
    private class beginModifyThread extends Thread {
		public void run() {
			// Flag 0x00 selects the RAM write; this thread is otherwise identical to
			// beginModifyFlashThread, which passes 0x01.
			byte writeFlag = 0x00;
			MyApp app = (MyApp) getApplication();
			// Turns the spinner index back into a speed, e.g. index 3 gives 3·100 + 1200 = 1500.
			goalRpm = mSeleRpm*100+1200;
			runMode = (byte)mSeleMode;
			controlMode = 0x00;
			stopTime = (byte)mSeleTime;
			// Packs runMode into bits 0–1, controlMode (always 0 here) into bits 2–3 and stopTime
			// from bit 4, e.g. mode 2 and time 3 give 2 | 0 | 48 = 50.
			controlWordB = (runMode<<0) | (controlMode<<2) | (stopTime<<4);
			boolean res = app.m_ble_com_api.sendModifiedParam(goalRpm, controlWordB,writeFlag);
			if(res != true){
				mHandler.obtainMessage(PARAM_WRITE_FAILURE).sendToTarget();//发送空消息
			}else{
				mHandler.obtainMessage(PARAM_WRITE_SUCCESS).sendToTarget();//发送空消息
			}
		}
	}
    
    private class beginModifyFlashThread extends Thread {
		public void run() {
			// Same values as the RAM write; only the flag differs.
			byte writeFlag = 0x01;
			MyApp app = (MyApp) getApplication();
			goalRpm = mSeleRpm*100+1200;
			runMode = (byte)mSeleMode;
			controlMode = 0x00;
			stopTime = (byte)mSeleTime;
			controlWordB = (runMode<<0) | (controlMode<<2) | (stopTime<<4);
			boolean res = app.m_ble_com_api.sendModifiedParam(goalRpm, controlWordB,writeFlag);
			if(res != true){
				mHandler.obtainMessage(PARAM_WRITE_FLASH_FAILURE).sendToTarget();//发送空消息
			}else{
				mHandler.obtainMessage(PARAM_WRITE_FLASH_SUCCESS).sendToTarget();//发送空消息
			}
		}
	}
    
    //复用的UI更新函数，为了让修改参数后,也能根据需要显示相应的参数的设置
    private void UpdateUserView(){
    	// Copies the current values out of MyApp and maps each one back to a spinner position,
    	// falling back to position 0 with a toast when the value is outside the spinner's range.
    	MyApp app = (MyApp) getApplication();
    	goalRpm = app.goalRpm;
		runMode = app.runMode;
		controlMode = app.controlMode;
		stopTime = app.fastStopTime;
    	//解析参数
		mSeleRpm = (goalRpm-1200)/100;
    	if(mSeleRpm<0 || mSeleRpm>8){
    		mSeleRpm = 0;
    		Toast.makeText(getApplicationContext(), getString(R.string.modify_tip17), Toast.LENGTH_SHORT).show();
    	}
        // setSelection also triggers the spinner's listener, which stores the same position again.
        mSpinner0.setSelection(mSeleRpm, true);
        
    	mSeleMode = (int)(runMode);
    	if(mSeleMode<0 || mSeleMode>2){
    		mSeleMode = 0;
    		Toast.makeText(getApplicationContext(), getString(R.string.modify_tip18), Toast.LENGTH_SHORT).show();
    	}
        mSpinner1.setSelection(mSeleMode, true);
        
    	mSeleTime = (int)(stopTime);
    	if(mSeleTime<0 || mSeleTime>3){
    		mSeleTime = 0;
    		Toast.makeText(getApplicationContext(), getString(R.string.modify_tip19), Toast.LENGTH_SHORT).show();
    	}
        mSpinner3.setSelection(mSeleTime, true);
    }
    
    //UI更新
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {             
	        MyApp app = (MyApp) getApplication();
			switch (msg.what) {
			case PARAM_WRITE_FAILURE:			//写到ram失败
				Toast.makeText(getApplicationContext(), getString(R.string.modify_tip1), Toast.LENGTH_SHORT).show();
				break;
			case PARAM_WRITE_SUCCESS:			//写到ram成功
				Toast.makeText(getApplicationContext(), getString(R.string.modify_tip2), Toast.LENGTH_SHORT).show();
				// Only a confirmed write moves the staged values into MyApp; the broadcast then
				// makes every registered receiver, including this screen's grid, show the new run
				// mode.
				app.goalRpm = goalRpm;
				app.runMode = runMode;
				app.controlMode = controlMode;
				app.fastStopTime = stopTime;
				Intent intent=new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");//自定义一个广播,通知界面更新内容
				sendBroadcast(intent);
				break;
			case PARAM_READ_FAILURE:			//读取ECU data区参数失败
				Toast.makeText(getApplicationContext(), getString(R.string.modify_tip5), Toast.LENGTH_SHORT).show();
				break;
			case PARAM_READ_SUCCESS:			//读取ECU data区参数成功
				Toast.makeText(getApplicationContext(), getString(R.string.modify_tip6), Toast.LENGTH_SHORT).show();
				// Reloads the spinners from MyApp so the screen reflects the values held there
				// after the read.
				UpdateUserView();
				break;
			case PARAM_WRITE_CONTROL_A_FAILURE:			//控制字A设置失败
				String strDisp;
				// The message follows the lowest set bit from 0x01 to 0x08 in order; a word with
				// only the injector or ignition bits falls through to the last message.
				if((controlWordA&0x01)==0x01)
				    strDisp = getString(R.string.modify_tip7);
				else if((controlWordA&0x02)==0x02)
					strDisp = getString(R.string.modify_tip8);
				else if((controlWordA&0x04)==0x04)
					strDisp = getString(R.string.modify_tip9);
				else if((controlWordA&0x08)==0x08)
					strDisp = getString(R.string.modify_tip10);
				else
					strDisp = getString(R.string.modify_tip11);
				Toast.makeText(getApplicationContext(), strDisp, Toast.LENGTH_SHORT).show();
				break;
			case PARAM_WRITE_CONTROL_A_SUCCESS:			//控制字A设置成功
				String strDisp1;
				if((controlWordA&0x01)==0x01){
				    strDisp1 = getString(R.string.modify_tip12);
				    Toast.makeText(getApplicationContext(), strDisp1, Toast.LENGTH_SHORT).show();
				}
				else if((controlWordA&0x02)==0x02){
					strDisp1 = getString(R.string.modify_tip13);
					Toast.makeText(getApplicationContext(), strDisp1, Toast.LENGTH_SHORT).show();
				}

				else if((controlWordA&0x04)==0x04){
					strDisp1 = getString(R.string.modify_tip14);
					Toast.makeText(getApplicationContext(), strDisp1, Toast.LENGTH_SHORT).show();
				}

				else if((controlWordA&0x08)==0x08){ //switch to debug mode
					Intent it = new Intent(ActivityParamModify.this,ActivityDebugMode.class);
					startActivity(it);
				}

				else{
					// Each label shows the opposite action: with 0x10 set the injector button
					// offers the start action, which the click handler reads back as its toggle
					// state. Labels change only on this branch, so after a failed send they stay
					// as they were.
					if((controlWordA&0x10)==0x10)
						mBtnInject.setText(getString(R.string.modify_start_inject));
					else
						mBtnInject.setText(getString(R.string.modify_stop_inject));
					if((controlWordA&0x20)==0x20)
						mBtnIgnit.setText(getString(R.string.modify_start_ignit));
					else
						mBtnIgnit.setText(getString(R.string.modify_stop_ignit));

					strDisp1 = getString(R.string.modify_tip15);
					Toast.makeText(getApplicationContext(), strDisp1, Toast.LENGTH_SHORT).show();
				}
				break;
			case PARAM_WRITE_FLASH_FAILURE:			//写到flash失败
				Toast.makeText(getApplicationContext(), getString(R.string.modify_tip3), Toast.LENGTH_SHORT).show();
				break;
			case PARAM_WRITE_FLASH_SUCCESS: {			//写到flash成功
				Toast.makeText(getApplicationContext(), getString(R.string.modify_tip4), Toast.LENGTH_SHORT).show();
				app.goalRpm = goalRpm;
				app.runMode = runMode;
				app.controlMode = controlMode;
				app.fastStopTime = stopTime;
				Intent intent1=new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");//自定义一个广播,通知界面更新内容
				sendBroadcast(intent1);
				break;
			}
			default:
				break;
			}
		}
	};
    
	/**
	 * Six fixed status cells that read MyApp on every getView call, so refreshing the data set
	 * shows current values: 0 version, 1 connection, 2 login, 3 phone binding, 4 auto-lock, 5 run
	 * mode.
	 */
	private class ToolStateGridViewAdapter extends BaseAdapter {
		private Context mContext;

		public ToolStateGridViewAdapter(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			return 6;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		private class TextItemViewHolder {
			TextView state;
			TextView type;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyApp app = (MyApp) getApplication();
			View toolView;
			TextItemViewHolder holder;
			// Init Begin
			if (convertView == null) {
				toolView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_vertical1, null);
				holder = new TextItemViewHolder();
				holder.state = (TextView) toolView.findViewById(R.id.text_state);
				holder.type = (TextView) toolView.findViewById(R.id.text_type);
				toolView.setTag(holder);
				convertView = toolView;
			} else {
				toolView = convertView;
				holder = (TextItemViewHolder) toolView.getTag();
			}
			// Init End
			if(position == 1){	//工具连接状态
				if(app.m_cur_connect_ble_device == null)
					holder.state.setText(getString(R.string.state_name1_content1));			//未连接
				else
					holder.state.setText(getString(R.string.state_name1_content2));			//已连接
				holder.type.setText(getString(R.string.state_name1));
			}else if(position == 2){	//用户登录状态
				if(app.m_loginfo.isLogIn())
					holder.state.setText(getString(R.string.state_name2_content1));			//已登录
				else
					holder.state.setText(getString(R.string.state_name2_content2));			//未登录
				holder.type.setText(getString(R.string.state_name2));
			}else if(position == 3){	//防盗绑定手机状态
				if(app.m_isPhoneBind == 1)
				    holder.state.setText(getString(R.string.state_name3_content1));			//已绑定
				else if(app.m_isPhoneBind == 2)
					holder.state.setText(getString(R.string.state_name3_content2));			//未绑定
				else
					holder.state.setText(getString(R.string.state_content_other));			//未定义	
			    holder.type.setText(getString(R.string.state_name3));
			}else if(position == 4){	//智能自锁状态
				if(app.m_isAutoLockOpened == 1)
				    holder.state.setText(getString(R.string.state_name4_content1));			//已开启
				else if(app.m_isAutoLockOpened == 2)
					holder.state.setText(getString(R.string.state_name4_content2));			//已关闭
				else
					holder.state.setText(getString(R.string.state_content_other));			//未定义			
				holder.type.setText(getString(R.string.state_name4));
			}else if(position == 5){		//运行模式
				if(app.runMode == 0)			//动力
					holder.state.setText(getString(R.string.state_name5_content1));
				else if(app.runMode == 1)
					holder.state.setText(getString(R.string.state_name5_content2));
				else if(app.runMode == 2)
					holder.state.setText(getString(R.string.state_name5_content3));
				else
					holder.state.setText(getString(R.string.state_content_other));			//未定义
				holder.type.setText(getString(R.string.state_name5));
			}else if(position == 0){		//软件版本
				// A non-empty version needs at least eight characters; characters 0–3 and 4–7 are
				// shown on two lines.
				if(app.version.equals("")){
					holder.state.setText(getString(R.string.state_content_other));			//未定义	
				}else{
					String str = app.version.substring(0, 4);
					str += "\n";
					str += app.version.substring(4, 8);
					holder.state.setText(str);
				}
				holder.type.setText(getString(R.string.state_name0));
			}
			holder.state.setBackgroundResource(R.drawable.background); //用这个方法设置各自的背景颜色
			holder.type.setBackgroundResource(R.drawable.background);
		    // The state text of every cell is green while a user is logged in and grey otherwise.
		    if(app.m_loginfo.isLogIn()){
		    	holder.state.setTextColor(Color.rgb(0, 255, 0));
		    }else{
		    	holder.state.setTextColor(Color.GRAY);
		    }
		    holder.type.setTextColor(Color.rgb(255, 255, 255));
			return convertView;
		}
	}
    
    private int spToPx(int size) {

		Resources r = getResources();
		// Scales by the display's font scale and density, and the cast truncates the result to
		// whole pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, r.getDisplayMetrics());

	}
	
	// 用于定制UI的更新
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//定制UI更新
			adapter.notifyDataSetChanged();
		}
	}
    
}
