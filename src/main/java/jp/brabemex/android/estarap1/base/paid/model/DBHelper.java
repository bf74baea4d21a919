/*
 * Opens the estar1 SQLite database at version 6 and creates the estar1_history table the first
 * time the file is made.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 各種保存データ
 */
class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "estar1";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file, and calls
	 * onUpgrade when the file's version is older.
	 */
	private static final int DB_VERSION = 6;
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * row_id, an integer primary key, is SQLite's rowid, and BookshelfData computes it from the
	 * ids. The text columns are not null and have no default, so every insert must supply all of
	 * them. last_viewer_mode defaults to 1, which reads as FP.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 読んだ作品リスト
		//   主キーは是PROか＋Workset_id＋Work_id
		//   また、サムネイルなどの表示に必要な情報を作品には含めておくこと
		db.execSQL("create table estar1_history (" +
				"  row_id          integer primary key," +
				"  modified_date   integer default 0," +
				"  is_prowork      integer default 0," +
				"  work_id         integer default 0," +
				"  workset_id      integer default 0," +
				"  thumb_url       text not null," +
				"  work_type_name  text not null," +
				"  work_genre_name text not null," +
				"  subject         text not null," +
				"  description     text not null," +
				"  genre_name      text not null," +
				"  creaname        text not null," +
				"  page_num        text not null," +
				"  complete_flg    integer default 0," +
				"  read_page_idx   integer default 0," +
				"  read_date   integer default 0," +
				"  last_viewer_mode integer default 1" +
		")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
