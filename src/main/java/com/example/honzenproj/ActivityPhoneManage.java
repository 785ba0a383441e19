/*
 * Shows a one-row settings list whose switch turns the phone-to-vehicle binding on or off. The
 * row's checked state comes from the application-wide m_isPhoneBind value, where 1 means bound. A
 * tap on the switch records its new checked state in the shared field state and starts a
 * background thread that sends the change through the application's m_ble_com_api. That thread
 * reports back through mHandler, which either updates m_isPhoneBind and broadcasts a state-update
 * intent, or redraws the list so the switch returns to the stored value.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityPhoneManage extends Activity {

	private ActionBar mActionBar;
	private TextView mBarText;
	private ImageView mBarImage;
	/**
	 * Checked state of the switch at the last tap; lvSwitchListener writes it on the UI thread,
	 * and each bindModeModifyThread copies it when constructed.
	 */
	private boolean state;
	/**
	 * Message codes for mHandler: MODIFY_SUCCESS carries the sent Boolean in obj, and
	 * MODIFY_FAILURE carries nothing.
	 */
	private static final int MODIFY_FAILURE = 1;
	private static final int MODIFY_SUCCESS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		
		mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText("手机绑定管理");
		
		mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setContentView(R.layout.activity_phone_manager);
		
		mListView = (ListView) findViewById(R.id.ListView_Phone_Manage);
		adapter = new PhoneManageListViewAdapter(this);
		mListView.setAdapter(adapter);
	}
	
	ListView mListView;
	private PhoneManageListViewAdapter adapter;
	
	private class PhoneManageListViewAdapter extends BaseAdapter {

		private Context mContext;
		
		public PhoneManageListViewAdapter(Context context) 
		{
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// Exactly one row, so getView only sees position 0, and the position switches below
			// have a single live case.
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
		
		private class ItemViewHolder
	    {
	        TextView name;
	        TextView note;
	        ImageView image;
	        Switch  switcher;
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyApp app = (MyApp) getApplication();
			ItemViewHolder mViewHolder;
			
			if( convertView == null )
			{
				// Rows are recycled through the holder tag, so every value set below must be set
				// on each call; the checked state is reassigned from m_isPhoneBind every time for
				// that reason.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image_text_text_switch, null);
				
				mViewHolder = new ItemViewHolder();
				mViewHolder.name = (TextView) convertView.findViewById(R.id.Item_Name);
				mViewHolder.note = (TextView) convertView.findViewById(R.id.Item_Note);
				mViewHolder.image = (ImageView) convertView.findViewById(R.id.Item_Image);
				mViewHolder.switcher = (Switch) convertView.findViewById(R.id.Item_Switch);
				
				convertView.setTag(mViewHolder);
			}
			else
			{
				mViewHolder = (ItemViewHolder) convertView.getTag();
			}
			
			if( position == 0 )
			{
				mViewHolder.name.setText("手机与车辆绑定");
				mViewHolder.note.setText("建议开启以提高安全性");
				// Any value other than 1, including 2 after a successful unbind, shows the switch
				// off.
				if( app.m_isPhoneBind == 1 )
				{
					mViewHolder.switcher.setChecked(true);
				}
				else
				{
					mViewHolder.switcher.setChecked(false);
				}
			}
			
			mViewHolder.name.setTextSize(15);
			mViewHolder.note.setTextColor(Color.GRAY);
			// A new listener is attached on every bind so the row position travels with it.
			mViewHolder.switcher.setOnClickListener( new lvSwitchListener(position) );
			
			return convertView;
		}
		
		class lvSwitchListener implements View.OnClickListener
    	{
    		private int position;
    		
    		lvSwitchListener(int pos)
    		{
    			position = pos;
    		}
    		
    		@Override
    		public void onClick(View v) 
    		{
    			// The listener sits on the switch itself, and findViewById matches a view's own
    			// id, so swi is v; the Switch toggles before onClick runs, so isChecked is the
    			// newly requested state.
    			Switch swi = (Switch) v.findViewById(R.id.Item_Switch);
    			state = swi.isChecked();
    			
    			switch( position )
    			{
    			case 0:
    				bindModeModifyThread modifyThread = new bindModeModifyThread();
    				modifyThread.start();
    				break;
    			}
    		}
    	}
	}
	
	private class bindModeModifyThread extends Thread
	{
		// The value sent, kept apart from a later click.
		private final boolean bindState = state;
		
		@Override
		public void run()
		{
			MyApp app = (MyApp) getApplication();
			
			// Unbinding sends one command; binding first sends the phone IMEI and only sends the
			// bind command if that succeeded, so a failure at either step posts MODIFY_FAILURE.
			if( bindState == false )
			{
				boolean res = app.m_ble_com_api.sendModifyBindMode(false);
				
				if( res == false )
				{
					mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(MODIFY_SUCCESS, bindState).sendToTarget();
				}
			}
			else
			{
				// 开启绑定前先发送手机IMEI
				boolean res = app.m_ble_com_api.sendPhoneIMEI();
				
				if( res == false )
				{
					mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
				}
				else
				{
					if( app.m_ble_com_api.sendModifyBindMode(true) == false )
					{
						mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
					}
					else
					{
						mHandler.obtainMessage(MODIFY_SUCCESS, bindState).sendToTarget();
					}
				}
			}
		}
	}
	
	/**
	 * Created with the activity on its thread, so handleMessage runs on the UI thread and may
	 * touch views and apply what the worker posted.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			MyApp app = (MyApp) getApplication();
			
			switch( msg.what )
			{
			case MODIFY_SUCCESS:
				// obj is the Boolean the worker sent: true maps to m_isPhoneBind 1, false to 2.
				if( (Boolean)msg.obj == true )
				{
					app.m_isPhoneBind = 1;
				}
				else
				{
					app.m_isPhoneBind = 2;
				}
				// Announces the changed binding state under this action name before the success
				// toast.
				Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
				sendBroadcast(intent);
				Toast.makeText( getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
				break;
			case MODIFY_FAILURE:
				// Redraws the row from the unchanged m_isPhoneBind, so the switch returns to the
				// state it showed before the tap.
				adapter.notifyDataSetChanged();
				Toast.makeText( getApplicationContext(), "设置失败，请检查通讯链路", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
}
