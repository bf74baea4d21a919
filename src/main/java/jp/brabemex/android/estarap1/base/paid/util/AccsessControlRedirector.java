package jp.brabemex.android.estarap1.base.paid.util;

import android.content.Context;

public class AccsessControlRedirector {

	/**
	 * コンテンツ閲覧時、閲覧可能な種別かどうかを判定
	 * @param context
	 * @param pageViewableType
	 * @param regReturnTo
	 * @param isProWork
	 * @param workSetId
	 * @param workId
	 * @param pageIdx
	 * @return アクセス禁止の場合はtrue
	 */
	public static boolean onViewWorkContent(
			Context context,
			int pageViewableType,
			String regReturnTo,
			boolean isProWork,
			int workSetId,
			int workId,
			int pageIdx) {
		
		boolean banned = false;

		// Only types 1 and 2 are viewable; any other value is banned. The remaining parameters do
		// not affect the result.
		if (pageViewableType != 1 &&
			pageViewableType != 2) {
			
			banned = true;
        }

		return banned;
	}

}
