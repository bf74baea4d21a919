package jp.brabemex.android.estarap1.base.paid.model;

/**
 * Content kinds of a work. UNKNOWN is for content that cannot be classified.
 */
public enum WorkType {
	
	//小説
	NOVEL,
	
	//漫画
	COMIC,
	
	//攻略
	HOWTO,
	
	//その他テキストコンテンツ
	OTHER,
	
	//判別できないコンテンツ
	UNKNOWN,
	
	//イラスト
	ILLUST,
	
	//ALL
	ALL
	
}
