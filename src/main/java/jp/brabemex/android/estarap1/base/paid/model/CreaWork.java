/*
 * Holds one work's ids, pro flag, type and optional display fields, and converts them to a
 * StringMap for code that reads work maps by key. Only the ids and the flag are set by the
 * constructor, and string fields left null are left out of the map.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;

public class CreaWork {

	/**
	 * Every other field keeps its default: null strings, zero numbers and false.
	 */
	public CreaWork(int workId,int workSetId, boolean isProWork, WorkType workType) {
		this.workId = workId;
		this.workSetId = workSetId;
		this.isProWork = isProWork;
		this.workType = workType;
	}

	int workId = 0;
	int workSetId = 0;

	/**
	 * Defaults to false and is not written by getStringMap.
	 */
	boolean isCompletedWork;
	/**
	 * タイムスタンプ
	 */
	int modDate;

	/**
	 * タイトル
	 */
	String subject;
	
	/**
	 * サムネイル
	 */
	String thumbUrl;

	/**
	 * タイプ
	 */
	WorkType workType;
	/**
	 * genre
	 */
	String workGenreName;
	/**
	 * PRO作品かどうか
	 */
	boolean isProWork;
	/**
	 * 概要
	 */
	String description;
	/**
	 * カテゴリ
	 */
	String genreName;
	/**
	 * クリエイター名
	 */
	String creaName;
	
	/**
	 * ページ数
	 */
	int pageNum;

	
	
	public boolean isCompletedWork() {
		return isCompletedWork;
	}

	public void setCompletedWork(boolean isCompletedWork) {
		this.isCompletedWork = isCompletedWork;
	}


	public StringMap getStringMap() {
		
		// TOCの作品情報
		StringMap workInfoMap = new StringMap();
		// The flag is written under both key spellings, and BookshelfData reads is_prowork.
		workInfoMap.put("is_pro_work",isProWork? "1":"0" );
		workInfoMap.put("is_prowork",isProWork? "1":"0" );
		workInfoMap.put("work_id", String.valueOf(workId));
		workInfoMap.put("workset_id", String.valueOf(workSetId));

		// A modDate of zero or below is left out of the map.
		if(modDate > 0){
			workInfoMap.put("mod_date", String.valueOf(modDate));
		}
		if(workType != null)
		{
			// The enum is turned into its name string by MyUtil.getWorkTypeName.
			workInfoMap.put("work_type_name", MyUtil.getWorkTypeName(this.workType) );
		}
		if(thumbUrl != null)
		{
			workInfoMap.put("thumb_url", String.valueOf(thumbUrl));	
		}
		if(subject != null)
		{
			workInfoMap.put("subject", subject);	
		}
		if(workGenreName != null)
		{
			workInfoMap.put("work_genre_name", workGenreName);	
		}
		if(description != null)
		{
			workInfoMap.put("description", description);	
		}
		if(genreName != null)
		{
			workInfoMap.put("genre_name", genreName);
		}
		
		if(creaName != null)
		{
			// Written under crea_name. pageNum is not written to the map at all.
			workInfoMap.put("crea_name", creaName);	
		}
		
		return workInfoMap;
	}

}
