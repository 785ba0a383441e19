/*
 * Takes a six-character authorization code and, once a Bluetooth device is connected and the ECU
 * login is active, sends it from a worker thread, opening ActivityManager on success. The click
 * listener only validates and starts beginCheckThread. The thread calls sendPassWordCode and posts
 * a result code to mHandler, which shows a failure toast or starts the next screen on the UI
 * thread. mSeleManagerType, set by the spinner, decides which check the thread performs.
 */
package com.example.honzenproj;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityEmerg extends Activity
{
	private static final int USER_CHECK_FAILURE = 1;
	private static final int USER_CHECK_SUCCESS = 2;
	private static final int DEALER_CHECK_FAILURE = 3;
	private static final int DEALER_CHECK_SUCCESS = 4;
	private static final int SUPPLIER_CHECK_FAILURE = 5;
	private static final int SUPPLIER_CHECK_SUCCESS = 6;
	
	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;
	private TextView mTextCode;
	private Button mBtnComplete;
	private Spinner mSpinner;
	private int mSeleManagerType;
	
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
        mBarText.setText("身份认证");
        mBarText.setTextColor(Color.rgb(255, 255, 255));
        
        mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				ActivityEmerg.this.finish();
				return;
			}
        });	
        setContentView(R.layout.activity_emerg);
        
        mTextCode = (TextView)findViewById(R.id.edit_emerg);
        mBtnComplete = (Button)findViewById(R.id.button_emerg);
        
        mBtnComplete.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				MyApp my_app = (MyApp)getApplication();
				String strText = null;
				
				strText = mTextCode.getText().toString();
				// Checks run in order (code length, then connected device, then login), and only
				// the first failing one is reported; e.g. a five-character code is rejected even
				// with no device connected.
				if (strText.length() != 6)
				{
					Toast.makeText(getApplicationContext(), "权限密码长度必须为6位", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (my_app.m_cur_connect_ble_device == null)
					{
						Toast.makeText(getApplicationContext(), "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (my_app.m_loginfo.isLogIn() == false)
						{
							Toast.makeText(getApplicationContext(), "请先登录ECU进行认证", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Each accepted click starts a fresh thread, so repeated taps send the
							// code once per tap.
							beginCheckThread checkThread = new beginCheckThread();						
							checkThread.start();
						}						
					}
				}				
			}
        	
        });   
		
        // The spinner is filled with a single item, so the only position it can report is 0.
        mSpinner = (Spinner)findViewById(R.id.spinner_emerg);
        List<Map<String,Object>> listems = new ArrayList<Map<String,Object>>();
        Map<String,Object> listem = new HashMap<String,Object>();
        listem.put("logo", R.drawable.ic_manager_tool);
        listem.put("text", "用户管理员权限");
        listems.add(listem);        
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,listems,R.layout.item_image_text,
        		new String[]{"logo","text"}, new int[]{R.id.Item_Image,R.id.Item_Text});
        mSpinner.setAdapter(simpleAdapter);
        
        // Matches the spinner's first item, so the check works even before onItemSelected fires.
        mSeleManagerType = 0;
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				mSeleManagerType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
        	
        });
	}	
	
	private class beginCheckThread extends Thread
	{
		@Override
		public void run()
		{
			int nRet;
			MyApp my_app = (MyApp)getApplication();
			byte byMsg;	
			String strCode;
			
			// The code is read again here rather than passed in from the click listener.
			strCode = mTextCode.getText().toString();

			// only the user administrator check is sent
			if (mSeleManagerType == 0)
			{
				byMsg = 0x08;
				nRet = my_app.m_ble_com_api.sendPassWordCode(byMsg,strCode);
				// Only a return of zero counts as success; any other value posts
				// USER_CHECK_FAILURE.
				if (nRet != 0)
				{
					mHandler.obtainMessage(USER_CHECK_FAILURE).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(USER_CHECK_SUCCESS).sendToTarget();
				}
			}
		}
	}	
	
	/**
	 * Bound to the main thread's looper because it is created during activity construction, so the
	 * toasts and startActivity run on the UI thread although the worker posts the results.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	Intent it;
        	
            switch(msg.what)
            {
            	case USER_CHECK_FAILURE:
            	{
            		Toast.makeText(getApplicationContext(), "用户权限验证失败", Toast.LENGTH_SHORT).show();		
            	}
            	break;
            	case USER_CHECK_SUCCESS:
            	{
            		
                	// This screen is not finished, so backing out of ActivityManager returns here
                	// with the code still entered.
                	it = new Intent(ActivityEmerg.this,ActivityManager.class);
                	startActivity(it);
            	}   
            	break;
            	case DEALER_CHECK_FAILURE:
            	{
            		Toast.makeText(getApplicationContext(), "经销商权限验证失败", Toast.LENGTH_SHORT).show();		
            	}
            	break;
            	case DEALER_CHECK_SUCCESS:
            	{
            		
                	it = new Intent(ActivityEmerg.this,ActivityManager.class);
                	startActivity(it);
            	}   
            	break;
            	case SUPPLIER_CHECK_FAILURE:
            	{
            		Toast.makeText(getApplicationContext(), "供应商权限验证失败", Toast.LENGTH_SHORT).show();		
            	}
            	break;
            	case SUPPLIER_CHECK_SUCCESS:
            	{
            		
                	it = new Intent(ActivityEmerg.this,ActivityManager.class);
                	startActivity(it);
            	}   
            	break;
            }
        }
	};
}
