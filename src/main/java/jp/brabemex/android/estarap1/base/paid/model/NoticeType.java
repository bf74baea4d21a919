package jp.brabemex.android.estarap1.base.paid.model;

/**
 * ALL and NEXT_WORK select groups, unlike the three single kinds.
 */
public enum NoticeType {
	WORK,       // 作品の新着通知か
	CREATOR,    // 作家の新着通知か
	SITEINFO,    // サイト情報か
	ALL,        // すべて
	NEXT_WORK	// 次作品通知のみ
}
