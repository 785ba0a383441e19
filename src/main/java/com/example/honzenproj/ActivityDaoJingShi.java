/*
 * Shows a wait screen that counts down twenty one-second ticks and then closes itself. A Timer
 * thread fires every second after a one-second delay and posts UPDATE_TEXT to mHandler, which
 * decrements mCount on the UI thread, redraws the dash text and finishes at zero. A wait-stop
 * broadcast ends it early, and onDestroy cancels the timer, unregisters the receiver and
 * broadcasts ACTION_DAO_JI_SHI_END however the screen closed.
 */
package com.example.honzenproj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityDaoJingShi extends Activity {

	/**
	 * Number of one-second ticks before the screen finishes itself; with 20 the whole wait lasts
	 * about twenty seconds.
	 */
	private int DAO_JI_SHI_COUNT = 20;
	private int mCount = DAO_JI_SHI_COUNT;
	
	private Timer mTimer;
	private static final int UPDATE_TEXT = 1;
	
	public static final String ACTION_DAO_JI_SHI_END = "com.example.honzenproj.ACTION_DAO_JI_SHI_END";
	
	TextView mText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_touming);
		mText = (TextView)findViewById(R.id.text_touming);
		
		IntentFilter intentFilter = new IntentFilter();
		msgReceiver = new MsgReceiver();
		
		intentFilter.addAction("com.example.honzenproj.ACTION_WAIT_STOP");	
		registerReceiver(msgReceiver,intentFilter);
		
		// Reset before the first draw so updateView sees 20, a multiple of ten, and starts with
		// the plain wait text.
		mCount = DAO_JI_SHI_COUNT;
		updateView();
		mTimer = new Timer(); 
        mTimer.schedule(new TimerTask() 
        {    
            @Override    
            public void run() 
            {    
                mHandler.obtainMessage(UPDATE_TEXT).sendToTarget();    
            }    
        }, 1000, 1000);  
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Runs on every exit path, so the end broadcast goes out after a normal countdown, a
		// wait-stop broadcast or the user leaving.
		if (mTimer != null)
		{
			mTimer.cancel();
		}
		unregisterReceiver(msgReceiver);
		
		Intent intent = new Intent(ACTION_DAO_JI_SHI_END);
		sendBroadcast(intent);
	}
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() 
	{    
        @Override    
        public void handleMessage(Message msg) 
        {    
        	switch (msg.what) 
            {
	            case UPDATE_TEXT:
	            			
	                mCount --;
	                updateView();
	                
	                // Trace from 20: ticks 19 to 11 append nine dashes, 10 resets the text, 9 to 1
	                // append nine more, and 0 resets it once more just before finishing.
	                if (mCount == 0)
	                {	                	
	                	finish();
	                }
	                break;
	            default:
	                break;
            }
        }
	};
	        
    // Every 10 ticks the text is reset, otherwise a progress dash is appended
    private void updateView() 
    {    
        if (mCount % 10 == 0)
        {
        	mText.setText(getString(R.string.please_wait));
        }
        else
        {
        	mText.append("-");
        }
    }
    private MsgReceiver msgReceiver;
    
    private class MsgReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent) 
		{			
			finish();
		}
    	
    }
}
