/*
 * Keeps the reading history of works in the estar1_history SQLite table, one row per work. Each
 * row's key comes from its ids: pro worksets get workset_id*2 and other works get work_id*2+1, so
 * the even and odd keys cannot collide. Every public static method opens a DBHelper, takes a
 * writable database, wraps it in HistoryFavoriteDao, runs its queries and closes the database.
 * addHistoryWork updates an existing row or inserts a new one, records the viewer mode, and then
 * trims the history to the newest 300 rows by modified_date. Viewer modes are stored as 1 for FP
 * and 2 for SP.
 */
package jp.brabemex.android.estarap1.base.paid.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;

/**
 * 読んだ作品
 */
public class BookshelfData {
	/**
	 * Works on a database opened by the caller and never closes it, so the caller must close it
	 * after the last call.
	 */
	private static class HistoryFavoriteDao {
		
		/**
		 * Must match the table created in DBHelper.onCreate.
		 */
		private String mTableName = "estar1_history";
		private SQLiteDatabase mDb;
		public HistoryFavoriteDao(SQLiteDatabase db){
			mDb = db;
		}
		
		/**
		 * For example, pro workset 7 looks up row_id 14 and non-pro work 7 looks up row_id 15. The
		 * other id is ignored.
		 */
		public boolean hasRow(boolean isPro, int workId, int worksetId)
		{
			int row_id = 0;
			if(isPro){
				row_id = worksetId * 2;
			} else {
				row_id = workId * 2 + 1;
			}
			
			Cursor c = mDb.query(
					mTableName,
					new String[]{"row_id"},
					"row_id = " + String.valueOf(row_id),
					null, null, null, null);
			boolean result = c.getCount() > 0;
			c.close();
			return result;
		}

		/**
		 * Callers must check first that the key is absent, because SQLiteDatabase.insert returns
		 * -1 and adds nothing when the primary key already exists. The same happens when any text
		 * field is null, since those columns are not null.
		 */
		public void insert(StringMap map, int readPageIndex, boolean notice, int last_viewer_mode) {
			boolean isPro = map.getInt("is_prowork") != 0;
			int work_id = !isPro ? map.getInt("work_id") : 0;
			int workset_id = isPro ? map.getInt("workset_id") : 0;
			int row_id = 0;
			if(isPro){
				row_id = workset_id * 2;
			} else {
				row_id = work_id * 2 + 1;
			}
			
			ContentValues values = new ContentValues();
			values.put("row_id", row_id);
			// Both this column and read_date hold whole seconds since the epoch, truncated, so
			// positive times give the same value either way.
			values.put("modified_date", (int)(System.currentTimeMillis() / 1000));
			values.put("is_prowork", (isPro ? 1 : 0));
			values.put("work_id", work_id);
			values.put("workset_id", workset_id);
			values.put("thumb_url", map.get("thumb_url"));
			values.put("work_type_name", map.get("work_type_name"));
			values.put("work_genre_name", map.get("work_genre_name"));
			values.put("subject", map.get("subject"));
			values.put("description", map.get("description"));
			values.put("genre_name", map.get("genre_name"));
			values.put("creaname", map.get("creaname"));
			values.put("page_num", map.get("page_num"));
			values.put("complete_flg", map.getInt("complete_flg"));
			values.put("read_page_idx", readPageIndex);
			values.put("read_date", (int)Math.floor((double)System.currentTimeMillis() / 1000));
			values.put("last_viewer_mode", last_viewer_mode);
			
			mDb.insert(mTableName, null, values);
		}
		
		/**
		 * The limit "index,1000" skips the newest index rows by modified_date and picks up to 1000
		 * older ones. For example, index 300 on 350 rows deletes the 50 oldest. The keys are
		 * collected and the cursor closed before any deletion.
		 */
		public void deleteFrom(int index)
		{
			String[] COLS_F = {"row_id"};
			java.util.ArrayList<Integer> row_ids = new java.util.ArrayList<Integer>();
			Cursor c = mDb.query(mTableName, COLS_F, null, null, null, null, "modified_date desc", String.format("%d,1000", index));
			while(c.moveToNext()) {
				int row_id = c.getInt(0);
				row_ids.add(row_id);
			}
			c.close();
			
			for(Integer row_id : row_ids){
				mDb.delete(mTableName, "row_id=" + row_id, null);
			}
		}
		
		public void deleteAll()
		{
			mDb.delete(mTableName, null, null);
		}
		
		/**
		 * The ids come in the order work_id then workset_id, which is the reverse of selectOne's
		 * order.
		 */
		public void deleteOne(boolean isPro, int work_id, int workset_id)
		{
			int row_id = 0;
			if(isPro){
				row_id = workset_id * 2;
			} else {
				row_id = work_id * 2 + 1;
			}
			
			mDb.delete(mTableName, "row_id=" + String.valueOf(row_id), null);
		}
		
