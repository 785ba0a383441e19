/*
 * Changes the login password on the connected device and, if that succeeds, also stores it
 * locally. ChangePassWord validates the three entries on the UI thread and starts a
 * beginModifyThread. The worker copies the checked old and new codes when it is constructed, then
 * makes two blocking sendPassWordCode calls: it verifies the old code, and only if that returns 0
 * does it send the new one. Results go back to mHandler as message codes. The success message
 * carries the new code as its obj, and the handler writes that code into the app's login info and
 * into shared preferences, along with the connected device's address.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/*******************************************************************************
 * 用途：    修改登入密码
 ******************************************************************************/
public class ActivityPasswordLog extends Activity {
	
	// 显示ACTION BAR所用
	private ActionBar mActionBar;
	// ACTION BAR--TEXTVIEW
	private TextView mBarText;
	// ACTION BAR--IMAGEVIEW
	private ImageView mBarImage;

	// 确定按钮
	private Button mButton;
	// 原始密码
	private EditText mText1;
	// 新密码
	private EditText mText2;
	// 确认密码
	private EditText mText3;

	// 原始密码字符串
	private String originalPassword;
	// 新密码字符串
	private String newPassword;
	// 确认密码字符串
	private String confirmPassword;

	// 登入密码相关--原始密码验证失败
	private static final int ORIGINAL_FAILURE = 1;
	// 登入密码相关--新密码设置成功
	private static final int NEW_SUCCESS = 2;
	// 登入密码相关--新密码设置失败
	private static final int NEW_FAILURE = 3;

	/*
	 * 修改登入密码界面主线程Handler，bluetoooth communication api通信异常返回
	 */
	private Handler mHandler = new Handler() {

		// Runs on the main thread because the Handler was created there; only NEW_SUCCESS uses the
		// app object and msg.obj.
		@Override
		public void handleMessage(Message msg) {

			MyApp app = (MyApp) getApplication();

			switch (msg.what) {
			case ORIGINAL_FAILURE:
				// 当发送原始密码， 返回失败
				Toast.makeText(getApplicationContext(),
						getString(R.string.password_modify_tip1),
						Toast.LENGTH_SHORT).show();
				break;
			case NEW_SUCCESS:
				// 当发送成功之后， 更改存储数据then save the new password
				app.m_loginfo.setCode((String) msg.obj);
				// The address and code are put in one editor and committed synchronously, so both
				// keys are written together; the address is read from the device connected when
				// the message is handled.
				SharedPreferences.Editor mEditor = app.mPreferences.edit();
				// 保存设备地址和新密码
				mEditor.putString("default_log_addr",
						app.m_cur_connect_ble_device.m_str_addr);
				mEditor.putString("default_log_code", (String) msg.obj);
				mEditor.commit();
				Toast.makeText(getApplicationContext(),
						getString(R.string.password_modify_tip3),
						Toast.LENGTH_SHORT).show();
				break;
			case NEW_FAILURE:
				// 当发送失败之后，
				Toast.makeText(getApplicationContext(),
						getString(R.string.password_modify_tip2),
						Toast.LENGTH_SHORT).show();
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设定界面顶部标题栏
		// 初始化标题栏
		mActionBar = getActionBar();
		// 装载自定义标题栏
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		// The custom view has to be set before getCustomView is called below, otherwise those
		// lookups have no title view to search.
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView) (mActionBar.getCustomView()
				.findViewById(R.id.text_back_title));
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_modify_password_log));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView) (mActionBar.getCustomView()
				.findViewById(R.id.image_back_title));
		mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing here does not stop a running worker; its result message is still
				// handled.
				finish();
			}
		});

		// 采用密码修改视图
		setContentView(R.layout.activity_password_modify);

		// 初始化
		mButton = (Button) findViewById(R.id.button_password);
		mText1 = (EditText) findViewById(R.id.edit1_password);
		mText2 = (EditText) findViewById(R.id.edit2_password);
		mText3 = (EditText) findViewById(R.id.edit3_password);

		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangePassWord();
			}

		});
	}

	// 更改密码动作
	private void ChangePassWord() {
		// Each entry must be exactly 6 characters, checked in order and stopping at the first
		// failure; the new entry and the confirm entry share one message.
		originalPassword = mText1.getText().toString();
		if (originalPassword.length() != 6) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.password_modify_tip5), Toast.LENGTH_LONG)
					.show();
			return;
		}
		newPassword = mText2.getText().toString();
		if (newPassword.length() != 6) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.password_modify_tip6), Toast.LENGTH_LONG)
					.show();
			return;
		}
		confirmPassword = mText3.getText().toString();
		if (confirmPassword.length() != 6) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.password_modify_tip6), Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Compared only after all three lengths pass; 123456 against 654321 stops here and nothing
		// is sent.
		if (!newPassword.equals(confirmPassword)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.password_modify_tip7), Toast.LENGTH_LONG)
					.show();
			return;
		}
		beginModifyThread modifyThread = new beginModifyThread();
		modifyThread.start();
	}

	/**
	 * Field initializers run in the constructor, which ChangePassWord calls on the UI thread right
	 * after validation, so the values captured here are exactly the ones that passed the checks.
	 */
	private class beginModifyThread extends Thread {
		// The codes that passed the checks, kept apart from a later confirm.
		private final String original = originalPassword, code = newPassword;

		@Override
		public void run() {

			MyApp app = (MyApp) getApplication();
			// step1: 首先验证原始验证码是否正确
			int res = app.m_ble_com_api.sendPassWordCode(
					1, original);
			// A nonzero verify result ends the worker before the new code is sent and before
			// anything is saved.
			if (res != 0) {
				// 原始密码输入一次， 密码错误
				mHandler.obtainMessage(ORIGINAL_FAILURE).sendToTarget();
				return;
			}
			// 完成原始验证码校验之后，发送修改验证码
			res = app.m_ble_com_api.sendPassWordCode(
					2, code);
			// The old code was accepted, so this failure is reported separately from a wrong old
			// password.
			if (res != 0) {
				// 新密码设置失败
				mHandler.obtainMessage(NEW_FAILURE).sendToTarget();
				return;
			}
			// Passing code as obj is what lets the handler store the new login code.
			mHandler.obtainMessage(NEW_SUCCESS, code).sendToTarget();
		}
	}

}
