/*
 * Shows a four-row settings list and turns row taps and switch changes into device calls on worker
 * threads, whose results come back through mHandler. Rows 0 and 1 run an IMEI check, which is
 * skipped when m_isPhoneBind is 2, and open a password screen on success. Row 2's switch sends the
 * lock mode right away. Row 3's switch first opens ActivityPhoneChecking, and onRestart sends the
 * bind change only if phoneSetUpdate became true meanwhile. Switch rows are drawn from the values
 * held in MyApp, so after a failure a redraw restores each switch.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityModifyPassWord extends Activity{   //修改镇宅密码
	
	/**********bar***********/
    private ActionBar mActionBar;
    private TextView mBarText;
    private ImageView mBarImage;
    
	/**********list***********/
    ListView mListView;
    /**
     * Redrawn by mHandler after every device result and by onRestart, so the switches are re-read
     * from the values stored in MyApp.
     */
    private PasswordManagerListViewAdapter adapter;
    
    /************开关操作用的***********/
    private boolean isClicked;
    /**
     * isClicked is false only while code sets a switch itself, so the check listener ignores that
     * change instead of sending it to the device. state holds the switch value the user last asked
     * for; each worker thread keeps its own copy from when it was made and hands it to mHandler.
     */
    private boolean state;
    
    /***************重要信息确认码****************/
    private static final int IMEI_CHECK_FAILURE = 0;
    /**
     * Message codes that the worker threads post to mHandler; handleMessage switches on them, so
     * each must stay distinct.
     */
    private static final int IMEI_CHECK_SUCCESS_1 = 1;
    private static final int IMEI_CHECK_SUCCESS_2 = 2;
    private static final int IMEI_CHECK_SUCCESS_3 = 3;
    private static final int IMEI_CHECK_SUCCESS_4 = 4;
    
    private static final int LOCK_MODE_MODIFY_FAILURE = 5;
    private static final int LOCK_MODE_MODIFY_SUCCESS = 6;
    
    private static final int BIND_MODIFY_FAILURE = 7;
    private static final int BIND_MODIFY_SUCCESS = 8;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title view replaces the standard bar, and its back image simply finishes this
		// activity.
		mActionBar = this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_setting));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            	ActivityModifyPassWord.this.finish();
            }
            
        });
		
        // Starts true so the first real switch change reaches the check listener; getView sets it
        // false only around its own setChecked calls.
        isClicked = true;
		setContentView(R.layout.activity_password_manager);
		
		mListView = (ListView)findViewById(R.id.ListView_Password_Manage);
		adapter = new PasswordManagerListViewAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(30, 30, 30));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						MyApp m_app = (MyApp)getApplication();
						// A connected BLE device and a login are both required before any device
						// work starts; otherwise only a tip is shown.
						if(m_app.m_cur_connect_ble_device == null)
						{
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.commom_tip0), Toast.LENGTH_SHORT);
			    			toast.show();
						}
						else if(m_app.m_loginfo.isLogIn() == false)
						{
							Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.commom_tip1), Toast.LENGTH_SHORT);
			    			toast.show();
						}
						else
						{
							// Only the two text rows react to taps; rows 2 and 3 fall to default
							// because their switches carry their own change listener.
							switch (position)
							{
								case 0:
									// The IMEI check talks to the device, so it runs off the UI
									// thread; the thread posts its result to mHandler, which opens
									// the screen.
									modifyLogPasswordThread logThread = new modifyLogPasswordThread();
									logThread.start();	
									break;
								case 1:
									modifyPhonePasswordThread phoneThread = new modifyPhonePasswordThread();
									phoneThread.start();	
									break;
								default:
									break;	
							}
						}
					}
			
				}
		);
	}
	
	@Override
	protected void onRestart()
	{
		MyApp m_app = (MyApp)getApplication();
		super.onRestart();
		// A true phoneSetUpdate is used once and reset, and it starts the bind change with the
		// value held in state. Row 3 clears the flag before opening ActivityPhoneChecking, so an
		// older true cannot trigger the change. Otherwise the redraw re-reads m_isPhoneBind, which
		// puts a switch the user moved back to its stored value.
		if(m_app.phoneSetUpdate == true)
		{
			m_app.phoneSetUpdate = false;
			bindModeModifyThread modifyThread = new bindModeModifyThread();
			modifyThread.start();
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Serves four fixed rows from two layouts; the switch rows read their checked value from MyApp
     * on every getView, so redrawing is how the list syncs after a device result.
     */
    private class PasswordManagerListViewAdapter extends BaseAdapter {
		private Context mContext = null;   
        
        public PasswordManagerListViewAdapter(Context context) {
            mContext = context;   
        }
         
		public int getCount() {
			return 4;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Positions 0 and 1 use the text layout (type 0), and 2 and 3 use the switch layout (type
		 * 1); ListView only passes back a convertView of the same type, which keeps the tag casts
		 * in getView valid.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position == 0 || position == 1)
				return 0;
			else
				return 1;
		}

		// two row layouts: plain text rows and switch rows
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
        	ItemViewHolder1 holder1 = null;
        	MyApp m_app = (MyApp)getApplication();
        	View layoutView = null;
        	int currentType = this.getItemViewType(position);
        	
        	switch (currentType) 
        	{
				case 0:
					// A new row is inflated and its views are cached in the tag; a recycled row
					// reuses that holder instead of searching again.
					if(convertView == null){
						layoutView = LayoutInflater.from(mContext).inflate(R.layout.item_image_text_text_image, null);
			            holder = new ItemViewHolder();
			            holder.name = (TextView)layoutView.findViewById(R.id.Item_Name);
			            holder.note = (TextView)layoutView.findViewById(R.id.Item_Note);
			            holder.left_image = (ImageView)layoutView.findViewById(R.id.Item_Image_Left);
			            holder.right_image = (ImageView)layoutView.findViewById(R.id.Item_Image_Right);
			            layoutView.setTag(holder); 
			        }
					else
					{   
						layoutView = convertView;
			            holder = (ItemViewHolder)convertView.getTag();   
			        }
					
			        if(position == 0)
			        {
			        	holder.name.setText(getString(R.string.setting_item1));
			        	holder.note.setText(getString(R.string.setting_item1_tip));
			        }
			        else if(position == 1)
			        {
			        	holder.name.setText(getString(R.string.setting_item2));
			        	holder.note.setText(getString(R.string.setting_item2_tip));
			        }
			            
			        holder.left_image.setVisibility(View.GONE);
			        holder.name.setTextSize(20);
			        holder.note.setTextColor(Color.GRAY);
			        holder.name.setTextColor(Color.WHITE);
			        holder.name.getPaint();
			        
			        break;
				case 1:
					if(convertView == null){
						layoutView = LayoutInflater.from(mContext).inflate(R.layout.item_image_text_text_switch, null);
			            holder1 = new ItemViewHolder1();
			            holder1.name = (TextView)layoutView.findViewById(R.id.Item_Name);
			            holder1.note = (TextView)layoutView.findViewById(R.id.Item_Note);
			            holder1.image = (ImageView)layoutView.findViewById(R.id.Item_Image);
			            holder1.switcher = (Switch)layoutView.findViewById(R.id.Item_Switch);
			            layoutView.setTag(holder1); 
			        }
					else
					{   
						layoutView = convertView;
						holder1 = (ItemViewHolder1) convertView.getTag();   
			        }
					
			        if(position == 2)
			        {
			        	holder1.name.setText(getString(R.string.setting_item3));
			        	holder1.note.setText(getString(R.string.setting_item3_tip));
			        	// 1 turns the switch on; any other value, including the 2 stored for off,
			        	// leaves it off. isClicked is lowered around setChecked because a recycled
			        	// switch still has the listener from its earlier position, and that
			        	// listener must ignore this change.
			        	if(m_app.m_isAutoLockOpened == 1)
			        	{
			        		isClicked = false;
			        		holder1.switcher.setChecked(true);
			        		isClicked = true;
			        	}
			        	else
			        	{	
			        		isClicked = false;
			        		holder1.switcher.setChecked(false);	
			        		isClicked = true;
			        	}
			        }
			        else if(position == 3)
			        {
			        	holder1.name.setText(getString(R.string.setting_item4));
			        	holder1.note.setText(getString(R.string.setting_item4_tip));
			        	// Same scheme as row 2, read from m_isPhoneBind.
			        	if(m_app.m_isPhoneBind == 1)
			        	{
			        		isClicked = false;
			        		holder1.switcher.setChecked(true);
			        		isClicked = true;
			        	}
			        	else
			        	{	
			        		isClicked = false;
			        		holder1.switcher.setChecked(false);	
			        		isClicked = true;
			        	}
			        }
			        holder1.image.setVisibility(View.GONE);
			        
			        holder1.name.setTextSize(20);
			        holder1.note.setTextColor(Color.GRAY);
			        holder1.name.setTextColor(Color.WHITE);
			        holder1.name.getPaint();
			        
			        // Replaced on each bind, so a recycled switch reports the position it now
			        // shows.
			        holder1.switcher.setOnCheckedChangeListener(new lvOnCheckedChangeListener(position));
			        break;
				default:
					break;
        	}
        	return layoutView;
		}
		
		
		 
		/**
		 * Click-based handling that reads the switch after the click; without a device or a login
		 * it flips the switch back before showing the tip.
		 */
		class lvSwitchListener implements View.OnClickListener {
			 private int position;
			 lvSwitchListener(int pos) {
			    position = pos;
			 }
			 public void onClick(View v) {
				 isClicked = true;
				 Switch swi = (Switch)v.findViewById(R.id.Item_Switch);
				 state = swi.isChecked();
				 MyApp m_app = (MyApp)getApplication();
				 if(m_app.m_cur_connect_ble_device == null)
				 {
					swi.setChecked(state ? false : true);	
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.commom_tip0), Toast.LENGTH_SHORT);
	    			toast.show();
				 }
				 else if(m_app.m_loginfo.isLogIn() == false)
				 {
					swi.setChecked(state ? false : true);
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.commom_tip1), Toast.LENGTH_SHORT);
	    			toast.show();
				 }
				 else
				 {
					switch (position)
					{
						case 2:
							lockModeModifyThread modifyThread = new lockModeModifyThread();
							modifyThread.start();
							break;
						case 3:
							/******************先检查设备是否与手机匹配*****************/
							m_app.phoneSetUpdate = false;
							Intent it = new Intent(ActivityModifyPassWord.this, ActivityPhoneChecking.class);
							ActivityModifyPassWord.this.startActivity(it);
							break;
						default:
							break;	
					}
					isClicked = false;
				 }
			 }
		}
		
		
		/**
		 * When isClicked is false, the change came from code, so the listener only raises the flag
		 * again and nothing is sent to the device.
		 */
		class lvOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
			private int position;
			   
			lvOnCheckedChangeListener(int pos) {
			   position = pos;
				    
		    }
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isClicked != true)
				{
					isClicked = true;
				}
				else
				{
					Switch swi = (Switch)buttonView;
					// state holds this request until a worker thread copies it at construction;
					// for row 3 that happens only in onRestart, after ActivityPhoneChecking
					// returns.
					state = isChecked;
					MyApp m_app = (MyApp)getApplication();
					if(m_app.m_cur_connect_ble_device == null)
					{
						// The revert runs with isClicked false so the listener's second call is
						// ignored rather than starting work. For example, turning row 2 on with no
						// device sets it back to off and only shows the tip.
						isClicked = false;
						swi.setChecked(state ? false : true);	
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.commom_tip0), Toast.LENGTH_SHORT);
						toast.show();
						isClicked = true;
					}
					else if(m_app.m_loginfo.isLogIn() == false)
					{
						isClicked = false;
						swi.setChecked(state ? false : true);	
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.commom_tip1), Toast.LENGTH_SHORT);
						toast.show();
						isClicked = true;
					}
					else
					{
						switch (position)
						{
							case 2:
								// The thread copies state in its field initializer, which runs
								// here on the UI thread before start.
								lockModeModifyThread modifyThread = new lockModeModifyThread();
								modifyThread.start();
								break;
							case 3:
								/******************先检查设备是否与手机匹配*****************/
								m_app.phoneSetUpdate = false;
								// Nothing is sent from here; the bind change waits for onRestart
								// to see phoneSetUpdate set during this visit to
								// ActivityPhoneChecking.
								Intent it = new Intent(ActivityModifyPassWord.this, ActivityPhoneChecking.class);
								ActivityModifyPassWord.this.startActivity(it);
								break;
							default:
								break;
								
						}
						isClicked = true;
					}
				}
			}
		}
		
		/**
		 * Cached views of a text row, kept in the row's tag.
		 */
		private class ItemViewHolder 
	    {
			TextView name;
			TextView note;
	        ImageView left_image;
	        ImageView right_image;
	    } 
		
		/**
		 * Cached views of a switch row, kept in the row's tag.
		 */
		private class ItemViewHolder1 
	    {
			TextView name;
			TextView note;
	        ImageView image;
	        Switch switcher;
	    } 
		

	}	

	/**
	 * Built with the activity on the main thread, so handleMessage runs on the UI thread and can
	 * touch the adapter and views that the worker threads must not.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MyApp m_app = (MyApp)getApplication();	
			switch(msg.what){
				// Success codes 1 to 3 each open one password screen; code 4 is accepted and does
				// nothing.
				case IMEI_CHECK_SUCCESS_1:
				{
					Intent it = new Intent(ActivityModifyPassWord.this, ActivityPasswordLog.class);
					ActivityModifyPassWord.this.startActivity(it);
					break;
				}
					
				case IMEI_CHECK_SUCCESS_2:
				{
					Intent it = new Intent(ActivityModifyPassWord.this, ActivityPasswordPhone.class);
					ActivityModifyPassWord.this.startActivity(it);
					break;
				}
					
				case IMEI_CHECK_SUCCESS_3:
				{
					Intent it = new Intent(ActivityModifyPassWord.this, ActivityPasswordEmerg.class);
					ActivityModifyPassWord.this.startActivity(it);
					break;
				}
						
				case IMEI_CHECK_SUCCESS_4:
					break;
					
				case IMEI_CHECK_FAILURE:
				{
					// Nothing was sent: redrawing puts a switch the user moved back.
					adapter.notifyDataSetChanged();
					Toast toast = Toast.makeText(ActivityModifyPassWord.this.getApplicationContext(),
							ActivityModifyPassWord.this.getString(R.string.setting_tip0), Toast.LENGTH_SHORT);
					toast.show();
					break;
				}
				
				case LOCK_MODE_MODIFY_SUCCESS:
				{
					
					// 1 stores on and 2 stores off. getView and the worker threads compare against
					// these same values. msg.obj is the value the thread sent.
					if((Boolean)msg.obj == true)
					{
						m_app.m_isAutoLockOpened = 1;
					}
					else
					{
						m_app.m_isAutoLockOpened = 2;
					}
					// Redraw so switch row 2 reads the new m_isAutoLockOpened, then broadcast the
					// state-update action so receivers of it can refresh.
					adapter.notifyDataSetChanged();
					
		    		Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
            		ActivityModifyPassWord.this.sendBroadcast(intent);
		    		
					Toast toast = Toast.makeText(ActivityModifyPassWord.this.getApplicationContext(),
							ActivityModifyPassWord.this.getString(R.string.setting_tip1), Toast.LENGTH_SHORT);
					toast.show();
					
					break;
				}
					
				case LOCK_MODE_MODIFY_FAILURE:
				{
					// The stored value did not change, so redrawing puts switch row 2 back where
					// it was before the user moved it.
					adapter.notifyDataSetChanged();
					Toast toast = Toast.makeText(ActivityModifyPassWord.this.getApplicationContext(),
							ActivityModifyPassWord.this.getString(R.string.setting_tip2), Toast.LENGTH_SHORT);
					toast.show();
					break;
				}
					
				case BIND_MODIFY_SUCCESS:
				{
					// msg.obj is the boxed bindState: true stores 1 and false stores 2. The worker
					// threads skip the IMEI check when the value is 2.
					if((Boolean)msg.obj == true)
					{
						m_app.m_isPhoneBind = 1;
					}
					else
					{
						m_app.m_isPhoneBind = 2;
					}
					adapter.notifyDataSetChanged();
					
		    		Intent intent = new Intent("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
            		ActivityModifyPassWord.this.sendBroadcast(intent);
		    		
					Toast toast = Toast.makeText(ActivityModifyPassWord.this.getApplicationContext(),
							ActivityModifyPassWord.this.getString(R.string.setting_tip3), Toast.LENGTH_SHORT);
					toast.show();
					
					break;
				}
					
				case BIND_MODIFY_FAILURE:
				{
					// As with the lock failure, redrawing from the unchanged m_isPhoneBind resets
					// switch row 3.
					adapter.notifyDataSetChanged();
					Toast toast = Toast.makeText(ActivityModifyPassWord.this.getApplicationContext(),
							ActivityModifyPassWord.this.getString(R.string.setting_tip4), Toast.LENGTH_SHORT);
					toast.show();
					break;
				}
					
				default:
					break;
			}
		}
	};
			
	
	/**
	 * With m_isPhoneBind at 2 it posts success code 1 at once; otherwise the device's checkIMEI
	 * result picks success code 1 or the failure code.
	 */
	private class modifyLogPasswordThread extends Thread{
		
		public void run(){
			MyApp m_app = (MyApp)getApplication();	
			if(m_app.m_isPhoneBind == 2)
			{
				mHandler.obtainMessage(IMEI_CHECK_SUCCESS_1).sendToTarget();
			}
			else
			{	
				boolean rst = m_app.m_ble_com_api.checkIMEI();
				if(rst == false)
				{
					mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(IMEI_CHECK_SUCCESS_1).sendToTarget();
				}
			}
		}
	}
	
	/**
	 * Same flow as modifyLogPasswordThread, but success posts code 2, which opens
	 * ActivityPasswordPhone.
	 */
	private class modifyPhonePasswordThread extends Thread{
		
		public void run(){
			
			MyApp m_app = (MyApp)getApplication();	
			
			if(m_app.m_isPhoneBind == 2)
			{
				mHandler.obtainMessage(IMEI_CHECK_SUCCESS_2).sendToTarget();
			}
			else
			{	
				boolean rst = m_app.m_ble_com_api.checkIMEI();
				if(rst == false)
				{
					mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(IMEI_CHECK_SUCCESS_2).sendToTarget();
				}
			}
		}
	}

	
	/**
	 * The IMEI check guards the lock change unless m_isPhoneBind is 2; a failed check returns
	 * before sendModifyLockMode is called, and the failure redraw restores the switch.
	 */
	private class lockModeModifyThread extends Thread{
		// The value asked for when the switch moved, kept apart from a later toggle of either row.
		private final boolean lockState = state;
			
		public void run(){
			
			MyApp m_app = (MyApp)getApplication();	
			
			if(m_app.m_isPhoneBind != 2)
			{	
				boolean rst = m_app.m_ble_com_api.checkIMEI();
				if(rst == false)
				{
					mHandler.obtainMessage(IMEI_CHECK_FAILURE).sendToTarget();
					return;
				}
			}
			boolean res = m_app.m_ble_com_api.sendModifyLockMode(lockState);
			if(res == false)
			{
				mHandler.obtainMessage(LOCK_MODE_MODIFY_FAILURE).sendToTarget();
			}
			else
			{
				// lockState is boxed into msg.obj; the handler stores 1 for true and 2 for false.
				mHandler.obtainMessage(LOCK_MODE_MODIFY_SUCCESS, lockState).sendToTarget();
			}
		}
	}
	
	private class bindModeModifyThread extends Thread{
		/**
		 * Copied from state when onRestart builds this thread, so it holds the last value the user
		 * set on either switch row.
		 */
		private final boolean bindState = state;
		
		public void run(){
			MyApp m_app = (MyApp)getApplication();	
			// Unbinding needs one call. Binding first sends the phone IMEI and only then enables
			// binding, so a failed IMEI send stops before the mode changes. Every failure posts
			// the same code, so the handler cannot tell which step failed.
			if(bindState == false)
			{
				boolean res = m_app.m_ble_com_api.sendModifyBindMode(false);
				
				if(res == false)
				{
					mHandler.obtainMessage(BIND_MODIFY_FAILURE).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(BIND_MODIFY_SUCCESS, bindState).sendToTarget();
				}
			}
			else
			{
				boolean res1 = m_app.m_ble_com_api.sendPhoneIMEI();	
				if(res1 == false)
				{
					mHandler.obtainMessage(BIND_MODIFY_FAILURE).sendToTarget();
				}
				else
				{
					boolean res2 = m_app.m_ble_com_api.sendModifyBindMode(true);	
					if(res2 == false)
					{
						mHandler.obtainMessage(BIND_MODIFY_FAILURE).sendToTarget();
					}
					else
					{
						mHandler.obtainMessage(BIND_MODIFY_SUCCESS, bindState).sendToTarget();
					}
				}
			}
		}
	}

}
