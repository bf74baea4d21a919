/*
 * Short-lived service that polls for push notices and schedules its own next run. Each start runs
 * one poll on a background thread unless the action is STOP or the setting is OFF. It then either
 * arms a one-shot alarm that restarts this service with INTERVAL_ACTION three hours later, or
 * cancels that alarm on STOP, and stops itself at once. The alarm chain continues because each
 * INTERVAL start arms the next alarm.
 */
package jp.brabemex.android.estarap1.base.paid.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import jp.brabemex.android.estarap1.base.paid.model.PushNotificationWork;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

public class UpdateNoticeService extends EstarService {

	public static final String START_ACTION = "start";

	public static final String STOP_ACTION = "stop";

	public static final String INTERVAL_ACTION = "interval";
	
	/**
	 * In seconds, 10,800 here; it is multiplied by 1000 for the alarm's millisecond time.
	 */
	static long INTERVAL = 60 * 60 * 3;	//３時間
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The poll is skipped when the setting is OFF, but the alarm below is still re-armed for
		// START and INTERVAL.
		if (!STOP_ACTION.equals(intent.getAction()) &&
				(MyUtil.getPushNoticeSetting(this) == MyUtil.PushNoticeSetting.ON)){
			
			// The poll is a network request, so it runs off the main thread.
			final PushNotificationWork pnw = new PushNotificationWork();
			new Thread(new Runnable() {
				@Override
				public void run() {
					pnw.Notice(UpdateNoticeService.this);
				}
			}).start();
			
		}
		
		Intent i = new Intent();
        i.setClassName(getPackageName(), getClass().getName());
        i.setAction(INTERVAL_ACTION);

		// Request code 0 and no flags give an equal PendingIntent on every start, which lets STOP
		// cancel the alarm an earlier start set.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        
		if (START_ACTION.equals(intent.getAction()) ||
				INTERVAL_ACTION.equals(intent.getAction())) {
			
			// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device when
			// due. set replaces any pending alarm for the same PendingIntent.
			manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + (INTERVAL * 1000), pi);
		}
		else if (STOP_ACTION.equals(intent.getAction())) {
			manager.cancel(pi);
		}
		
		// Stopping does not wait for the poll thread, which keeps running after the service is
		// destroyed.
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static long getIntervalSetting(){
		return INTERVAL;
	}
	
	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}
}
