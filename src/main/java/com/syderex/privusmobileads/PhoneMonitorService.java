/*
 * Runs a background service that registers a phone state listener for service-state and call-state
 * changes and removes it on destroy. The static isRunning flag lets other code see whether the
 * service has been started.
 */
package com.syderex.privusmobileads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneMonitorService extends Service
{
	public static boolean isRunning = false;
	private static TelephonyManager tm = null;
	private PrivusPhoneStateListener psl = null;
	
	
	@Override
	public void onCreate()
	{
		PMLog.v("PhoneMonitorService", "onCreate()");
		tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		psl = new PrivusPhoneStateListener(this);
		// Both event kinds are combined into one bit mask, so the same listener gets service-state
		// and call-state callbacks.
		tm.listen(psl, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		PMLog.v("PhoneMonitorService", "onBind()");
		return null;
	}		

	@Override
	public void onStart(Intent intent, int startId)
	{
		PMLog.v("PhoneMonitorService", "onStart()");
		isRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PMLog.v("PhoneMonitorService", "onStartCommand()");
		isRunning = true;

		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		isRunning = false;
		// Passing LISTEN_NONE unregisters the listener that onCreate added.
		tm.listen(psl, PhoneStateListener.LISTEN_NONE);
	}	
}
