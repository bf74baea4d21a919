/*
 * Shared base for push notices: for each notice type it keeps the time of the last notice as a
 * string preference, under a key built from the type. It also turns a type plus an info id into a
 * notification id. Subclasses set mNoticeType in their constructor and override Notice to do the
 * polling and posting.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import android.content.Context;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

public class PushNotificationBase {
	
	//通知のタイプ
	NoticeType mNoticeType;

	public void Notice(Context c){
	}
	
	public int getLastNoticeDate(Context c){
		return MyUtil.parseInt(MyUtil.getPreferenceString(c, getLastNoticeKey()));
	}

	public static int getLastNoticeDate(Context c, NoticeType nt){
        return MyUtil.parseInt(MyUtil.getPreferenceString(c, getLastNoticeKey(nt)));
    }
	
	public void setLastNoticeDate(Context c, int date){
		MyUtil.setPreferenceString(c, getLastNoticeKey(), Integer.toString(date));
	}

    public String getLastNoticeKey() {
        return "last_notice_" + mNoticeType.toString();
    }

    public static String getLastNoticeKey(NoticeType nt) {
        return "last_notice_" + nt.toString();
    }

	/*
	 * 互いに重複しないIDを NoticeTypeとinfo_idから生成する
	 */
	public static int getResId(NoticeType nt, int infoId){
        int residue = 1;
        if (nt == NoticeType.WORK) {
            residue = 1;
        } else if (nt == NoticeType.SITEINFO) {
            residue = 2;
        } else if (nt == NoticeType.NEXT_WORK) {
            residue = 3;
        }

        // Residues 1, 2 and 3 are 1, 2 and 0 mod 3, so ids of different types never collide: info
        // 10 gives 31 as WORK, 32 as SITEINFO and 33 as NEXT_WORK. Any other type keeps residue 1,
        // the same as WORK.
        return infoId * 3 + residue;
    }
}
