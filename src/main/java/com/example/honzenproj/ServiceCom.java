/*
 * Runs three worker threads in the background (Bluetooth send, Bluetooth receive and TCP send),
 * each given the shared MyApp. onStartCommand creates and starts them, and onDestroy calls
 * setStopState on each. onBind returns null, so the service can only be started, not bound.
 */
package com.example.honzenproj;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServiceCom extends Service{
	private ThreadBleSend     thread_ble_send;
	private ThreadBleReceive  thread_ble_receive;
	private ThreadSendToRemote thread_send_remote;

	/**
	 * The first start command creates and starts the three threads; a later one, while they run,
	 * leaves them as they are.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){    	
    	MyApp application = (MyApp)this.getApplication();
    	// All three threads are created together, so the send thread being non-null stands for all
    	// of them.
    	if (thread_ble_send != null) return super.onStartCommand(intent, flags, startId);
    	
    	// 发送指令线程
    	thread_ble_send  = new ThreadBleSend(application);
    	thread_ble_send.start();
    	//接收指令线程
    	thread_ble_receive =new ThreadBleReceive(application);
    	thread_ble_receive.start();
    	//tcp发送
    	thread_send_remote = new ThreadSendToRemote(application);
    	thread_send_remote.start();
    	
    	return super.onStartCommand(intent, flags, startId);

    }
    
    @Override
    public void onDestroy() {

    	thread_ble_send.setStopState();
    	thread_ble_receive.setStopState();
    	
    	thread_send_remote.setStopState();
    	
    	super.onDestroy();
    }
	@Override 
	public IBinder onBind(Intent intent) { 
			return null;
	}

}
