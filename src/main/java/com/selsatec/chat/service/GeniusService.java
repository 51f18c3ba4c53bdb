/*
 * Bound service whose onBind hands out one GeniusBinder, from which a client in the same process
 * gets this service instance directly; on destroy it only writes a debug log.
 */
package com.selsatec.chat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class GeniusService extends Service {

	static final String TAG = GeniusService.class.getSimpleName();

	public GeniusService() {
	}

	// 通过 Binder 机制向绑定方返回当前 Service 实例
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class GeniusBinder extends Binder {
		public GeniusService getService() {
			return GeniusService.this;

		}
	}

	@Override
	public void onCreate() {
	}

	public static void start(Context context) {
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "服务 Destroy");
	}

	public void initialize() {

	}

	public void release() {
	}


	/**
	 * Created once per service instance, so every bind returns the same binder and getService
	 * always yields this service.
	 */
	private final IBinder binder = new GeniusBinder();

}
