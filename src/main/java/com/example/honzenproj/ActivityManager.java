/*
 * Shows a two-row admin list whose rows start a background job that sends a lock or unlock command
 * through mApp.m_ble_com_api and then a logout code. A row click first checks that the user is
 * logged in, then stores the chosen direction in curLockOpera and starts managerLockThread. The
 * thread reports its result as a message to mHandler, which runs on the UI thread. So the app-wide
 * login and lock fields are reset, and the main-state broadcast is sent, from the UI thread rather
 * than from the worker. When either send returns false, only a failure toast is shown and app
 * state is left unchanged.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityManager extends Activity {
	private ActionBar mActionBar;
	private TextView mBarText;
	private ImageView mBarImage;
	/**
	 * Result codes passed from managerLockThread to mHandler in Message.what.
	 */
	private static final int OPER_SUCCESS=1;
	private static final int OPER_FAILURE=2;
	
	ListView	mListView;
	private ManagerListViewAdapter adapter;
	
	/**
	 * Set by the row click right before a worker is started; the worker reads it when it sends the
	 * lock command.
	 */
	private boolean curLockOpera;//true为上锁，false为解锁

	/**
	 * Created in a field initializer without a Looper argument, so it is bound to the thread that
	 * constructs the activity, the main thread; the worker's results are therefore handled on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			MyApp mApp = (MyApp) getApplication();
			switch (msg.what) {
			case OPER_SUCCESS:{
				// After both commands succeed, clears the stored address and code, marks the user
				// logged out, zeroes the auto-lock, phone-bind and lock-state flags, and then
				// broadcasts the main BLE state update action.
				mApp.m_loginfo.setAddrAndCode("", "");
				mApp.m_loginfo.setLogState(false);
				mApp.m_isAutoLockOpened = 0;
				mApp.m_isPhoneBind = 0;
				mApp.m_isInLockState = 0;
				Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
				sendBroadcast(intent);				
				Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
			}				
				break;				
			// Sent when either command returns false; no app state is changed.
			case OPER_FAILURE:
				Toast.makeText(getApplicationContext(), "操作失败，请检查通讯链路", Toast.LENGTH_SHORT).show();
				break;		
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		
		mActionBar.setCustomView( R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		
		
		mBarText.setText("管理员");

		mBarText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityManager.this.finish();
			}	
		});
		
		
		setContentView(R.layout.activity_manager);
		mListView = (ListView) findViewById(R.id.ListView_Manager);
		adapter = new ManagerListViewAdapter(this);
		
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(0x1e, 0x1e, 0x1e));
		
		
		// Rows 0 and 1 differ only in the value stored in curLockOpera; a logged-out user gets a
		// toast and no thread is started.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyApp mApp = (MyApp) getApplication();	
				if(position == 0){
					if(mApp.m_loginfo.isLogIn() == false){
						Toast.makeText(getApplicationContext(), "请先登录后再进行操作", Toast.LENGTH_SHORT).show();
					}else{
						curLockOpera = true;//上锁
						managerLockThread thread = new managerLockThread();
						thread.start();					
					}								
				}else if(position == 1){
					if(mApp.m_loginfo.isLogIn() == false){
						Toast.makeText(getApplicationContext(), "请先登录后再进行操作", Toast.LENGTH_SHORT).show();
					}else{
						curLockOpera = false;//开锁
						managerLockThread thread = new managerLockThread();
						thread.start();					
					}					
				}

			}
		});
	}
	
	/**
	 * Fixed two-row adapter; getItem and getItemId both return the position itself.
	 */
	private class ManagerListViewAdapter extends BaseAdapter{
		private Context mContext;
		
		public ManagerListViewAdapter(Context context){
			mContext = context;
		}

		public int getCount() {
			return  2;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// Inflates a row only when no recycled view is given, caching its child views in a
			// holder stored as the tag so later calls skip the findViewById lookups.
			if(convertView ==  null){
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image_text_text_image,null);
				
				holder = new ItemViewHolder();

				holder.name = (TextView)convertView.findViewById(R.id.Item_Name);
				holder.note = (TextView)convertView.findViewById(R.id.Item_Note);
				holder.left_image = (ImageView)convertView.findViewById(R.id.Item_Image_Left);
				holder.right_image = (ImageView)convertView.findViewById(R.id.Item_Image_Right);
				convertView.setTag(holder);
				
			}else{
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			// Texts are chosen by position, while size, colors, bold and the hidden right icon are
			// set on every call, so a recycled row always gets the same styling.
			if(position == 0){
				holder.name.setText("临时上锁");
				holder.note.setText("上锁后软件自动注销登录以保证安全");
			}else if(position == 1){
				holder.name.setText("临时解锁");
				holder.note.setText("上锁后软件自动注销登录以保证安全");				
			}

			holder.name.setTextSize(20);
			holder.note.setTextColor(Color.GRAY);
			//右侧图标不显示
			holder.right_image.setVisibility(View.GONE);
			
			holder.name.setTextColor(Color.WHITE);
			TextPaint tp = holder.name.getPaint();
			tp.setFakeBoldText(true);        
			
			return convertView;
		}
		private class ItemViewHolder{
			TextView name;
			TextView note;
			ImageView left_image;
			ImageView right_image;
		}

	}

	/**
	 * Runs the two commands in order on a background thread, stops at the first one that returns
	 * false, and posts one result message to mHandler.
	 */
	private class managerLockThread extends Thread{
		@Override
		public void run() {
			MyApp mApp = (MyApp) getApplication();
			boolean res = mApp.m_ble_com_api.sendLockCommand(curLockOpera);
			if(res == false){
				mHandler.obtainMessage(OPER_FAILURE).sendToTarget();					
				return;	
			}else{
				// The logout code is sent only after the lock command succeeded; if it then fails,
				// the failure is reported even though the lock command already went through.
				res = mApp.m_ble_com_api.sendLogOutCode();
				if(res == false){
					mHandler.obtainMessage(OPER_FAILURE).sendToTarget();					
					return;				
				}
			}
			mHandler.obtainMessage(OPER_SUCCESS).sendToTarget();		
		}
	}
	
}