		/**
		 * Refreshes read_date to the current Unix time and leaves the notice arguments false.
		 */
		public void update(StringMap map, int readPageIndex, int last_viewer_mode){
			update(map,readPageIndex,false,false,true,last_viewer_mode);
		}
		
		/**
		 * Updates every column except row_id and modified_date, so ordering and trimming keep the
		 * time the row was first inserted. With upReadDate false, the old read_date stays. If no
		 * row has the key, nothing changes.
		 */
		public void update(StringMap map, int readPageIndex,boolean updatenotice, boolean notice, boolean upReadDate, int last_viewer_mode)
		{
			boolean isPro = map.getInt("is_prowork") != 0;
			int work_id = !isPro ? map.getInt("work_id") : 0;
			int workset_id = isPro ? map.getInt("workset_id") : 0;
			int row_id = 0;
			if(isPro){
				row_id = workset_id * 2;
			} else {
				row_id = work_id * 2 + 1;
			}
			
			ContentValues values = new ContentValues();
			// row_id以外のキー＆valuesすべて
			values.put("is_prowork", (isPro ? 1 : 0));
			values.put("work_id", work_id);
			values.put("workset_id", workset_id);
			values.put("thumb_url", map.get("thumb_url"));
			values.put("work_type_name", map.get("work_type_name"));
			values.put("work_genre_name", map.get("work_genre_name"));
			values.put("subject", map.get("subject"));
			values.put("description", map.get("description"));
			values.put("genre_name", map.get("genre_name"));
			values.put("creaname", map.get("creaname"));
			values.put("page_num", map.get("page_num"));
			values.put("complete_flg", map.getInt("complete_flg"));
			values.put("read_page_idx", readPageIndex);
			if (upReadDate){
				values.put("read_date", MyUtil.getUnixtime());
			}
			values.put("last_viewer_mode", last_viewer_mode);

			mDb.update(mTableName, values, "row_id=" + String.valueOf(row_id), null);
		}
		/**
		 * The ids come in the order workset_id then work_id. Returns null when no row has the key.
		 */
		public StringMap selectOne(boolean isPro, int workset_id, int work_id)
		{
			int row_id = 0;
			if(isPro){
				row_id = workset_id * 2;
			} else {
				row_id = work_id * 2 + 1;
			}
			
			StringMapArray array = _select(0, 1, "row_id=" + String.valueOf(row_id));
			if(array.size() > 0){
				return array.get(0);
			} else {
				return null;	
			}
		}
		public StringMapArray select(int offset, int limit) {
			return _select(offset, limit, null);
		}
		public StringMapArray selectNoticeOnWork(int offset, int limit, boolean notice) {
			return _select(offset, limit, "push_notice = " + (notice ? "1" : "0"));
		}
		/**
		 * Reads up to read_count rows, newest first by modified_date, after skipping first_index
		 * rows. A null where_str matches every row. Integer columns come back as decimal strings
		 * and row_id is left out of the map.
		 */
		public StringMapArray _select(int first_index, int read_count, String where_str) {
			java.util.ArrayList<StringMap> rows = new java.util.ArrayList<StringMap>();
			String[] COLS_H = {"row_id","modified_date","is_prowork","work_id","workset_id","thumb_url","work_type_name","work_genre_name","subject","description","genre_name","creaname","page_num","complete_flg","read_page_idx","read_date","last_viewer_mode"};
			Cursor c = mDb.query(mTableName, COLS_H, where_str, null, null, null, "modified_date desc", String.format("%d,%d", first_index, read_count));
			while(c.moveToNext()) {
				StringMap map = new StringMap();

				map.put("modified_date", "" + c.getInt(1));
				map.put("is_prowork", "" + c.getInt(2));
				map.put("work_id", "" + c.getInt(3));
				map.put("workset_id", "" + c.getInt(4));
				map.put("thumb_url", c.getString(5));
				map.put("work_type_name", c.getString(6));
				map.put("work_genre_name", c.getString(7));
				map.put("subject", c.getString(8));
				map.put("description", c.getString(9));
				map.put("genre_name", c.getString(10));
				map.put("creaname", c.getString(11));
				map.put("page_num", c.getString(12));
				map.put("complete_flg", "" + c.getInt(13));
				map.put("read_page_idx", "" + c.getInt(14));
				map.put("read_date", "" + c.getInt(15));
				map.put("last_viewer_mode", "" + c.getInt(16));
				rows.add(map);
			}
			c.close();
			
			return new StringMapArray(rows);
		}
		
	}

	public static void addFavoriteWork(Context context, boolean isPro, int work_id, int workset_id) {
		return;
	}

	/**
	 * Returns null when the work has no history row.
	 */
	public static StringMap getHistoryInfo(Context context, boolean isPro, int workset_id, int work_id) {
		DBHelper db = new DBHelper(context);
		SQLiteDatabase wdb = db.getWritableDatabase();
		HistoryFavoriteDao his = new HistoryFavoriteDao(wdb);
		StringMap map = his.selectOne(isPro, workset_id, work_id);
		wdb.close();

		return map;
	}

