/*
 * Declares two explanation kinds, NULL and PREMIUMICON, with no data.
 */
package jp.brabemex.android.estarap1.base.paid.model;

public enum ExplainType {
	NULL,
	// プレミアムアイコンの説明
	PREMIUMICON,
}
