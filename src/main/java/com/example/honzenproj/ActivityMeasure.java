/*
 * Hosts three measurement fragment tabs under a custom back-title bar, and runs a background
 * thread that turns events from mApp.m_RxEcuStateEvent into broadcasts. onCreate builds the tabs
 * through TabManager, styles them with updateTab and widens the tab headers to a third of the
 * screen. It then resets the event and starts measureUpdateThread. The thread waits on that event
 * in a loop and, while bIsInMeasureState is true, posts MSG_RECEIVED to mHandler, which sends
 * ACTION_MEASURE_STATE_UPDATE on the UI thread. The overflow menu toggles bIsInMeasureState, and
 * onDestroy tells the thread to stop.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ActivityMeasure extends FragmentActivity {

	private static final int MSG_RECEIVED = 0;

	/**
	 * Intent action broadcast each time the polling thread reports an event while measuring.
	 */
	public static final String ACTION_MEASURE_STATE_UPDATE = "com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE";

	private MenuItem menuMeasure;
	private MenuItem menuRemote;
	private ActionBar mActionBar;
	private TextView mBarText;
	private ImageView mBarImage;
	private TabHost mTabHost;
	private TabManager mTabManager;

	/**
	 * Written from menu selections on the UI thread and read by the polling thread; while it is
	 * false, events still end a wait but no broadcast is sent.
	 */
	private boolean bIsInMeasureState;

	private measureUpdateThread meas_thread;

	/**
	 * Bound to the main thread, so the broadcast is sent from the UI thread rather than from
	 * measureUpdateThread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECEIVED:
				Intent intent = new Intent(ACTION_MEASURE_STATE_UPDATE);
				sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApp mApp = (MyApp)getApplication();
		super.onCreate(savedInstanceState);
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);


		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_measure));
		mBarText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityMeasure.this.finish();
			}
		});

		setContentView(R.layout.activity_measure);


		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		//添加Tab到选项卡的管理器                
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontentMeasure);
		mTabManager.addTab(mTabHost.newTabSpec("Fragment1")
				.setIndicator(getString(R.string.measure_fragment1),getResources().getDrawable(android.R.drawable.ic_dialog_info)),
				FragmentMeasure1.class, null);



		mTabManager.addTab(mTabHost.newTabSpec("Fragment2").setIndicator(getString(R.string.measure_fragment2),getResources().getDrawable(android.R.drawable.ic_menu_zoom)),
				FragmentMeasure2.class, null);



		mTabManager.addTab(mTabHost.newTabSpec("Fragment3").setIndicator(getString(R.string.measure_fragment3),getResources().getDrawable(android.R.drawable.ic_media_next)),
				FragmentMeasure3.class, null);

		// Tab 0 is selected before updateTab so that pass styles it as current and puts its label
		// in the bar title; the change listener is attached only afterwards.
		mTabHost.setCurrentTab(0);
		updateTab(mTabHost);
		mTabHost.setOnTabChangedListener(new OnTabChangedListener());

		DisplayMetrics dm = new DisplayMetrics();
		// 取得窗口属性
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		// 取得tabWidget
		TabWidget tabWidget = mTabHost.getTabWidget();
		// 设置tab标题width
		if (tabWidget.getChildCount() > 2) {
			// Each of the first three tabs gets a minimum width of a third of the screen plus 3
			// pixels, e.g. 1080 / 3 + 3 = 363; the count check above keeps the loop from asking
			// for a tab that does not exist.
			for (int i = 0; i < 3; i++) {
				tabWidget.getChildTabViewAt(i).setMinimumWidth(
						screenWidth / 3 + 3);
			}
		}		
		// Reset before the polling thread starts, so its first wait begins from a reset event.
		mApp.m_RxEcuStateEvent.resetEvent();
		bIsInMeasureState = true;
		
		meas_thread = new measureUpdateThread();
		meas_thread.start();
		
	}

	/**
	 * Restyles every tab on each call with 18sp serif italic titles: the selected one gets the
	 * grid background, bright blue text and its label as the bar title, the others a dark
	 * background and white text.
	 */
	private void updateTab(TabHost tabHost) {// 对Tab标签进行设置
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);// 获取标签上的文字对象
			// 控制标签上文字的属性
			tv.setTextSize(18);
			tv.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			if (tabHost.getCurrentTab() == i) {// 选中
				// 控制标签的背景属性
				view.setBackgroundResource(R.drawable.grid_background);
				// 控制标签上的文字颜色
				tv.setTextColor(this.getResources().getColorStateList(
						android.R.color.holo_blue_bright));
				if (tabHost.getCurrentTab() == 0)
					mBarText.setText(getString(R.string.measure_fragment1));
				else if (tabHost.getCurrentTab() == 1)
					mBarText.setText(getString(R.string.measure_fragment2));
				else if (tabHost.getCurrentTab() == 2)
					mBarText.setText(getString(R.string.measure_fragment3));
			} else {// 不选中
				view.setBackgroundColor(Color.rgb(0x11, 0x22, 0x33));
				tv.setTextColor(this.getResources().getColorStateList(
						android.R.color.white));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// An always-shown item with an empty title and id Menu.FIRST; onOptionsItemSelected has no
		// branch for it.
		MenuItem item1 = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "");
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Menu.FIRST is 1, so this submenu's id 2 equals Menu.FIRST + 1 and the measure item below
		// gets id Menu.FIRST + 2, i.e. 3.
		SubMenu moremenu = menu.addSubMenu(Menu.FIRST, 2, Menu.FIRST, "┇");

		menuMeasure = moremenu.add(Menu.FIRST + 1, Menu.FIRST + 2,Menu.FIRST + 1,getString(R.string.measure_start));
		MenuItem moremenuitem = moremenu.getItem();
		moremenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opening the submenu refreshes the measure item's title from the current state before the
		// list is shown: start when stopped, stop when measuring.
		if (id == Menu.FIRST + 1) {
			if (bIsInMeasureState == false) {
				menuMeasure.setTitle(getString(R.string.measure_start));
			} else {
				menuMeasure.setTitle(getString(R.string.measure_stop));
			}
		} else if (id == Menu.FIRST + 2) {
			// Choosing the measure item flips bIsInMeasureState; its title only changes the next
			// time the submenu is opened.
			if (bIsInMeasureState == false) {
				bIsInMeasureState = true;
			} else {
				bIsInMeasureState = false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Only clears the run flag; the thread leaves its loop after its current waitEvent call
		// returns, which may be after the activity is gone.
		meas_thread.setStopState();
		super.onDestroy();
	}

	class OnTabChangedListener implements TabHost.OnTabChangeListener {// 通过TabManager的tabId和TabHost的tag我们对Tab标签进行管理。

		public void onTabChanged(String tabId) {

			mTabManager.onTabChanged(tabId);
			mTabHost.setCurrentTabByTag(tabId);
			updateTab(mTabHost);// 更新Tab标签
		}
	}

	private class measureUpdateThread extends Thread{

		/**
		 * Volatile so the false written by onDestroy on the UI thread is seen by the polling loop.
		 */
		private volatile boolean isRun = true;
		public void setStopState() {
			isRun = false;
		}

		@Override
		public void run() {				
			MyApp mApp = (MyApp) getApplication();
			while(isRun){
				// Waits on the shared event with argument 1 and gets back whether it fired; each
				// return lets the loop check isRun again.
				boolean waitRes = mApp.m_RxEcuStateEvent.waitEvent(1);
				
				// Both must hold, so an event that fires while measurement is off is dropped.
				if(waitRes && bIsInMeasureState){
					mHandler.obtainMessage(MSG_RECEIVED).sendToTarget();
				}
				
			}					
		}

	}


}
