/*
 * Shows three measurement pages as tabs and relays incoming ECU state notices as broadcasts. Tab
 * switches go through TabManager, and updateTab restyles every tab and sets the bar title to the
 * current tab's label. A worker thread started in onCreate loops on the application's
 * m_RxEcuStateEvent; each successful wait posts MSG_RECEIVED to mHandler, which on the main thread
 * broadcasts ACTION_MEASURE_STATE_UPDATE_TEST. onDestroy clears the thread's run flag, so the loop
 * ends once its current wait returns.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ActivityTest extends FragmentActivity{

	/**
	 * Broadcast action sent once for each successful wait on the ECU state event.
	 */
	public static final String ACTION_MEASURE_STATE_UPDATE_TEST 
		= "com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE_TEST";
	private static final int MSG_RECEIVED = 0x00;
	private ImageView mBarImage;
	private TextView mBarText;
	private ActionBar mActionBar;
	private TabHost mTabHost;
	private TabManager  mTabManager;

	//消息处理中心
	private Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			// Runs on the main thread, since the Handler is built during activity construction
			// without a looper argument; the worker never broadcasts directly but posts
			// MSG_RECEIVED here.
			switch(msg.what){
			case MSG_RECEIVED:
				{
					//通知测量页面状态已更新
					Intent intent = new Intent(ACTION_MEASURE_STATE_UPDATE_TEST);
					sendBroadcast(intent);
				}
				break;
			default:
				break;
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		MyApp app=(MyApp)getApplication();
		super.onCreate(savedInstanceState);
		mActionBar=this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText=(TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
        // Initial title; updateTab replaces it with the selected tab's label right after the tabs
        // are built.
        mBarText.setText(ActivityTest.this.getString(R.string.title_test));
        mBarText.setTextColor(Color.rgb(255, 255, 255));
        mBarImage=(ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        setContentView(R.layout.activity_measure);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup must run before tabs are added when the TabHost is found by id rather than hosted
        // by a TabActivity.
        mTabHost.setup();
        mTabManager = new TabManager(this,mTabHost,R.id.realtabcontentMeasure);
        mTabManager.addTab(
        				mTabHost.newTabSpec("Fragment4")
        					.setIndicator(ActivityTest.this.getString(R.string.test_fragment1), 
        									getResources().getDrawable(android.R.drawable.ic_media_next)), 
        				FragmentMeasure4.class, 
        				null);
        mTabManager.addTab(
				mTabHost.newTabSpec("Fragment5")
					.setIndicator(ActivityTest.this.getString(R.string.test_fragment2), 
									getResources().getDrawable(android.R.drawable.ic_media_next)), 
				FragmentMeasure5.class, 
				null);
        mTabManager.addTab(
				mTabHost.newTabSpec("Fragment6")
					.setIndicator(ActivityTest.this.getString(R.string.test_fragment3), 
									getResources().getDrawable(android.R.drawable.ic_media_next)), 
				FragmentMeasure6.class, 
				null);
        // The first tab is selected and all tabs styled before the change listener is attached, so
        // this selection does not reach OnTabChangedListener.
        mTabHost.setCurrentTab(0);
	    updateTab(mTabHost);
	    mTabHost.setOnTabChangedListener(new OnTabChangedListener());
	    //tab标签等分
        DisplayMetrics dm =new DisplayMetrics();    
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth=dm.widthPixels;
        TabWidget tabWidget=mTabHost.getTabWidget();
        tabWidget.getChildCount();
        // Three fixed tabs matching the three addTab calls; each gets a third of the screen width
        // plus 3 pixels, e.g. 1080 pixels gives 363.
        for(int i=0;i<3;i++){
            tabWidget.getChildTabViewAt(i).setMinimumWidth((screenWidth)/3+3);
        }
        // The event is reset before the worker starts waiting on it.
        app.m_RxEcuStateEvent.resetEvent();
        meas_thread = new measureUpdateThread();
        meas_thread.start();
	}
	
	//tab槽的背景设置
	private void updateTab(TabHost tabHost) {
		// The current tab gets the grid background and bright blue text, the others a dark
		// background and white text; every label is 18sp serif italic.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextSize(18);
			Typeface tf = Typeface.SERIF;
			tv.setTypeface(tf, Typeface.ITALIC);
			if (tabHost.getCurrentTab() == i) {
				view.setBackgroundResource(R.drawable.grid_background);
				tv.setTextColor(this.getResources().getColorStateList(
						android.R.color.holo_blue_bright));
				// Bar title follows the selection: indexes 0, 1 and 2 map to the three tab label
				// strings.
				if(tabHost.getCurrentTab() == 0){
					this.mBarText.setText(ActivityTest.this.getString(R.string.test_fragment1));
				}
				else if(tabHost.getCurrentTab() == 1){
					this.mBarText.setText(ActivityTest.this.getString(R.string.test_fragment2));
				}
				else if(tabHost.getCurrentTab() == 2){
					this.mBarText.setText(ActivityTest.this.getString(R.string.test_fragment3));
				}
			} else {
				view.setBackgroundColor(Color.rgb(17, 34, 51));
				tv.setTextColor(this.getResources().getColorStateList(
						android.R.color.white));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		meas_thread.setStopState();
		super.onDestroy();
	}
	class OnTabChangedListener implements TabHost.OnTabChangeListener {
		/**
		 * Hands the change to TabManager first, then syncs the selection by tag and restyles so
		 * the highlight and bar title follow the new tab.
		 */
		public void onTabChanged(String tabId) {
			mTabManager.onTabChanged(tabId);
			mTabHost.setCurrentTabByTag(tabId);
			updateTab(mTabHost);
		}
	}
	//更新每页的UI显示
	private measureUpdateThread meas_thread;
	private class measureUpdateThread extends Thread{
		/**
		 * volatile so the main thread's write in setStopState is seen by the loop.
		 */
		private volatile boolean isRun=true;
		public void setStopState(){ isRun=false;}
		@Override
		public void run() {
			MyApp app=(MyApp)getApplication();
			while(isRun==true){
				// The flag is rechecked only after waitEvent returns, so stopping takes effect
				// after the current wait; each true result posts exactly one message.
				boolean waitRes = app.m_RxEcuStateEvent.waitEvent(1);
				if( waitRes == true )
				{
					mHandler.obtainMessage(MSG_RECEIVED).sendToTarget();
				}
			}
		}
	}
}
