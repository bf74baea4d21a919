/*
 * Broadcast receiver that acts only after the device finishes booting and only while the
 * push-notice setting is ON. It then loads the app config and starts UpdateNoticeService with its
 * start action, which runs a first poll and arms the repeating alarm. Any other broadcast is
 * ignored.
 */
package jp.brabemex.android.estarap1.base.paid.residentservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.brabemex.android.estarap1.base.paid.service.UpdateNoticeService;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

public class ResidentServiceStarter extends BroadcastReceiver {

    public static final String BROADCAST_START_ACTION = "jp.brabemex.android.estarap1.android.residentservice.START";

    public static final String BROADCAST_STOP_ACTION = "jp.brabemex.android.estarap1.android.residentservice.STOP";

    public ResidentServiceStarter() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && MyUtil.PushNoticeSetting.ON == MyUtil.getPushNoticeSetting(context)) {
            // Loaded before the service starts, so the service runs with the config in place right
            // after boot.
            MyUtil.loadConfig(context);
            Intent i = new Intent(context, UpdateNoticeService.class);
            i.setAction(UpdateNoticeService.START_ACTION);
            context.startService(i);
        }
    }
}
