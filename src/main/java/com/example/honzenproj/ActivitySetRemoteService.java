/*
 * Lets the user enter, save and test a remote service address and port. The save button checks
 * that both fields are non-empty, then stores them on the application object and in shared
 * preferences. The link button uses the saved values and its own label to choose between starting
 * ConnectThread and calling cutConnect. ConnectThread opens a TCP socket and stores it and its
 * data streams on the application object, while cutConnect closes them. Results reach the UI
 * thread through mHandler, which changes the label and the shared isRemoteLinked flag. A receive
 * thread started in onCreate is signalled to stop in onDestroy, and the socket is closed there.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ActivitySetRemoteService extends Activity {

	private EditText mText1;
	private EditText mText2;
	private String mStrAddr;
	private String mStrPort;
	private Button mButton;
	private Button mButtonLink;
	private ActionBar mActionBar;
	private TextView mBarText;
	private ImageView mBarImage;
	private static final int REMOTE_LINK_SUCCESS = 1;
	private static final int REMOTE_LINK_FAILURE = 2;
	/**
	 * Started in onCreate with the application object and told to stop in onDestroy.
	 */
	private ThreadTcpipReceive tcpip_receive_thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		final MyApp app = (MyApp) getApplication();
		
		super.onCreate(savedInstanceState);
		
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		
		mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_remote_help));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		
		mBarImage = (ImageView) mActionBar.getCustomView().findViewById(R.id.image_back_title);
		mBarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setContentView(R.layout.activity_set_remote_service);
		
		// 远程帮助设置
		mButton = (Button) findViewById(R.id.button_remote_service);
		
		// 远程连接设置
		mButtonLink = (Button) findViewById(R.id.button_remote_service_link);
		
		mText1 = (EditText) findViewById(R.id.edit0_remote_service);
		mText2 = (EditText) findViewById(R.id.edit1_remote_service);
		
		// The fields start from the saved values; edits take effect only after the save button.
		mText1.setText(app.mStrRemoteAddr);
		mText2.setText(app.mStrRemotePort);
		
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SetRemoteHandle();
			}
		});
		
		mButtonLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// This checks the saved address and port, not the text boxes, so unsaved edits are
				// neither checked nor used by the connection.
				if( app.mStrRemoteAddr.equals("") || app.mStrRemotePort.equals("") )
				{
					Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip3), Toast.LENGTH_SHORT).show();
				}
				else
				{
					String str = mButtonLink.getText().toString();
					
					// The button label carries the link state: name2 starts a connection, name1
					// disconnects, and any other label does nothing.
					if( str.equals( getString(R.string.remote_help_btn0_name2) ) )
					{
						ConnectThread con = new ConnectThread();
						con.start();
					}
					else if( str.equals( getString(R.string.remote_help_btn0_name1) ) )
					{
						cutConnect();
					}
				}
			}
		});
		
		// Each opening of this screen starts with no socket recorded on the application and the
		// linked flag cleared, before the receive thread starts.
		app.socket = null;
		app.isRemoteLinked = false;
		
		tcpip_receive_thread = new ThreadTcpipReceive(app);
		tcpip_receive_thread.start();
	}
	
	/**
	 * Validates the address first, then the port, with a separate message for whichever is empty;
	 * only when both are present are they written to the application fields and committed under
	 * remote_service_addr and remote_service_port.
	 */
	private void SetRemoteHandle()
	{
		MyApp app = (MyApp) getApplication();
		
		mStrAddr = mText1.getText().toString();
		if( mStrAddr.equals("") )
		{
			Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip4), Toast.LENGTH_LONG).show();
		}
		else
		{
			mStrPort = mText2.getText().toString();
			
			if( mStrPort.equals("") )
			{
				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip5), Toast.LENGTH_LONG).show();
			}
			else
			{
				app.mStrRemoteAddr = mStrAddr;
				app.mStrRemotePort = mStrPort;
				
				SharedPreferences.Editor mEditor = app.mPreferences.edit();
				mEditor.putString("remote_service_addr", mStrAddr );
				mEditor.putString("remote_service_port", mStrPort );
				// commit writes synchronously on the UI thread before the confirmation toast is
				// shown.
				mEditor.commit();
				
				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip6), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void cutConnect()
	{
		MyApp app = (MyApp) getApplication();
		
		try
		{
			// With no socket, or one that is not connected, nothing is closed, yet the method
			// still reports success and resets the label to connect.
			if (app.socket != null)
			{
				if (app.socket.isConnected())
				{
					app.dataInputStream.close();
					app.dataOutputStream.close();
					
					app.socket.close();
				}
			}
		} 
		catch (Exception e) 
		{
			Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip8), Toast.LENGTH_SHORT).show();
			app.isRemoteLinked = true;
			return;
		}
		
		Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip7), Toast.LENGTH_SHORT).show();
		app.isRemoteLinked = false;
		mButtonLink.setText( getString(R.string.remote_help_btn0_name2) );
	}
	
	@Override
	protected void onDestroy() 
	{
		MyApp app = (MyApp) getApplication();
		
		// 停止接收线程的运行
		tcpip_receive_thread.setStopState();
		
		try
		{
			if (app.socket != null) 
			{
				//socket.close() closes the output stream, input stream, and socket
				app.socket.close();
			}
		} catch (Exception e) {}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnVal = true;
		MyApp app = (MyApp) getApplication();
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Back leaves at once when not linked; while linked it asks first, and cancel keeps
			// both the screen and the connection.
			if (!app.isRemoteLinked)
			{
				finish();
			}
			else 
			{
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.remote_help_tip9))
				.setMessage(getString(R.string.remote_help_tip10))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) 
							{
								// 点击"确定"按钮之后退出程序
								finish();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
							}
						}).show();
			}
		}
		else 
		{
			returnVal = super.onKeyDown(keyCode, event);
		}
		return returnVal;
	}
	
	/**
	 * Built on the UI thread, so ConnectThread's results are applied here, where views may be
	 * changed; only success changes the label, so a failed attempt leaves it on connect.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			MyApp app = (MyApp) getApplication();
			
			switch( msg.what )
			{
			case REMOTE_LINK_SUCCESS:
				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip1), Toast.LENGTH_SHORT).show();
				mButtonLink.setText( getString(R.string.remote_help_btn0_name1) );
				app.isRemoteLinked = true;
				break;
			case REMOTE_LINK_FAILURE:
				Toast.makeText(getApplicationContext(), getString(R.string.remote_help_tip2), Toast.LENGTH_SHORT).show();
				app.isRemoteLinked = false;
				break;
			}
		}
	};
	
	private class ConnectThread extends Thread 
	{
		@Override
		public void run()
		{
			MyApp app = (MyApp) getApplication();

			String str_ip = app.mStrRemoteAddr;
			String str_port = app.mStrRemotePort;
			
			try
			{
				// Closes a previously connected socket before replacing it, so the older one is
				// not left open once the reference is overwritten.
				if (app.socket != null)
				{
					if (app.socket.isConnected()) 
					{
						app.socket.close();
					}
				}
				
				app.socket = new Socket();
				
				//判断是否是域名，如果是，需要做解析
				if (str_ip.equals("remote-service.example"))
				{
					InetAddress inetAddr;
					try
					{
						inetAddr = InetAddress.getByName("remote-service.example");
						str_ip = inetAddr.getHostAddress().toString();
					} 
					catch (UnknownHostException e) 
					{
						e.printStackTrace();
						mHandler.obtainMessage(REMOTE_LINK_FAILURE).sendToTarget();
						return;
					}
				}
				
				// A bad port throws here and ends in the catch below as REMOTE_LINK_FAILURE; for
				// example, "abc" fails parseInt and "70000" is outside the range InetSocketAddress
				// accepts.
				SocketAddress sock_addr = new InetSocketAddress(str_ip, Integer.parseInt(str_port) );

				app.socket.connect(sock_addr, 10000);//10 second connection timeout
				// The streams are stored on the application only after connect succeeds, and
				// success is posted only after both exist.
				app.dataOutputStream = new DataOutputStream(app.socket.getOutputStream());
				app.dataInputStream  = new DataInputStream(app.socket.getInputStream());

				mHandler.obtainMessage(REMOTE_LINK_SUCCESS).sendToTarget();
			}
			catch (Exception e)
			{
				// Any exception, including a connect that exceeds the 10000 ms timeout, reports
				// failure.
				mHandler.obtainMessage(REMOTE_LINK_FAILURE).sendToTarget();
			}
		}
	}

}
