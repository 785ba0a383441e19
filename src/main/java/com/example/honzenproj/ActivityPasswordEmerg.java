/*
 * Lets the user change a six-character password held by the connected device, using the app's
 * shared BLE communication object. A button press runs ChangePassWord on the UI thread, which
 * checks the three entries and then starts a beginModifyThread. That worker makes two blocking
 * sendPassWordCode calls in order: it verifies the old code first, and it sends the new code only
 * if the first call returned 0. The worker never touches views itself; it posts one of three
 * message codes to mHandler, which shows the matching toast. The worker reads the password fields
 * that ChangePassWord last wrote.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/*******************************************************************************
 * 用途：    修改用户管理员权限密码
 ******************************************************************************/
public class ActivityPasswordEmerg extends Activity {
	
	// 显示ACTION BAR所用
	private ActionBar mActionBar;
	// ACTION BAR--TEXTVIEW
	private TextView mBarText;
	// ACTION BAR--IMAGEVIEW
	private ImageView mBarImage;

	// 确定按钮
	private Button mButton;
	// 原始密码
	private TextView mText1;
	// 新密码
	private TextView mText2;
	// 确认密码
	private TextView mText3;

	// 原始密码字符串
	private String originalPassword;
	// 新密码字符串
	private String newPassword;
	// 确认密码字符串
	private String confirmPassword;

	// 管理员密码相关--原始密码验证失败
	private static final int ORIGINAL_FAILURE = 1;
	// 管理员密码相关--新密码设置成功
	private static final int NEW_SUCCESS = 2;
	// 管理员密码相关--新密码设置失败
	private static final int NEW_FAILURE = 3;

	/*
	 * 修改管理员密码界面主线程Handler，bluetoooth communication api通信异常返回
	 */
	private Handler mHandler = new Handler() {

		// Runs on the thread that created this Handler, which is the main thread here because the
		// activity builds it during construction, so toasts can be shown safely from this method;
		// any message code other than the three constants is ignored.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ORIGINAL_FAILURE:
				// 当发送原始密码， 返回失败
				Toast.makeText(getApplicationContext(), "原始密码校验失败，请检查密码输入或蓝牙连接状态", Toast.LENGTH_SHORT)
						.show();
				break;
			case NEW_SUCCESS:
				// 当发送成功之后，提示修改成功
				Toast.makeText(getApplicationContext(), "用户管理员密码修改成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case NEW_FAILURE:
				// 当发送失败之后，
				Toast.makeText(getApplicationContext(), "密码修改失败，请检查蓝牙连接状态", Toast.LENGTH_SHORT).show();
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
		// The custom view has to be set before getCustomView is called below, otherwise those
		// lookups have no title view to search.
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView) (mActionBar.getCustomView()
				.findViewById(R.id.text_back_title));
		mBarText.setTextSize(20);
		mBarText.setText("修改用户管理员权限密码");
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView) (mActionBar.getCustomView()
				.findViewById(R.id.image_back_title));
		mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back image only closes this screen; a worker that was already started keeps
				// running and still posts its result.
				finish();
			}
		});

		// 采用密码修改视图
		setContentView(R.layout.activity_password_modify);

		// 初始化
		mButton = (Button) findViewById(R.id.button_password);
		mText1 = (TextView) findViewById(R.id.edit1_password);
		mText2 = (TextView) findViewById(R.id.edit2_password);
		mText3 = (TextView) findViewById(R.id.edit3_password);

		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangePassWord();
			}

		});
	}

	// 更改密码动作
	private void ChangePassWord() {
		// Checks run in order and stop at the first failure, so only one toast appears; for
		// example, a 5-character old entry shows the first toast and nothing is sent.
		originalPassword = mText1.getText().toString();
		if (originalPassword.length() != 6) {
			Toast.makeText(getApplicationContext(), "原始密码必须为6位，请重新输入",
					Toast.LENGTH_LONG).show();
			return;
		}
		newPassword = mText2.getText().toString();
		if (newPassword.length() != 6) {
			Toast.makeText(getApplicationContext(), "新密码必须为6位，请重新输入",
					Toast.LENGTH_LONG).show();
			return;
		}
		confirmPassword = mText3.getText().toString();
		if (confirmPassword.length() != 6) {
			Toast.makeText(getApplicationContext(), "新密码必须为6位，请重新输入",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Reached only when all three entries have 6 characters; equal lengths with different
		// text, such as 123456 against 123457, stop here.
		if (!newPassword.equals(confirmPassword)) {
			Toast.makeText(getApplicationContext(), "新密码不一致，请重新输入",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Each valid press builds and starts a new worker.
		beginModifyThread modifyThread = new beginModifyThread();
		modifyThread.start();
	}

	private class beginModifyThread extends Thread {
		@Override
		public void run() {

			MyApp app = (MyApp) getApplication();
			// step1: 首先验证原始验证码是否正确
			int res = app.m_ble_com_api.sendPassWordCode(
					5, originalPassword);
			// Any nonzero result from the verify call ends the worker, so the second call, which
			// sets the new code, is never made.
			if (res != 0) {
				// 原始密码输入一次， 密码错误
				mHandler.obtainMessage(ORIGINAL_FAILURE).sendToTarget();
				return;
			}
			// 完成原始验证码校验之后，发送修改验证码
			res = app.m_ble_com_api.sendPassWordCode(
					6, newPassword);
			// The verify call passed, so a failure here is reported separately from a wrong old
			// password.
			if (res != 0) {
				// 新密码设置失败
				mHandler.obtainMessage(NEW_FAILURE).sendToTarget();
				return;
			}
			// Reached only when both calls returned 0.
			mHandler.obtainMessage(NEW_SUCCESS).sendToTarget();
		}
	}

}
