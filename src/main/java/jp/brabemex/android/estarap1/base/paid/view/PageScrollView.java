/*
 * Abstract base View for the page viewers: it holds state about the work being shown (ids, type,
 * viewer mode, completion and menu flags) and listener slots that subclasses read and fire, and it
 * declares the content-setting and paging API that subclasses implement. Callers register
 * listeners through the setters, which only store them. A small float Point type with vector
 * helpers, the ScrollMode and ClipPage enums and a PageDownloader callback are nested here for
 * subclass use.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.model.ViewerMode;
import jp.brabemex.android.estarap1.base.paid.model.WorkType;

public abstract class PageScrollView extends View{
	// 以下は継承クラスからも使用するインナークラス//////////////////
	protected static class Point {
		public float x = 0.0f;
		public float y = 0.0f;

		public Point() {
			x = 0.0f;
			y = 0.0f;
		}
		public Point(float _x, float _y) {
			this.x = _x;
			this.y = _y;
		}
		public Point(Point v) {
			this.x = v.x;
			this.y = v.y;
		}
		@Override
		public
		String toString() {
			return "x:" + x + "y:" + y;
		}

		// 線分をa1:a2に内分する点を取得
		public static Point DividingPoint(Point p1, Point p2, float a1, float a2) {
			// Returns null when the weights sum to zero, avoiding a division by zero; callers must
			// handle null.
			if (a1 + a2 == 0.0f) {
				return null;
			}	// エラーチェック
			// The weights cross over: p1 is scaled by a2/(a1+a2). With p1 (0,0), p2 (10,0), a1 1
			// and a2 3, the result is (2.5,0), splitting the segment 1:3 from p1.
			return Point.Sum(Point.Multiplication(p1, a2 / (a1 + a2)), Point.Multiplication(p2, a1 / (a1 + a2)));
		}

		public static Point Sum(Point p1, Point p2) {
			return new Point(p1.x + p2.x, p1.y + p2.y);
		}

		public static Point Multiplication(Point p, float k) {
			return new Point(p.x * k, p.y * k);
		}

		// 絶対値
		public Float Absolute() {
			// Euclidean length, returned as a boxed Float.
			return (float) (Math.sqrt(this.x * this.x + this.y * this.y));
		}

		/**
		 * ２点間の距離
		 * @param p1
		 * @param p2
		 * @return
		 */
		public static float getDistance(Point p1, Point p2) {
			// Length of p1 minus p2, e.g. (3,4) and (0,0) give 5.
			return Point.Sum(p1, Point.Multiplication(p2, -1.0f)).Absolute();
		}

		/**
		 * 垂直移動ベクトル
		 * @return point
		 */
		public Point getVertical() {
			// Turns (x, y) into (-y, x), e.g. (2,3) becomes (-3,2); when x is 0 it returns (1,0)
			// whatever y is, so (0,5) gives (1,0).
			if (this.x == 0.0f) {
				return new Point(1.0f, 0.0f);
			}
			return new Point(-1.0f * this.y, this.x);
		}
	}

	protected static enum ScrollMode {
		IN_PAGE,
		TO_LEFT_PAGE,
		TO_RIGHT_PAGE;
	};
	protected static enum ClipPage {
		CUR_PAGE,
		LEFT_PAGE,
		RIGHT_PAGE,
		RIGHT2_PAGE,
		LEFT2_PAGE,
	}
	public interface ShowPingErrMsgListener {
		/**
		 * PING ERROR メッセージを表示するかどうかを指示
		 * @param isError
		 */
		void onShowPingErrMsg(boolean isError);
	}
	// ページダウンロード用インターフェイス
	protected static interface PageDownloader {
		void downloadPage(int index);
	}
	public interface PageOpenedListener {
		/**
		 * ページオープンイベント
		 * @param nowPageIndex
		 * @param viewerMode
		 */
		void onPageOpened(int nowPageIndex, ViewerMode viewerMode);
	}
	public interface ScrollEventListener {
		/**
		 * スクロールのイベントを通知してほしい時に
		 */
		void onScroll();
		/**
		 * スクロールのイベントを通知してほしい時に
		 */
		void onBeginScroll();
		/**
		 * スクロールのイベントを通知してほしい時に
		 */
		void onEndScroll();
	}
	public interface ShowMenuListener {
		/**
		 * メニュー表示状態を返す
		 * @return TRUE: 表示中 / FALSE: 非表示中
		 */
		boolean isMenuVisible();
		/**
		 * タッチされてメニュー表示 / 非表示.が要求されたときに呼び出される
		 * @param isShow
		 */
		void onShowMenu(boolean isShow);
	}

	// メンバ変数//////////////////////////////
	protected boolean mIsImageViewer = false;
	/**
	 * Listener fields stay null until their setters are called, so code firing them has to check
	 * for null first.
	 */
	protected PageOpenedListener mPageOpenedListener = null;
	protected boolean mFinishShowViewerChangeMessage    = false;
	protected boolean mReqFpViewerMode = false;
	/**
	 * Starts in FP mode; subclasses may change it.
	 */
	protected ViewerMode mViewerMode = ViewerMode.FP;
	protected boolean mIsProWork = false;
	protected int mWorksetId = 0;
	protected int mWorkId = 0;
	protected WorkType mWorkType = WorkType.UNKNOWN;
	protected boolean mIsCompletedWork = false;
	/**
	 * Starts false and is never changed in this class, so canChangeViewerMode reports what a
	 * subclass sets.
	 */
	protected boolean mCanChangeViewerMode = false;
	protected ScrollEventListener mScrollEventListener = null;
	protected ShowMenuListener mShowMenuListener = null;
	/**
	 * Starts true; it holds the menu state that subclasses track.
	 */
	protected boolean mShowMenu = true;
	protected ShowPingErrMsgListener mShowPingErrMsgListener = null;


	// コンストラクタ//////////////////////////
	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageScrollView(Context context) {
		super(context);
	}

	/**
	 * メニュー表示・非表示が必要と判断した時に呼ばれるリスナーを設定する
	 * @param listener
	 */
	public void setShowMenuListener(ShowMenuListener listener) {
		mShowMenuListener = listener;
	}

	/**
	 * ページオープンイベント通知リスナー
	 * @param listener       PageOpenedListener
	 */
	public void setPageOpenedListener(PageOpenedListener listener) {
		mPageOpenedListener = listener;
	}

	/**
	 * PING ERROR ダイアログ表示のイベントを受け取り、必要な処理を行う
	 * @param listener
	 */
	public void setOnShowPingErrMsgListener(ShowPingErrMsgListener listener) {
		mShowPingErrMsgListener = listener;
	}

	/**
	 * スクロールイベントリスナー
	 * @param l ScrollEventListener
	 */
	public void setScrollEventListener(ScrollEventListener l) {
		mScrollEventListener = l;
	}

	/**
	 * ビューワモードを変更できるか
	 * @return TRUE：変更可能 / FALSE：変更不可能
	 */
	public boolean canChangeViewerMode() {
		return mCanChangeViewerMode;
	}

	/**
	 * 作品の最終ページURLをオープンする
	 */
	protected void startWorkLastActivity(boolean isPremium) {
		// Builds a relative path with the work id and the app key, e.g. mWorkId 123 gives
		// "_app_comic_book_w?w=123&key=<app key>&no_page=1", and passes it as is to
		// HomeActivity.startUrl with this view's context.
		String work_last_url = String.format("_app_comic_book_w?w=%d&key=%s&no_page=1", mWorkId, AppConfig.getAppKey());
		HomeActivity.startUrl(getContext(), work_last_url);
	}

	// 以下の抽象メソッドは継承クラスに実装させる//////////////////////////////////////////////
	public abstract void clearContent();

	/**
	 * Each setContent* variant loads one kind of work (pro comic, pro essay or novel, single
	 * image, UGC comic, UGC essay or novel, UGC work set), with the ids and page counts that kind
	 * needs.
	 */
	public abstract void setContentProComic(int childWorkId, int childWorkPageCount, int notvwnPageBeginNum);

	public abstract void setContentProEssayNovel(int childWorkId, int childWorkPageCount, int pageWidth);

	public abstract void setContentImage(String imageUrl, WorkType workType);

	public abstract void setContentUgcComic(int workId, int childWorkPageCount, boolean isDownload);

	public abstract void setContentUgcEssayNovel(int workId, int childWorkPageCount);

	public abstract void setContentUgcWorkSet(int worksetId, int workId, WorkType workType);

	public abstract void removePages();

	public abstract void startView(boolean imageViewerAutorun);

	public abstract void setCurrentPageIndex(int pageIndex);

	/**
	 * Overload with a reload flag next to the one taking only the page index.
	 */
	public abstract void setCurrentPageIndex(int pageIndex, boolean reload);

	public abstract int getCurrentPageIndex();

	public abstract int getCurrentPageElementIndex();

	public abstract int getCurrentPageCount();

	public abstract void setCoverImageURL(String coverPageUrl);

	/**
	 * 最終ページに掲載するコメントをセットする
	 * @param imageUrl     String
	 */
	public abstract void setLastPageComment(String imageUrl);

	/**
	 * eBookページの転送状況及び現在表示中のメディア要素の区間を保持しているか
	 * @return TRUE：保持している / FALSE：していない
	 */
	public abstract boolean isCaptureNovelPage();

	/**
	 * 完結状態をセットする
	 * @param isCompletedWork
	 */
	public abstract void setIsCompletedWork(boolean isCompletedWork);

	public abstract float getCurrentScrollCoords(int[] buf, int[] pageCorners);

	/**
	 * 現在表示中のページがnovelPageの時、そのページIDを取得する
	 * @return novelPageId
	 */
	public abstract int getCurrentPageNovelPageId();

	/**
	 * 該当作品のチャプター名をセットする
	 * @param subject             String
	 */
	public abstract void setWorkSubject(String subject);
}
