/*
 * Polls the server for site notices and posts one status-bar notification for each item newer than
 * the stored last-notice time, then records the current time as the new mark. Notice runs a
 * blocking HTTP request, so its caller must run it off the main thread, as UpdateNoticeService
 * does. Each item's info id sets both the PendingIntent request code and the notification id, so a
 * repeat of the same item replaces its earlier notification. A second, private routine builds a
 * work-update notice from a work map and a read-history map.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.util.EstarInfo;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;
import jp.brabemex.android.estarap1.paid.base.R;

public class PushNotificationWork extends PushNotificationBase{
	
	public final int MaxNoticeWorkNum = 300;
	
	public PushNotificationWork(){
		mNoticeType = NoticeType.WORK;
	}

	@Override
	public void Notice(Context c) {
		
		// Read before the request, so items are compared against the mark left by the previous
		// poll.
		int last_notice_date = getLastNoticeDate(c);

    	String url = MyUtil.getAPIUrl(String.format("cmd=get_push_info_to_app_comicbook&key=%s&max_read_work=%d",
    			                                    MyUtil.getTimedDeviceKey(null),
    			                                    MyUtil.getMaxReadWorkId(c)));

    	String result = MyUtil.getStringFromHttpGet(url);
    	
    	StringMapArray resInfoList = MyUtil.getStringMapArrayFromString(result, "infolist");
    	
    	for(int i = 0; i < resInfoList.size(); ++i){
    		
    		StringMap infomap = resInfoList.get(i);
    		
    		// The test is strictly greater, so an item whose notice_date equals the stored mark is
    		// not shown again.
    		if(infomap.getInt("notice_date") > last_notice_date){
        		EstarInfo info = new EstarInfo(infomap);
    			
        		Intent infoIntent = info.getIntent(c);
    			
    			// Items that yield no intent get no notification.
    			if(infoIntent != null){
    				
					// For example, info id 7 gives 7 * 3 + 2 = 23 for both the request code and
					// the notification id.
					final int resId = getResId(NoticeType.SITEINFO, infomap.getInt("id"));

    				// FLAG_UPDATE_CURRENT with a per-item request code keeps each item's
    				// PendingIntent separate while refreshing its extras on a repeat.
    				PendingIntent info_intent = PendingIntent.getActivity(c, resId,
    						infoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    				
					String subject = infomap.get("subject");
    				
    				Notification notification = new Notification(R.drawable.app_icon, subject, System.currentTimeMillis());
    	            // Auto-cancel removes the notification once the user taps it.
    	            notification.flags = Notification.FLAG_AUTO_CANCEL;
    	            String content = infomap.get("content");
    	            notification.setLatestEventInfo(c, subject, content, info_intent);
    	            	
    	            NotificationManager mNM = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    	            mNM.notify(resId, notification);
    			}
    		}
    	}
    	
    	// Written after the loop even when no item was shown, so the next poll only picks items
    	// noticed after this moment. The value comes from the device clock and is later compared
    	// with server notice_date values.
    	setLastNoticeDate(c, MyUtil.getUnixtime());
	}
	
	@SuppressWarnings("unused")
	private void _pushNoticeOne(Context c, StringMap w, StringMap h, boolean isProWork, int last_notice_date) {
		NotificationManager mNM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent work_top_intent = HomeActivity.getIntent(c, AppConfig.getWorkTocUrl());
		
		// Work sets and single works are kept apart by parity: workset_id 4 gives 8 and work_id 4
		// gives 9, which getResId with WORK turns into 25 and 28.
		int i = isProWork ? w.getInt("workset_id") * 2 : (w.getInt("work_id") * 2 + 1);
		
		final int resId = getResId(mNoticeType, i);
		PendingIntent p_worktop_intent = PendingIntent.getActivity(c, resId,
				work_top_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	String subject = "『" + w.get("subject") + "』が更新されました";
    	if (w.getInt("is_pre_release_work_open_info") == 1) {
    		subject = "『" + w.get("subject") + "』が一般公開されました";
    	}

    	Notification notification = new Notification(R.drawable.app_icon, subject, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
    	
		int page_num_to_notice = w.getInt("page_num_to_push_notice");
		int mod_date_to_push_notice = w.getInt("mod_date_to_push_notice");
		String mod_date_to_push_notice_text = w.get("mod_date_to_push_notice_text");
		
		// For comics, the PC page count, date and date text replace the push fields when
		// MyUtil.usePcComicInfo returns true.
		if (w.get("work_type_name").equals("comic")) {
			if (MyUtil.usePcComicInfo(w, h)) {
				//PCの最終更新日から判定
				page_num_to_notice = w.getInt("page_num_pc");
				mod_date_to_push_notice_text = w.get("mod_date_pc_text");
				mod_date_to_push_notice = w.getInt("mod_date_pc");
			}
		}
		
		// All four tests must pass: the update is newer than the user's last read, newer than the
		// last poll and newer than the work's modified_date, and it has more pages than the user
		// has read.
		if ((h == null || mod_date_to_push_notice > h.getInt("read_date")) &&
				mod_date_to_push_notice > last_notice_date && mod_date_to_push_notice > w.getInt("modified_date") &&
				page_num_to_notice > h.getInt("read_page_idx")) {
			
			// The body shows the update text, then the read page over the total pages, for example
			// 12/30ページ.
			String content = mod_date_to_push_notice_text + "更新" +
						"     " + h.getInt("read_page_idx") + "/" + String.valueOf(page_num_to_notice) + "ページ";
			notification.setLatestEventInfo(c, subject, content, p_worktop_intent);
			mNM.notify(resId, notification);
		}
	}
}
