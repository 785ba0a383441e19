/*
 * Asks for a 6-character phone verification code and checks it once against the connected device
 * through the app's shared BLE communication object. The completion button checks the length on
 * the UI thread and starts a beginCheckThread. That worker makes a blocking sendPassWordCode call
 * and posts the result to mHandler. On success the handler sets the app's phoneSetUpdate flag and
 * closes the screen; on failure it shows a toast and the user can retry. A second button switches
 * the entry field between masked and plain text.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/*******************************************************************************
 * 用途：    手机验证码函数
 ******************************************************************************/
public class ActivityPhoneChecking extends Activity {
	
	// 显示ACTION BAR所用
	private ActionBar mActionBar;
	// ACTION BAR--TEXTVIEW
	private TextView mBarText;
	// ACTION BAR--IMAGEVIEW
	private ImageView mBarImage;
	// 提示文本
	private TextView mText;
	// 密码编辑框
	private EditText mEdit;
	// 完成确定按钮
	private Button mBtnComplete;
	// 显示/隐藏密码按钮
	private Button mBtnDisplay;

	// Phone Check错误
	private static final int CHECK_FAILURE = 1;
	// Phone Check完成
	private static final int CHECK_SUCCESS = 2;

	/*
	 * 手机验证码界面返回handler
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread that created the Handler, so it can show toasts and finish the
		// activity.
		@Override
		public void handleMessage(Message msg) {

			MyApp app = (MyApp) getApplication();

			switch (msg.what) {
			case CHECK_FAILURE:
				// 校验失败， 提示客户
				Toast.makeText(getApplicationContext(),
						getString(R.string.phone_check_tip1), Toast.LENGTH_SHORT)
						.show();
				break;
			case CHECK_SUCCESS:
				// 校验成功，关闭界面
				app.phoneSetUpdate = true;
				finish();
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
		mBarText.setText(getString(R.string.title_phone_check));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView) (mActionBar.getCustomView()
				.findViewById(R.id.image_back_title));
		mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(R.layout.activity_phone_manage_checking);

		mText = (TextView) findViewById(R.id.text0_phone_checking);
		mText.setTextSize(18);
		mBtnComplete = (Button) findViewById(R.id.button_phone_checking);
		mBtnDisplay = (Button) findViewById(R.id.button_display_phone_checking);
		mEdit = (EditText) findViewById(R.id.edit_phone_checking);

		mBtnComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = mEdit.getText().toString();
				// Anything other than exactly 6 characters, including an empty field, shows a
				// toast and starts no worker.
				if (text.length() != 6) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.phone_check_tip2),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Each valid press starts another worker, which captures the field text as it is
				// constructed here.
				beginCheckThread checkThread = new beginCheckThread();
				checkThread.start();
			}
		});

		mBtnDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's own label holds the toggle state: the label name1 switches to name2
				// and plain text, and any other label switches back to name1 and masked text.
				String buttonText = mBtnDisplay.getText().toString();
				if (buttonText.equals(getString(R.string.phone_check_btn_name1))) {
					mBtnDisplay
							.setText(getString(R.string.phone_check_btn_name2));
					mEdit.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					return;
				}
				mBtnDisplay.setText(getString(R.string.phone_check_btn_name1));
				mEdit.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}

		});

	}

	// 开启手机校验验证
	private class beginCheckThread extends Thread {
		// Read on the UI thread when the button passed the length check, so that code is sent.
		private final String code = mEdit.getText().toString();

		/**
		 * Runs off the UI thread because the device call blocks until it returns a result.
		 */
		@Override
		public void run() {
			MyApp app = (MyApp) getApplication();
			int res = app.m_ble_com_api
					.sendPassWordCode(7,
							code);
			// Any nonzero result counts as failure; the screen stays open for another try.
			if (res != 0) {
				// 校验失败
				mHandler.obtainMessage(CHECK_FAILURE).sendToTarget();
				return;
			}
			// Reached only when the call returned 0.
			mHandler.obtainMessage(CHECK_SUCCESS).sendToTarget();
		}
	}

}