	// ビューアモードを指定しない場合はFPとして記録
	public static void addHistoryWork(Context context, StringMap map, int readPageIndex) {
		addHistoryWork(context, map, readPageIndex, ViewerMode.FP);
	}
	
	// 最後に見ていたのがfpかspかも記録する
	public static void addHistoryWork(Context context, StringMap map, int readPageIndex, ViewerMode lastViewerMode) {
		// A null map changes nothing, not even the saved viewer mode.
		if(map != null){
			boolean isPro = map.getInt("is_prowork") != 0;
			int work_id = !isPro ? map.getInt("work_id") : 0;
			int workset_id = isPro ? map.getInt("workset_id") : 0;

			DBHelper db = new DBHelper(context);
			SQLiteDatabase wdb = db.getWritableDatabase();
			HistoryFavoriteDao his = new HistoryFavoriteDao(wdb);
			// This check chooses update over insert, because inserting an existing key would fail.
			StringMap modify_map = his.selectOne(isPro, workset_id, work_id);
			if(modify_map != null ){
				his.update(map,readPageIndex, getIntFromViewerMode(lastViewerMode));
			} else {
				his.insert(map, readPageIndex, false, getIntFromViewerMode(lastViewerMode));
			}
			// Saves the same 1/2 encoding that getIntFromViewerMode produces.
			MyUtil.setLastViewerMode(context, (lastViewerMode == ViewerMode.SP ? "2" : "1"));
			// Runs after every add, so the table never holds more than 300 rows after this call.
			his.deleteFrom(300);
			
			wdb.close();
		}
	}
	
	/**
	 * Every mode except SP maps to 1.
	 */
	public static int getIntFromViewerMode(ViewerMode viewerMode) {
		int result=1;
		if(viewerMode == ViewerMode.SP){
			result = 2;
		}
		return result;
	}
	/**
	 * Every value except 2 maps to FP, including the column's default of 1.
	 */
	public static ViewerMode getViewerModeFromInt(int intViewerMode) {
		ViewerMode result=ViewerMode.FP;
		if(intViewerMode==2){
			result = ViewerMode.SP;
		}
		return result;
	}

	// wtで絞り込む（空文字なら絞り込まない）
	public static StringMapArray getHistoryWorkList(Context context, int offset, int limit, String wt) {
		DBHelper db = new DBHelper(context);
		SQLiteDatabase wdb = db.getWritableDatabase();
		HistoryFavoriteDao his = new HistoryFavoriteDao(wdb);
		StringMapArray result = his.select(offset, limit);
		wdb.close();
		
		StringMapArray list = new StringMapArray();
		for(int i = 0; i < result.size(); i++) {
			String worktype ;
			// Non-pro rows use their stored work_type_name. Pro rows become comic when the type is
			// comic, otherwise novel when the genre is novel, otherwise howto. For example, a pro
			// row with type text and genre novel counts as novel.
			worktype = (result.get(i).get("is_prowork").equals("0")) ? result.get(i).get("work_type_name") : 
				(result.get(i).get("work_type_name").equals("comic")) ? ("comic") : 
					(result.get(i).get("work_genre_name").equals("novel")) ? ("novel") : ("howto") ;
			// The filter runs after paging, so a page can hold fewer than limit rows. A null wt
			// matches nothing.
			if ("".equals(wt) || worktype.equals(wt)){ 
				list.add(result.get(i)); 
			}
		}		
		
		return list;
	}
	
	/**
	 * Same newest-first page with no category filter.
	 */
	public static StringMapArray getHistoryWorkList(Context context, int offset, int limit) {
		DBHelper db = new DBHelper(context);
		SQLiteDatabase wdb = db.getWritableDatabase();
		HistoryFavoriteDao his = new HistoryFavoriteDao(wdb);
		StringMapArray list = his.select(offset, limit);
		wdb.close();
		
		return list;
	}
	
	/**
	 * Removes every history row.
	 */
	public static void clearHistoryWorkList(Context context) {
		DBHelper db = new DBHelper(context);
		SQLiteDatabase wdb = db.getWritableDatabase();
		HistoryFavoriteDao his = new HistoryFavoriteDao(wdb);
		his.deleteAll();
		wdb.close();
	}
	
	/**
	 * Removes the single row keyed by these ids. No row matching is not an error.
	 */
	public static void deleteHistoryWork(Context context, boolean isPro, int work_id, int workset_id) {
		DBHelper db = new DBHelper(context);
		SQLiteDatabase wdb = db.getWritableDatabase();
		HistoryFavoriteDao his = new HistoryFavoriteDao(wdb);
		his.deleteOne(isPro, work_id, workset_id);
		wdb.close();
	}
}
