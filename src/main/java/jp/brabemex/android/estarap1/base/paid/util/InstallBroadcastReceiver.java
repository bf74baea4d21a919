/*
 * Receives the install referrer broadcast and reports the referrer string to the API in a
 * background request whose response is ignored.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallBroadcastReceiver extends BroadcastReceiver {
	private static final String CLASSTAG = "estarap1" + "." + InstallBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Same cache setup as in EstarService, done here because the report is sent straight from
		// this receiver.
		MyUtil.initializePackageInfo(context);
		MyUtil.initializeDeviceIdAndSimIdCache(context);
		MyUtil.initializeDisplayMetricsCache(context);
		MyUtil.initializeHttpUserAgentForApi(context);
		MyUtil.initializeCookieManager(context);

		String referrerString = intent.getExtras().getString("referrer");
		// A missing or empty referrer is sent as an empty r value; the report is not skipped.
		if (referrerString == null || referrerString.length() <= 0) {
			referrerString = "";
		}
		// The referrer passes through MyUtil.urlEncodeSjis before it joins the query.
		final String url = MyUtil.getAPIUrl("cmd=notice_install_referrer&r=" + MyUtil.urlEncodeSjis(referrerString));
		// The report is a network request, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyUtil.getStringFromHttpGet(url);
			}
		}).start();
	}

}
