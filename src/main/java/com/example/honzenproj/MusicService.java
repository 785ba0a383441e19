/*
 * Every bind gets a fresh MyBind whose getService returns this running service, so clients in the
 * same process call it directly.
 */
package com.example.honzenproj;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 绑定后通过MyBind取得服务本身。MainActivity有MyConn，但没有地方绑定它。
 */
public class MusicService extends Service {

	public class MyBind extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MyBind();
	}
}
