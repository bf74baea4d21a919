package jp.brabemex.android.estarap1.base.paid.model;

/**
 * Viewer display mode, with exactly two values: full page and single page.
 */
public enum ViewerMode {
	
	//フルページ表示
	FP,
	
	//Single Page表示
	SP
	
}
