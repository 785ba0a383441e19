/*
 * Builds a 30-character share code from form input and shows it in a read-only field. The date and
 * time pickers, opened through showDialog and onCreateDialog, store the chosen deadline as mDays
 * (whole days since 1970-01-01 in UTC terms) and mMins (minutes after midnight). The complete
 * button checks each input in turn and stops at the first problem with a toast. Otherwise it
 * compares the deadline with the current time to get the remaining minutes, then joins the ask
 * code, the colon-free device address held by the application object, the login code, the use
 * count and the minute gap as hex digits.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class ActivityShare extends Activity{
	private ActionBar mActionBar;
	private TextView mBarText;
	
	private EditText mEditDate;
	private EditText mEditTime;
	private EditText mEditAskCode;
	private EditText mEditLogCode;
	private EditText mEditShareCode;
	private EditText mEditShareNum;
	
	private Button mBtnDate;
	private Button mBtnTime;
	private Button mBtnComplete;

	private ImageView mBarImage;
	
	/**
	 * Deadline day number set by the date picker; it stays 0 until a date is chosen, but
	 * generation refuses to run while the date field is empty.
	 */
	private int mDays;
	/**
	 * Deadline as minutes after midnight from the time picker, 0 to 1439; e.g. 14:30 gives 870.
	 */
	private int mMins;
	/**
	 * Scratch Calendar reused by each picker and by generation, each replacing it with a fresh
	 * current-time instance before reading fields.
	 */
	private Calendar c = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar=this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText=(TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
        mBarText.setText("授权管理");
        mBarText.setTextColor(Color.rgb(255, 255, 255));
        mBarImage=(ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		setContentView(R.layout.activity_share);
		
		mEditDate = (EditText)findViewById(R.id.edit2_share);
		mEditTime = (EditText)findViewById(R.id.edit3_share);
		mEditAskCode = (EditText)findViewById(R.id.edit0_share);
		mEditLogCode = (EditText)findViewById(R.id.edit1_share);
		mEditShareNum = (EditText)findViewById(R.id.edit4_share);
		mEditShareCode = (EditText)findViewById(R.id.edit5_share);
		
		// These fields accept no typing, so their text changes only through the picker callbacks
		// and generation, which keeps the date and time text in step with mDays and mMins.
		mEditDate.setEnabled(false);
		mEditTime.setEnabled(false);
		mEditShareCode.setEnabled(false);

		mBtnDate = (Button)findViewById(R.id.button0_share);
		mBtnDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 
				// showDialog calls onCreateDialog with this id the first time and reuses the built
				// dialog afterwards.
				showDialog(DATE_DIALOG);
			}
		});
		
		mBtnTime = (Button)findViewById(R.id.button1_share);
		mBtnTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 
				showDialog(TIME_DIALOG);
			}
		});

		mBtnComplete = (Button)findViewById(R.id.button2_share);
		mBtnComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				generateShareCodeHandle();
			}
		});
		
	}
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG = 0;
	private static final int TIME_DIALOG = 1;
	 
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case DATE_DIALOG:
			// The picker starts on today's date, taken when this dialog is first built.
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(
					this,
					new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
							mEditDate.setText(new StringBuilder().append(year)
									.append("/")
									.append(month+1)
									.append("/")
									.append(dayOfMonth));
							// Day count built the same way as today's in generateShareCodeHandle,
							// so their difference is whole days; Date.UTC takes years since 1900
							// and a 0-based month, and 86400000 is the milliseconds in a day, so
							// picking 1970/1/3 gives 2.
							mDays = (int) (Date.UTC(year - 1900, month, dayOfMonth, 0, 0, 0) / 86400000L);
						}
					},
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH)
					);
			break;
		case TIME_DIALOG:
			c = Calendar.getInstance();
			dialog = new TimePickerDialog(
					this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							mEditTime.setText(new StringBuilder().append(hourOfDay)
									.append(":")
									.append(minute));
							// E.g. 9:05 gives 545; the text is not zero-padded, so it shows as
							// 9:5.
							mMins = hourOfDay*60+minute;
						}
					},
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE),
					false
					);
			break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// An empty-titled item always shown in the bar, then a submenu whose own item is also
		// forced into the bar; its four entries offer copying the code and sending it to three
		// kinds of contacts.
		MenuItem item1=menu.add(Menu.NONE,Menu.FIRST,Menu.NONE,"");
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		SubMenu moremenu = menu.addSubMenu(1,Menu.FIRST+1, 1, "┇"); 
		moremenu.add(2,Menu.FIRST+2,2,"复制授权码");
		moremenu.add(3,Menu.FIRST+3,3,"发送给微信好友");
		moremenu.add(4,Menu.FIRST+4,4,"发送给QQ好友");
		moremenu.add(5,Menu.FIRST+5,5,"发送给手机联系人");
		MenuItem moremenuitem = moremenu.getItem();
		moremenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	/**
	 * Validates in the order ask code, login code, date, time and use count, showing one toast for
	 * the first failure and leaving the result field untouched; the code is written only when
	 * every check passes.
	 */
	private void generateShareCodeHandle(){
		MyApp app = (MyApp)getApplication();
		String strAskCode = mEditAskCode.getText().toString();
		if( strAskCode.equals("") )
		{
			Toast.makeText(getApplicationContext(), "请输入索要码", Toast.LENGTH_SHORT).show();
		}
		else if( strAskCode.length() != 6)
		{
			Toast.makeText(getApplicationContext(), "索要码长度必须为6", Toast.LENGTH_SHORT).show();
		}
		else{
			String strLogCode = mEditLogCode.getText().toString();
			if( strLogCode.equals("") )
			{
				Toast.makeText(getApplicationContext(), "请输入登录密码", Toast.LENGTH_SHORT).show();
			}
			else if( strLogCode.length() != 6)
			{
				Toast.makeText(getApplicationContext(), "登录密码长度必须为6", Toast.LENGTH_SHORT).show();
			}
			else{
				String strDate = mEditDate.getText().toString();
				if( strDate.equals("") )
				{
					Toast.makeText(getApplicationContext(), "请选择授权码有效截止日期", Toast.LENGTH_SHORT).show();
				}
				else{
					String strTime = mEditTime.getText().toString();
					if( strTime.equals("") )
					{
						Toast.makeText(getApplicationContext(), "请选择授权码有效截止时间", Toast.LENGTH_SHORT).show();
					}
					else{
						String strShareNum = mEditShareNum.getText().toString();
						if( strShareNum.equals("") )
						{
							Toast.makeText(getApplicationContext(), "请输入授权码有效使用次数", Toast.LENGTH_SHORT).show();
						}
						else{
							c = Calendar.getInstance();	
							int years = c.get(Calendar.YEAR);
							int months = c.get(Calendar.MONTH);
							int days = c.get(Calendar.DATE);
							int hours = c.get(Calendar.HOUR_OF_DAY);
							int mins = c.get(Calendar.MINUTE);
							// Today's day number on the same scale as mDays, with the local date
							// fields treated as a UTC date.
							int curDays = (int) (Date.UTC(years - 1900, months, days, 0, 0, 0) / 86400000L);
							int curMins = hours*60 + mins;
							// Minutes from now until the deadline; e.g. a deadline two days ahead
							// at 10:00 (mMins 600) checked at 09:00 (curMins 540) gives
							// 2*1440+600-540 = 2940.
							int timeGap = 24*60*(mDays-curDays)+mMins-curMins;
							// The upper bound is 10 days, 14400 minutes, which fits the four hex
							// digits appended later (0x3840); a gap of exactly 14400 is still
							// accepted.
							if( timeGap > (24*60*10) ) //最长只允许授权10天期限
							{
								Toast.makeText(getApplicationContext(), "授权有效期限不能超过10天", Toast.LENGTH_SHORT).show();
							}
							else if(timeGap<0)
							{
								Toast.makeText(getApplicationContext(), "授权时间不能小于当前时间", Toast.LENGTH_SHORT).show();
							}
							else{
								// The use count is the digits the user typed; it must be 100 or
								// less, which fits the two hex digits appended later (100 is
								// 0x64).
								int num = Integer.valueOf(strShareNum);
								if(num>100)
								{
									Toast.makeText(getApplicationContext(), "授权次数不能超过100次", Toast.LENGTH_SHORT).show();
								}
								else{
									// An empty default share address from the application object
									// means no device is available to share.
									if( app.m_default_share_ble_addr.equals("") )
									{
										Toast.makeText(getApplicationContext(), "没有可用授权设备", Toast.LENGTH_SHORT).show();
									}
									else{
										String strShareDevice = app.m_default_share_ble_addr;
										// Keeps characters 0-1, 3-4, 6-7, 9-10, 12-13 and 15-16,
										// dropping the separators of a 17-character address, so
										// AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF after the
										// six-character ask code.
										String str = 
												strAskCode+
												strShareDevice.subSequence(0, 2)+
												strShareDevice.subSequence(3,5) +
												strShareDevice.subSequence(6,8) +
												strShareDevice.subSequence(9, 11) +
												strShareDevice.subSequence(12, 14) +
												strShareDevice.subSequence(15, 17);
										str += strLogCode;
										// Use count as two uppercase hex digits, high nibble
										// first; 25 gives 19.
										str += Int2Char((num>>4)&0xF);
										str += Int2Char(num&0xF);
										// Minute gap as four hex digits, most significant first;
										// 2940 gives 0B7C, completing 6+12+6+2+4 = 30 characters.
										str += Int2Char((timeGap>>12)&0xF);
										str += Int2Char((timeGap>>8)&0xF);
										str += Int2Char((timeGap>>4)&0xF);
										str += Int2Char((timeGap)&0xF);
										mEditShareCode.setText(str);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Maps a value from 0 to 15 to its uppercase hex digit, so 11 gives B.
	 */
	private char Int2Char(int data)
	{
		char[] char_map= new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		return char_map[data];
	}
}
