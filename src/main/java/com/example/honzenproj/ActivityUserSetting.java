/*
 * Settings screen with a single smart-lock switch and an exit button. Tapping the switch reads its
 * checked state into the shared state field and starts lockModeModifyThread, which sends the new
 * mode through the application's m_ble_com_api off the main thread and posts the outcome to
 * mHandler. On success the handler records the mode in m_isAutoLockOpened (1 on, 2 off) and
 * broadcasts a main BLE state update; on failure it redraws the list so getView resets the switch
 * from the stored value. The exit button, after confirmation, clears the saved login and device
 * preferences and relaunches MainActivity with an exit flag.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityUserSetting extends Activity{
	private static final int MODIFY_FAILURE = 1;
	private static final int MODIFY_SUCCESS = 2;
	private ActionBar mActionBar;
	private TextView mBarText;
	/**
	 * Checked state of the switch at the last click, written on the main thread and copied by each
	 * new lockModeModifyThread.
	 */
	private boolean state;
	private Button mButton;
	private ImageView mBarImage;
	private ListView mListView;
	private UserSettingListViewAdapter adapter;
    /**
     * Built on the main thread during construction, so results posted by the worker thread are
     * applied on the main thread.
     */
    final private Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			MyApp app = (MyApp)getApplication();
			switch(msg.what){
			case MODIFY_FAILURE:
				// Redraw so getView sets the switch back from m_isAutoLockOpened, which still
				// holds the old mode.
				adapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), "智能锁定模式修改失败", Toast.LENGTH_SHORT).show();
				break;
			case MODIFY_SUCCESS:
			{
				// obj is the lockState value boxed by lockModeModifyThread; true stores 1 and
				// false stores 2, the values getView reads, where only 1 shows as checked.
				if((Boolean)msg.obj){
					app.m_isAutoLockOpened = 1;
				}
				else{
					app.m_isAutoLockOpened = 2;
				}
				// Broadcast so receivers of the main BLE state action can pick up the new mode.
				Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
				sendBroadcast(intent);
				Toast.makeText(getApplicationContext(), "智能锁定模式修改成功", Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		MyApp app = (MyApp)getApplication();
		super.onCreate(savedInstanceState);
		mActionBar=this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText=(TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
        mBarText.setText("设置");
        mBarImage=(ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        setContentView(R.layout.activity_user_setting);
        mListView = (ListView)findViewById(R.id.ListView_User_Setting);
        adapter = new UserSettingListViewAdapter(this);
        mListView.setAdapter(adapter);
        
        mButton = (Button)findViewById(R.id.Button_UserSetting);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ActivityUserSetting.this).setTitle("退出") 
				.setMessage("确定退出应用程序吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() { 

					@Override 
					public void onClick(DialogInterface dialog, int which) { 
						//清空保存的登录信息
						SharedPreferences.Editor mEditor = app.mPreferences.edit();
						// Blank the four saved login and device keys; commit writes them
						// synchronously before MainActivity is started.
						mEditor.putString("default_log_addr", "");
						mEditor.putString("default_log_code", "");
						mEditor.putString("default_device_addr", "");
						mEditor.putString("default_device_name", "");
						mEditor.commit();
						//退出应用程序
						Intent intent = new Intent(ActivityUserSetting.this,MainActivity.class);
						// MainActivity is relaunched carrying exit=true; this activity is not
						// finished here.
						intent.putExtra("exit", true);
						startActivity(intent);
					} 

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() { 
					@Override 
					public void onClick(DialogInterface dialog, int which) { 
						
					} 
				}).show();
			}
		});
	}
	private class UserSettingListViewAdapter extends BaseAdapter {

		private Context mContext;

		public UserSettingListViewAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// One row only, so getView is asked just for position 0.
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
		
		private class ItemViewHolder {
			TextView name;
			TextView note;
			ImageView image;
			Switch switcher;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyApp app = (MyApp)getApplication();
			ItemViewHolder holder;
			// Inflate and cache the row's views on first use; a recycled row gets its holder back
			// from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_image_text_text_switch, null);
				holder = new ItemViewHolder();
				
				holder.name = (TextView) convertView
						.findViewById(R.id.Item_Name);
				holder.note = (TextView) convertView
						.findViewById(R.id.Item_Note);
				holder.image = (ImageView)convertView
						.findViewById(R.id.Item_Image);
				holder.switcher = (Switch)convertView
						.findViewById(R.id.Item_Switch);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			if (position == 0) {
				holder.name.setText("智能锁定模式");
				holder.note.setText("开启后，车辆将进行自动上锁和解锁");
				// Only the value 1 shows as on; 2, or any other value, shows as off.
				if( app.m_isAutoLockOpened == 1 ){
					holder.switcher.setChecked( true );
				}
				else{
					holder.switcher.setChecked( false );
				}
			} 
			holder.name.setTextSize(15);
			holder.note.setTextColor(Color.GRAY);
			// A new listener is attached on every bind so it carries the current position.
			holder.switcher.setOnClickListener(new lvSwitchListener(position));
			return convertView;
		}
		class lvSwitchListener implements View.OnClickListener{
			private int position;
			lvSwitchListener(int pos){
				position=pos;
			}
			@Override
			public void onClick(View v) {
				// v is the Switch itself, and View.findViewById also matches the view's own id, so
				// this returns the clicked switch.
				Switch swi=(Switch)v.findViewById(R.id.Item_Switch);
				// Read on the main thread before the thread is created, because
				// lockModeModifyThread copies state in its field initializer.
				state = swi.isChecked();
				switch(position){
					case 0:
						{
						//发送设置车辆锁定模式协议
							Thread modifyThread = new lockModeModifyThread();
							modifyThread.start();
						}
						break;
				}
			}
		}
	}
	private class lockModeModifyThread extends Thread{
		// The value sent, kept apart from a later click.
		private final boolean lockState = state;

		@Override
		public void run() {
			MyApp app = (MyApp)getApplication();
			// Blocking send off the main thread; its boolean result picks which message is posted.
			boolean res = app.m_ble_com_api.sendModifyLockMode(lockState);
			if( res == false ){
				mHandler.obtainMessage(MODIFY_FAILURE).sendToTarget();
			}
			else{
				// lockState is autoboxed into msg.obj so the handler stores the mode that was
				// actually sent.
				mHandler.obtainMessage(MODIFY_SUCCESS, lockState).sendToTarget();
			}
		}
	}
}
