/*
 * An ImageView that shows an image fetched from an http URL only while it is attached, its window
 * has focus and it lies on or near the screen (or force-load is set), and drops the image
 * otherwise. A ScreenUpdateTask, posted on the main-thread Handler 100 ms after attach or focus
 * gain and then re-posted after MyUtil.rand(300) plus 200 ms, checks these conditions and calls
 * load or unload. load looks first in a static cache shared by every instance, keyed by URL and
 * image type. On a miss it runs a BitmapDownloadTask on the HttpDownloader executor, which
 * downloads the image, reshapes it by ImageType, caches it and posts the result back to the main
 * thread. mLoadStatus goes UNLOADED, LOADING, LOADED and back to UNLOADED on unload, and the
 * download result is applied only while it is still LOADING.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import jp.brabemex.android.estarap1.base.paid.util.HttpDownloader;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.paid.base.R;

@SuppressWarnings("deprecation")
public class HttpImageView extends ImageView {
	private static final String CLASSTAG = "estarap1." + HttpImageView.class.getSimpleName();		// ログ出力用
	
	/**
	 * FIFO cache of at most 20 entries, each keyed by url + "." + type name; drawables are held by
	 * SoftReference, so memory pressure can clear them, after which a lookup returns null and the
	 * image is downloaded again.
	 */
	static ConcurrentLinkedQueue<CacheEntry> sDrawableCache = new ConcurrentLinkedQueue<CacheEntry>();
	/**
	 * Display size is read once, lazily, by isOnOrNearWindow; 480x854 stays in use if the
	 * WindowManager or Display is null.
	 */
	static private boolean mGotDisplayWidth = false;
	static private int mDisplayWidth = 480;
	static private int mDisplayHeight = 854;
	
	private String mUrl = null;
	private boolean mIsAttachedToWindow = false;
	private boolean mForceLoad = false;
	/**
	 * Count of pending ScreenUpdateTask posts: raised before each post and lowered at the start of
	 * run, so a new polling chain is started only when none is counted.
	 */
	private int mQueueCnt = 0;
	private LoadStatus mLoadStatus = LoadStatus.UNLOADED;
	private ImageType mImageType = ImageType.IMAGE_WORK_ICON;
	/**
	 * Weak references to bitmaps taken off the view by unload; each ScreenUpdateTask run removes
	 * one entry.
	 */
	private LinkedList<WeakReference<Bitmap>> mBitmapRecycleQueue = new LinkedList<WeakReference<Bitmap>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());		// 描画ハンドラ
	
	public HttpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initHttpImageView();
	}
	
	public HttpImageView(Context context) {
		super(context);
		this.initHttpImageView();
	}
	
	public void setImageType (ImageType imageType) {
		// どのタイプの画像を持ってくるかをセット
		mImageType = imageType;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	//  ビューがアタッチされたイベント
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttachedToWindow = true;
		// Posting only when the count is zero keeps a re-attach or a focus change from stacking a
		// second polling chain.
		if (mQueueCnt == 0) {
			mQueueCnt++;
			mHandler.postDelayed(new ScreenUpdateTask(), 100);
		}
	}
	
	//  ビューがデタッチされたイベント
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsAttachedToWindow = false;
		unload();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && mQueueCnt == 0) {
			mQueueCnt++;
			mHandler.postDelayed(new ScreenUpdateTask(), 100);
		}
	}
	/**
	 * Acts only when UNLOADED with a non-empty URL, so repeated calls during LOADING never queue a
	 * second download; a cache hit goes straight to LOADED, while a miss clears the image and sets
	 * LOADING before queuing, because ImageViewSetter applies the result only in that state.
	 */
	private void load() {
		if (mLoadStatus == LoadStatus.UNLOADED && mUrl != null && mUrl.length() > 0) {
			BitmapDrawable bmpDrawable = getCachedDrawable(mUrl, mImageType);
			if (bmpDrawable != null) {
				setImageDrawable (bmpDrawable);
				mLoadStatus = LoadStatus.LOADED;
			} else {
				mLoadStatus = LoadStatus.LOADING;
				setImageDrawable (null);
				// ダウンロードタスクを実行
				HttpDownloader.getExecutor().execute (new FutureTask<Void>(new BitmapDownloadTask(this, mUrl, mImageType), null));
			}
		}
	}
	/**
	 * Setting UNLOADED here also means that a download still in flight is discarded on arrival:
	 * ImageViewSetter sees a state other than LOADING and clears the view, although the drawable
	 * stays in the cache.
	 */
	private void unload() {
		BitmapDrawable drawable = null;
		if (getDrawable() instanceof BitmapDrawable) {
			drawable = (BitmapDrawable) getDrawable();
		}
		setImageDrawable (null);
		
		if (drawable != null && drawable.getBitmap() != null) {
			Bitmap bitmap = drawable.getBitmap();
			if (bitmap != null) {
				mBitmapRecycleQueue.add(new WeakReference<Bitmap>(bitmap));
			}
			System.gc();
		}
		mLoadStatus = LoadStatus.UNLOADED;
	}
	public void setUrl (String url) {
		if (url != null && url.indexOf("http") == 0
		&& (mUrl == null || !url.equals(mUrl))) {
			unload();
			mUrl = url;
		} else if (url == null) {
			unload();
			mUrl = null;
		}
	}
	/**
	 * When true, ScreenUpdateTask skips the on-screen test and loads whenever attached, focused
	 * and given a URL.
	 */
	public void setForceLoad(boolean forceLoad) {
		mForceLoad = forceLoad;
	}
	/**
	 * 初期化処理
	 */
	private final void initHttpImageView () {
		setMinimumWidth(20);
		setMinimumHeight(20);
	}
	/**
	 * キャッシュから画像取得
	 * @param url
	 * @param imageType
	 * @return Drawable
	 */
	static private BitmapDrawable getCachedDrawable(String url, ImageType imageType) {
		// キャッシュ無ければnull
		final String key = url + "." + imageType.toString();
		BitmapDrawable cached = null;
		// Linear scan; the result is null both when the key is absent and when its soft reference
		// has been cleared.
		for (CacheEntry entry : sDrawableCache) {
			if (entry.key.equals(key)) {
				cached = entry.drawable.get();
				break;
			}
		}
		return cached;
	}

	/**
	 * キャッシュに画像セット
	 * @param url
	 * @param imageType
	 * @param bmp
	 */
	static private void setCachedDrawable(String url, ImageType imageType, BitmapDrawable bmp) {
		final String key = url + "." + imageType.toString();
		boolean done = false;
		SoftReference<BitmapDrawable> ref = new SoftReference<BitmapDrawable>(bmp);
		// An existing key gets the new reference in place and keeps its queue position, so it is
		// not moved to the newest end.
		for (CacheEntry entry : sDrawableCache) {
			if (entry.key.equals(key)) {
				entry.drawable = ref;
				done = true;
				break;
			}
		}
		if (done == false) {
			// Evicts from the head (oldest) until fewer than 20 remain, so with 20 entries one is
			// polled, leaving 19, and the add brings it back to 20.
			while (sDrawableCache.size() >= 20) {	// 20枚まで
				sDrawableCache.poll();
			}
			sDrawableCache.add(new CacheEntry(key, ref));
			
			//ロード後、GC実行
	    	System.gc();
		}
	}
	/**
	 * キャッシュ用クラス
	 */
	static private class CacheEntry {
		/**
		 * key is url + "." + ImageType name, as built by both cache methods.
		 */
		public String key;
		public SoftReference<BitmapDrawable> drawable;

		public CacheEntry (String k, SoftReference<BitmapDrawable> r) {
			key = k;
			drawable = r;
		}
	}
	
	/**
	 * 画像型
	 */
	public enum ImageType {
		IMAGE_RAW,
		IMAGE_PROWORK_LIST_THUMBNAIL,
		IMAGE_UGCWORK_LIST_THUMBNAIL,
		IMAGE_UGCWORK_LIST_THUMBNAIL_NOVELDESIGN,
		IMAGE_PROWORK_THUMBNAIL,
		IMAGE_UGCWORK_THUMBNAIL,
		IMAGE_UGCWORK_THUMBNAIL_NOVELDESIGN,
		IMAGE_TITLE_AD,
		IMAGE_WORK_ICON,
		IMAGE_COMIC_BOOK,
	}
	/**
	 * ロードステータス
	 */
	private enum LoadStatus {
		UNLOADED,
		LOADING,
		LOADED,
	}
	
	/**
	 * ビットマップダウンロード
	 */
	static class BitmapDownloadTask implements Runnable {
		/**
		 * Holds the view itself, so it reads the view's current mUrl and mImageType while running
		 * on the executor thread.
		 */
		private HttpImageView mImageView = null;
		private String mDownloadingUrl = "";
		private ImageType mDownloadingImageType = ImageType.IMAGE_RAW;

		public BitmapDownloadTask (HttpImageView imageView, String url, ImageType imageType) {
			mImageView = imageView;
			mDownloadingUrl = url;
			mDownloadingImageType = imageType;
		}

		/**
		 * URL and type are compared before and after the download because setUrl or setImageType
		 * may change them meanwhile; on a mismatch nothing is decoded, cached or posted.
		 */
		@Override
		public void run() {
			// URLが一緒だったら実行
			if (mDownloadingUrl.equals(mImageView.mUrl) && mDownloadingImageType == mImageView.mImageType) {
				byte[] dat = MyUtil.getBytesFromHttpGet(mDownloadingUrl);

				// もう一度チェック
				if (mDownloadingUrl.equals(mImageView.mUrl) && mDownloadingImageType == mImageView.mImageType) {
					// byte配列からビットマップ作成
					Bitmap bmpTmp = null;
					if (dat != null && dat.length > 0) {
						bmpTmp = BitmapFactory.decodeByteArray(dat, 0, dat.length);
					}

					// Target width in pixels for the UGC thumbnail types, read from a dimension
					// resource.
					float ugcImageWidth = mImageView.getContext().getResources().getDimensionPixelSize(R.dimen.worktop_image_ugc_width);
					Bitmap bmp = null;
					// A null bitmap (no data or a failed decode) skips the switch, so bmp stays
					// null, nothing is cached, and the setter later resets the view to UNLOADED.
					if (bmpTmp != null) {
						switch (mDownloadingImageType) {
						case IMAGE_RAW:
						case IMAGE_WORK_ICON:
						case IMAGE_COMIC_BOOK:
							// 取得した生画像
							bmp = bmpTmp;
							break;
						case IMAGE_PROWORK_LIST_THUMBNAIL:
							// 取得した生画像
							bmp = bmpTmp;
							break;
						case IMAGE_UGCWORK_LIST_THUMBNAIL:
							// UGCサムネイル画像に加工
							bmp = MyUtil.makeUgcThumbnailBitmap(mImageView.getContext(), bmpTmp, 84);
							// Derived types recycle the decoded original once a new bitmap exists;
							// the raw types reuse bmpTmp as the result and so must not recycle it.
							bmpTmp.recycle();
							break;
						case IMAGE_UGCWORK_LIST_THUMBNAIL_NOVELDESIGN:
							// 切り抜き・拡大縮小
							if (bmpTmp.getWidth() == 90 && mDownloadingUrl.indexOf("item90/") >= 0) {
								if (mDownloadingUrl.indexOf("item90/b_") >= 0) {
									// item90
									Bitmap bmpTmp2 = MyUtil.makeCroppedBitmap(bmpTmp, 10, 0, 80, 120);
									bmp = MyUtil.makeZoomedBitmap(bmpTmp2, 84.0f/bmpTmp2.getWidth());
									bmpTmp2.recycle();
								} else {
									// item90
									Bitmap bmpTmp2 = MyUtil.makeCroppedBitmap(bmpTmp, 4, 7, 78, 108);
									bmp = MyUtil.makeZoomedBitmap(bmpTmp2, 84.0f/bmpTmp2.getWidth());
									bmpTmp2.recycle();
								}
							} else {
								// Any other image is scaled to 84 px wide, e.g. a 168-px bitmap by
								// 0.5.
								bmp = MyUtil.makeZoomedBitmap(bmpTmp, 84.0f/bmpTmp.getWidth());
							}
							bmpTmp.recycle();
							break;
						case IMAGE_PROWORK_THUMBNAIL:
							bmp = bmpTmp;    // 取得したそのまま返す
							break;
						case IMAGE_UGCWORK_THUMBNAIL:
							// UGCサムネイル画像に加工
							bmp = MyUtil.makeUgcThumbnailBitmap(mImageView.getContext(), bmpTmp, (int)ugcImageWidth);
							bmpTmp.recycle();
							break;
						case IMAGE_UGCWORK_THUMBNAIL_NOVELDESIGN:
							// 切り抜き・拡大縮小
							if (bmpTmp.getWidth() == 90 && mDownloadingUrl.indexOf("item90/") >= 0) {
								if (mDownloadingUrl.indexOf("item90/b_") >= 0) {
									// item90
									Bitmap bmpTmp2 = MyUtil.makeCroppedBitmap(bmpTmp, 10, 0, 80, 120);
									bmp = MyUtil.makeZoomedBitmap(bmpTmp2, ugcImageWidth/bmpTmp2.getWidth());
									bmpTmp2.recycle();
								} else {
									// item90
									Bitmap bmpTmp2 = MyUtil.makeCroppedBitmap(bmpTmp, 4, 7, 78, 108);
									bmp = MyUtil.makeZoomedBitmap(bmpTmp2, ugcImageWidth/bmpTmp2.getWidth());
									bmpTmp2.recycle();
								}
							} else {
								// Same crop rules as the list variant, but scaled to the resource
								// width instead of 84.
								bmp = MyUtil.makeZoomedBitmap(bmpTmp, ugcImageWidth/bmpTmp.getWidth());
							}
							bmpTmp.recycle();
							break;
						case IMAGE_TITLE_AD:
							// 小さいタイトル画像に加工
							bmp = MyUtil.makeSmallTitleBitmap(mImageView.getContext(), bmpTmp);
							bmpTmp.recycle();
							break;
						default:
							break;
						}
					}
					BitmapDrawable bmpDrawable = null;
					if (bmp != null) {
						bmpDrawable = new BitmapDrawable(mImageView.getResources(), bmp);
				
						// キャッシュに画像保管
						HttpImageView.setCachedDrawable(mDownloadingUrl, mDownloadingImageType, bmpDrawable);
					}
				
					//イメージセットを行うRunnableを用意
					class ImageViewSetter implements Runnable {
						BitmapDrawable mBitmapDrawable = null;
						ImageViewSetter (BitmapDrawable bmpDrawable) {
							mBitmapDrawable = bmpDrawable;
						}
						/**
						 * Runs on the main thread; if the view has moved to another URL or type it
						 * does nothing, otherwise it sets the drawable only when still LOADING and
						 * non-null, and in any other case clears the view to UNLOADED.
						 */
						@Override
						public void run () {
							// まだダウンロード中のイメージだったら、セット
							if (mDownloadingUrl.equals(mImageView.mUrl) && mDownloadingImageType == mImageView.mImageType) {
								if (mImageView.mLoadStatus == LoadStatus.LOADING && mBitmapDrawable != null) {
									mImageView.setImageDrawable(mBitmapDrawable);
									mImageView.mLoadStatus = LoadStatus.LOADED;
								} else {
									mImageView.setImageDrawable (null);
									mImageView.mLoadStatus = LoadStatus.UNLOADED;
								}
							}
						}
					}
					// UIスレッドで動かす
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new ImageViewSetter(bmpDrawable));
				}
			}
		}
	}
	/**
	 * 描画更新タスク
	 */
	private class ScreenUpdateTask implements Runnable {
		/**
		 * 画像が画面範囲内もしくは近辺か
		 * @return boolean
		 */
		private boolean isOnOrNearWindow() {
			// The screen rectangle is widened by 100 px left, right and below and by 300 px above,
			// so a view just below the display already counts as near: with loc[1] = 1000 and
			// height 854, top = 700 < 854.
			boolean result = true;
			int[] loc = new int[2];
			HttpImageView.this.getLocationOnScreen(loc);
			int left   = loc[0] - 100;
			int top    = loc[1] - 300;
			int right  = loc[0] + HttpImageView.this.getWidth()  + 100;
			int bottom = loc[1] + HttpImageView.this.getHeight() + 100;

			if (HttpImageView.mGotDisplayWidth == false) {
				WindowManager wm = (WindowManager) HttpImageView.this.getContext().getSystemService(Context.WINDOW_SERVICE);
				if (wm != null) {
					@SuppressWarnings("deprecation")
					Display display = wm.getDefaultDisplay();
					if (display != null) {
						HttpImageView.mDisplayWidth = display.getWidth();
						HttpImageView.mDisplayHeight = display.getHeight();
					}
				}
				HttpImageView.mGotDisplayWidth = true;
			}

			// False only when the widened rectangle lies wholly outside the display.
			if (right <= 0 || left >= HttpImageView.mDisplayWidth || bottom <= 0 || top >= HttpImageView.mDisplayHeight) {
				result = false;
			}

			return result;
		}

		@Override
		public void run() {
			// Decremented first, so the re-post check at the end sees zero for this chain.
			if (HttpImageView.this.mQueueCnt > 0) {
				HttpImageView.this.mQueueCnt--;
			}

			// リサイクルキューから取り出す
			if (HttpImageView.this.mBitmapRecycleQueue.size() > 0) {
				// Takes one weak reference off the head per run.
				WeakReference<Bitmap> ref = HttpImageView.this.mBitmapRecycleQueue.removeFirst();
				final Bitmap bitmap = ref.get();
				if (bitmap != null && bitmap.isRecycled() == false) {
				}
			}
			// A detached view is always unloaded; when attached it loads only if UNLOADED and
			// unloads only from LOADED or LOADING.
			if (HttpImageView.this.mIsAttachedToWindow) {
				if (HttpImageView.this.mUrl != null && HttpImageView.this.mUrl.length() > 0 &&
				    HttpImageView.this.hasWindowFocus() && (HttpImageView.this.mForceLoad || this.isOnOrNearWindow())) {
					// 画面ロード実行
					if (HttpImageView.this.mLoadStatus == LoadStatus.UNLOADED) {
						HttpImageView.this.load();
					}
				} else {
					// 画面アンロード実行
					if (HttpImageView.this.mLoadStatus == LoadStatus.LOADED || HttpImageView.this.mLoadStatus == LoadStatus.LOADING) {
						HttpImageView.this.unload();
					}
				}
			} else {
				// 画面アンロード実行
				HttpImageView.this.unload();
			}

			// 定期チェックするタスクはhandlerにキューを登録して実行
			if (HttpImageView.this.mQueueCnt == 0 && HttpImageView.this.hasWindowFocus()) {
				// Polling stops once the window loses focus; onWindowFocusChanged or
				// onAttachedToWindow starts it again.
				HttpImageView.this.mQueueCnt++;
				HttpImageView.this.mHandler.postDelayed(this, MyUtil.rand(300) + 200);
			}
		}
	}
}
