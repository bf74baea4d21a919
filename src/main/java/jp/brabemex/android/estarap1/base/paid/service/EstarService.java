/*
 * Base service that, on each start, fills the MyUtil caches used by the HTTP API calls and takes a
 * reference on the shared HttpDownloader executor; onDestroy releases that reference. Subclasses
 * call super.onStart first, so this setup is done before their own work. It offers no binding, as
 * onBind returns null.
 */
package jp.brabemex.android.estarap1.base.paid.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.brabemex.android.estarap1.base.paid.util.HttpDownloader;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

@SuppressWarnings("deprecation")
public class EstarService extends Service {

	public static final String START_ACTION = "start";

	public static final String STOP_ACTION = "stop";

	public static final String INTERVAL_ACTION = "interval";
	
	long INTERVAL = 60 * 5;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		MyUtil.initializeCookieManager(this);
		MyUtil.initializePackageInfo(this);
		MyUtil.initializeAndroidMarketBuildFlag(this);
		MyUtil.initializeDeviceIdAndSimIdCache(this);
		MyUtil.initializeDisplayMetricsCache(this);
		MyUtil.initializeCookieManager(this);
		MyUtil.loadClientVariables(this);
		MyUtil.initializeHttpUserAgentForApi(this);
		MyUtil.disableCacheManager();
		
		// Each start adds one to the downloader's reference count and each onDestroy removes one.
		// The executor shuts down only when the count returns to zero.
		HttpDownloader.getInstance().startLoop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HttpDownloader.getInstance().quitLoop();
	}
}
