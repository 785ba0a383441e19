/*
 * Changes the phone verification code on the connected device in two steps through the app's
 * shared BLE communication object. ChangePassWord checks the entries on the UI thread: three
 * 6-character fields, where the new entry and the confirm entry must match. It then starts a
 * beginModifyThread. The worker sends the old code with first argument 3 and, only after a 0
 * result, sends the new code with first argument 4. Each outcome is posted to mHandler as one of
 * three codes and shown there as a toast. Nothing is stored locally.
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
 * 用途：    修改手机验证码
 ******************************************************************************/
public class ActivityPasswordPhone extends Activity {
	
	// 显示ACTION BAR所用
	private ActionBar mActionBar;
	// ACTION BAR--TEXTVIEW
	private TextView mBarText;
	// ACTION BAR--IMAGEVIEW
	private ImageView mBarImage;

	// 确定按钮
	private Button mButton;
	// 原始验证码
	private TextView mText1;
	// 新验证码
	private TextView mText2;
	// 确认验证码
	private TextView mText3;

	// 原始验证码字符串
	private String originalPassword;
	// 新验证码字符串
	private String newPassword;
	// 确认验证码字符串
	private String confirmPassword;

	// 修改手机验证码相关--原始验证码验证失败
	private static final int ORIGINAL_FAILURE = 1;
	// 修改手机验证码相关--新验证码设置成功
	private static final int NEW_SUCCESS = 2;
	// 修改手机验证码相关--新验证码设置失败
	private static final int NEW_FAILURE = 3;

	/*
	 * 修改手机验证码界面主线程Handler，bluetoooth communication api通信异常返回
	 */
	private Handler mHandler = new Handler() {

		// Runs on the main thread that created the Handler; it only shows toasts, and it ignores
		// message codes other than the three constants.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ORIGINAL_FAILURE:
				// 当发送原始密码， 返回失败
				Toast.makeText(getApplicationContext(),
						getString(R.string.password_modify_tip1),
						Toast.LENGTH_SHORT).show();
				break;
			case NEW_SUCCESS:
				// 当发送成功之后，提示修改成功
				Toast.makeText(getApplicationContext(),
						getString(R.string.password_modify_tip4),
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
		mBarText.setText(getString(R.string.title_modify_password_phone));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView) (mActionBar.getCustomView()
				.findViewById(R.id.image_back_title));
		mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing does not stop a worker that has already started.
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
		// The length checks stop at the first entry that is not exactly 6 characters; for example,
		// an empty old entry shows tip5 and returns.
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
		// Only equal 6-character new and confirm entries get past this; any difference stops the
		// change before any call to the device.
		if (!newPassword.equals(confirmPassword)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.password_modify_tip7), Toast.LENGTH_LONG)
					.show();
			return;
		}
		// A new worker is created for each press that passes validation.
		beginModifyThread modifyThread = new beginModifyThread();
		modifyThread.start();
	}

	private class beginModifyThread extends Thread {
		@Override
		public void run() {

			// The worker reads the originalPassword and newPassword fields when run executes,
			// after ChangePassWord has assigned them.
			MyApp app = (MyApp) getApplication();
			// step1: 首先验证原始验证码是否正确
			int res = app.m_ble_com_api.sendPassWordCode(
					3, originalPassword);
			// A nonzero verify result ends the worker, so the call with argument 4 is never made.
			if (res != 0) {
				// 原始密码输入一次， 密码错误
				mHandler.obtainMessage(ORIGINAL_FAILURE).sendToTarget();
				return;
			}
			// 完成原始验证码校验之后，发送修改验证码
			res = app.m_ble_com_api.sendPassWordCode(
					4, newPassword);
			// Reached only after the old code was accepted, so this toast is separate from the
			// wrong-old-code one.
			if (res != 0) {
				// 新验证码设置失败
				mHandler.obtainMessage(NEW_FAILURE).sendToTarget();
				return;
			}
			// Posted only when both calls returned 0.
			mHandler.obtainMessage(NEW_SUCCESS).sendToTarget();
		}
	}

}
