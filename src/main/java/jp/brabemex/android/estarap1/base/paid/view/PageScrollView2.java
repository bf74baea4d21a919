/*
 * Displays a paged work as a touch-driven reader view. Each Page holds PageElements that are
 * either a scaled bitmap or a block of laid-out text, and long text is split across consecutive
 * elements. A setContent method stores the work settings, clears the pages, installs a
 * PageDownloader and requests the page list; its callback fills mPageInfoList, creates the pages
 * and calls loadUnloadPages, which requests pages within four of mPageIndex and unloads farther
 * ones. A ScreenUpdateTask on the main looper repeats about every 50 ms while the window has
 * focus, and touch events go through processScroll and clipScrollPos to scroll, zoom and turn
 * between non-empty elements in reading order, with mPageToLeft deciding which screen side reading
 * order moves toward.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.brabemex.android.estarap1.base.paid.model.ViewerMode;
import jp.brabemex.android.estarap1.base.paid.model.WorkType;
import jp.brabemex.android.estarap1.base.paid.util.AccsessControlRedirector;
import jp.brabemex.android.estarap1.base.paid.util.EmojiDownloader;
import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.GaijiDownloader;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;
import jp.brabemex.android.estarap1.base.paid.util.VersionDependentAPI;
import jp.brabemex.android.estarap1.paid.base.R;

/**
 * Many branches compare getClass() with PageScrollView2 or PageScrollView3 exactly, so a subclass
 * other than PageScrollView3 takes neither class-specific branch; onDraw in particular paints
 * pages only when the runtime class is exactly PageScrollView2.
 */
public class PageScrollView2 extends PageScrollView {


	/**
	 * Used as the log tag and also passed as an argument to every page-list request made by the
	 * setContent methods.
	 */
	private static final String CLASSTAG = "estarap1."
			+ PageScrollView2.class.getSimpleName();

	/**
	 * Each constructor must assign the final PROGRESS_ANIM_INTERVAL_MS itself; the Handler is
	 * bound to the main looper so ScreenUpdateTask and the delayed runnables run on the UI thread
	 * that also draws and handles touches.
	 */
	public PageScrollView2(Context context) {
		super(context);
		PROGRESS_ANIM_INTERVAL_MS = 300;
		mHandler = new Handler(Looper.getMainLooper());
		initPageScrollView();
	}

	/**
	 * Same setup as the one-argument constructor; this is the signature Android uses when the view
	 * is inflated from a layout with attributes.
	 */
	public PageScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		PROGRESS_ANIM_INTERVAL_MS = 300;
		mHandler = new Handler(Looper.getMainLooper());
		initPageScrollView();

	}

	/**
	 * Frames of the loading animation shown by onDraw; the frame is chosen as mProgressAnimCnt
	 * modulo the array length, so with four entries a count of 6 selects the third frame.
	 */
	static int[] loadingBitmapRes = { R.drawable.loading1,
			R.drawable.loading2, R.drawable.loading3, R.drawable.loading4,

	};

	/**
	 * Static cache shared by all instances, keyed by drawable resource id and filled lazily the
	 * first time onDraw needs a frame, so each frame is decoded once per process.
	 */
	static HashMap<Integer, Bitmap> mLoadingBitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * Scroll x recorded when a page turn finishes; onDraw and Page.draw subtract the current
	 * scroll from it, so drawing offsets are relative to where the current element was entered.
	 */
	protected float mScrollPosPageStart = 0;
	/**
	 * Added to a text element's width in recalcLayout and subtracted twice from the view width
	 * when Page.setText picks the text layout width.
	 */
	protected int mTextLayoutSideMargin = 20;

	/**
	 * Cached view size for getWidthC and getHeightC; zero means "not measured yet", so the getters
	 * retry getWidth or getHeight until it returns a nonzero value and keep that first value from
	 * then on.
	 */
	protected int mWidth = 0;
	protected int mHeight = 0;
	protected int getWidthC() {
		if (mWidth == 0) {
			mWidth = getWidth();
		}
		return mWidth;
	}

	protected int getHeightC() {
		if (mHeight == 0) {
			mHeight = getHeight();
		}
		return mHeight;
	}


	protected KomaNo RightKomaNo;

	/**
	 * Set to the current position when processScroll starts a turn and cleared to null whenever
	 * the mode returns to IN_PAGE.
	 */
	protected KomaNo LeftKomaNo;

	/**
	 * Incremented by every ensurePageElement call, including calls that add no element, so it
	 * counts calls rather than elements.
	 */
	private int mAllElementCount;

	/**
	 * Identifies one element as a (page index, element index) pair; getNext and getPrev build
	 * these, (-1,-1) stands for "no pages", and hasElement rejects any pair outside the loaded
	 * elements.
	 */
	protected static class KomaNo {
		private int pi = 0, ei = 0;
		// ページインデックス,ページに含まれる要素のインデックス

		public KomaNo(final int p, final int e) {
			pi = p;
			ei = e;
		}

		public void setKomaNo(final int p, final int e) {
			pi = p;
			ei = e;
		}

		public int getPageIndex() {
			return pi;
		}

		public int getPageElementIndex() {
			return ei;
		}

		@Override
		public String toString() {
			return "Page:" + pi + "Element:" + ei;
		}
	}
	/**
	 * Tags which of the next, current or previous page a Page.draw call is painting; onDraw passes
	 * it with every call.
	 */
	protected static enum NearPage {
		NEXT_PAGE, CUR_PAGE, PREV_PAGE
	}

	/**
	 * Steps back one non-empty element in reading order, crossing to the last non-empty element of
	 * the previous page when the current page has none left. Returns null for a null input and
	 * (-1,-1) when there are no pages. Example: from (2,0), getPrevPageElementIndex gives -1, so
	 * page 1 is searched from its element count down. From (0,0) the result is (0,-1), which
	 * hasElement and getElement treat as absent.
	 */
	public KomaNo getPrev(final KomaNo k) {
		KomaNo rkn;
		if (k == null) {
			rkn = null;
		} else if (mPages.size() == 0) {
			rkn = new KomaNo(-1, -1);
		} else {
			int PrevPageIndex =  k.getPageIndex();
			int PrevPageElementIndex =
                    getPrevPageElementIndex(PrevPageIndex,k.getPageElementIndex());

			// Only moves to the earlier page when one exists; on page 0 the negative element index
			// is returned unchanged.
			if (PrevPageElementIndex < 0 && PrevPageIndex>0) {
				PrevPageIndex-=1;

				PrevPageElementIndex =
						 getPrevPageElementIndex(PrevPageIndex,mPages.get(PrevPageIndex).getElementCount());
			}
			rkn = new KomaNo(PrevPageIndex, PrevPageElementIndex);
		}
		return rkn;
	}

	/**
	 * Steps forward one non-empty element, moving to the first element of the next page once the
	 * index reaches the current page's element count. Unlike getPrev, a null input yields (-1,-1),
	 * not null, so chained calls stay non-null for one more step; a negative result element index
	 * yields null. Example: page 1 has 2 elements and k is (1,1): the next index 2 equals the
	 * count, so the result is (2, getNextPageElementIndex(2,-1)), which is (2,0) when page 2
	 * exists.
	 */
	public KomaNo getNext(final KomaNo k) {
		KomaNo nkn;
		if (mPages.size() == 0 || k == null) {
			nkn = new KomaNo(-1, -1);
		} else {
			 int NextPageIndex = k.getPageIndex();
			int NextPageElementIndex =
					 getNextPageElementIndex(k.getPageIndex() ,k.getPageElementIndex());

			// When the current page is the last one, NextPageIndex becomes mPages.size() and
			// getNextPageElementIndex returns -1 for it, so the method returns null at the end of
			// the work.
			if (NextPageIndex >= 0 && mPages.size() > NextPageIndex
					&& NextPageElementIndex > 0
					&& NextPageElementIndex >= mPages.get(NextPageIndex)
							.getElementCount()) {
				NextPageIndex += 1;
				NextPageElementIndex = getNextPageElementIndex(
						NextPageIndex, -1);

			}
			if (NextPageElementIndex < 0) {
				nkn = null;
			} else {
				nkn = new KomaNo(NextPageIndex, NextPageElementIndex);
			}
		}
		return nkn;
	}

	/**
	 * Gaining focus starts loading and the update loop through startView; losing focus unloads all
	 * page content.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		startView(hasWindowFocus);
	}

	/**
	 * Resolves the font size from the user's novel font setting (medium unless LARGE or SMALL),
	 * then loads pages around mPageIndex and starts the ScreenUpdateTask loop. The font size only
	 * affects text laid out after this call.
	 */
	@Override
	public void startView(boolean hasWindowFocus) {
		if (hasWindowFocus) {

			// フォントサイズ取得
			final MyUtil.NovelFontSizeSetting s = MyUtil
					.getNovelFontSizeSetting(getContext());
			mFontSize = getResources().getDimension(
					R.dimen.pageview_body_medium_text_size);
			switch (s) {
			case LARGE:
				mFontSize = getResources().getDimension(
						R.dimen.pageview_body_large_text_size);
				break;
			case SMALL:
				mFontSize = getResources().getDimension(
						R.dimen.pageview_body_small_text_size);
				break;
			default:
				break;
			}

			// 周期的な動作を開始させる

			loadUnloadPages();

			// mQueueCnt counts pending ScreenUpdateTask posts; posting only when it is zero keeps
			// a single loop running even if focus toggles repeatedly.
			if (mQueueCnt == 0 && this.hasWindowFocus()) {
				mQueueCnt += 1;
				mHandler.postDelayed(new ScreenUpdateTask(), 0);
			}

		} else {
			// 周期的動作を終了し、画像・テキスト等をUnload
			unloadContent();
		}
	}

	/**
	 * For comics, refits element 0 of every page so the whole bitmap fits the new size. Example:
	 * view 1080x1920, bitmap 800x1200: height scale 1.6, width scale 1.35, scale 1.35, drawn
	 * height 1620 < 1920, so paddingTop is (1920-1620)/2 = 150. Only element 0 of each page is
	 * refitted; other elements keep their scale.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		if (mWorkType == WorkType.COMIC && mPages != null && mPageIndex >= 0
				&& mPageIndex < mPages.size()) {
			// 各ページの最初の要素を画面サイズにフィットさせる
			for (int i = 0; i < mPages.size(); i++) {
				final Page page = mPages.get(i);
				final PageElement e = page.getElement(0);
				if (e != null && e.getBitmap() != null
						&& e.getBitmap().getWidth() > 0
						&& e.getBitmap().getHeight() > 0) {

					final Bitmap bmp = e.getBitmap();

					float width = getWidth();

					// PageScrollView3 fits each image to half the width; with the example above
					// the scale becomes 540/800 = 0.675, drawn height 810 and padding 555.
					if (getClass() == PageScrollView3.class) {
						width *= 0.5;
					}

					final float scaleBasedOnHeight = (float) getHeight()
							/ (float) bmp.getHeight();

					final float scaleBasedOnWidth = (float) width
							/ (float) bmp.getWidth();

					// ページ全体が画面に表示されスケールが最大となるよう計算
					final float scale = Math.min(scaleBasedOnWidth,
							scaleBasedOnHeight);

					float paddingTop = 0.0f;

					if (bmp.getHeight() * scale < getHeight()) {
						// 上下均等に空白を配置
						paddingTop = (int) ((getHeight() - bmp.getHeight()
								* scale) / 2.0f);
					}
					page.setBitmapScaleAndPadding(0, scale, paddingTop);
					invalidate();
				}
			}


		}
	}

	/**
	 * Paints the neighbour being turned to, then the current page, then the previous page. Each
	 * Page.draw blits a full-view bitmap at (0,0) whose page-curl region has been made
	 * transparent, so a later draw covers earlier ones except where the curl cut-out lets the page
	 * beneath show through.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (this.getClass() == PageScrollView2.class) {

			boolean shouldDrawProgressAnim = true;

			canvas.save();
			// When zoomed, the canvas is shifted by the scroll offset relative to
			// mScrollPosPageStart; during a turn the snapshot mScrollPosPageMv is used instead, so
			// the content stays still while the curl follows the finger.
			canvas.scale(mScale, mScale);

			if (mScale > 1.0f) {
				if (mScrollMode == ScrollMode.IN_PAGE) {
					canvas.translate(-mScrollPos.x + mScrollPosPageStart,
							-mScrollPos.y);
				} else {

					canvas.translate(-mScrollPosPageMv.x
							+ mScrollPosPageStart, -mScrollPosPageMv.y);

				}
			}


			// mPageElementIndex is -1 right after construction; it is resolved lazily here once
			// the current page exists.
			if (mPageIndex >= 0 && mPageIndex < mPages.size()
					&& mPages.get(mPageIndex) != null && mPageElementIndex < 0) {
				// mPageElementIndexの初期値の設定
				setFirstPageElementIndex();
			}

			if (mPageIndex >= 0 && mPageIndex < mPages.size()
					&& mPages.get(mPageIndex) != null && mPageElementIndex >= 0) {

				// Same next-element computation as getNext, but without its null result, so the
				// index here can point past the last page.
				int NextPageIndex = mPageIndex;
				int NextPageElementIndex =
						 getNextPageElementIndex(NextPageIndex,mPageElementIndex);
				if (NextPageElementIndex >= mPages.get(NextPageIndex)
						.getElementCount()) {
					NextPageIndex += 1;
					NextPageElementIndex = getNextPageElementIndex(NextPageIndex, -1);

				}

				// With mPageToLeft false the next element lies to the right, so it is painted only
				// while turning right; with mPageToLeft true the next element lies to the left and
				// is painted only while turning left.
				if (!mPageToLeft) {
					if (mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
						if (NextPageIndex <= mPages.size()) {
							mPages.get(NextPageIndex).draw(canvas, false,
									NextPageElementIndex, NearPage.NEXT_PAGE);
						}
					}
				} else {
					if (mScrollMode == ScrollMode.TO_LEFT_PAGE
							&& NextPageIndex < mPages.size()) {
						mPages.get(NextPageIndex).draw(canvas, false,
								NextPageElementIndex, NearPage.NEXT_PAGE);
					}
				}


				// The current page carries the curl when no turn is running or when turning toward
				// the next element; when turning toward the previous element the previous page is
				// drawn on top as the front page and the current page lies beneath.
				boolean is_front_page = false;

				if (mScrollMode == ScrollMode.IN_PAGE) {
					is_front_page = true;

				}

				if (mPageToLeft && mScrollMode == ScrollMode.TO_LEFT_PAGE
						|| !mPageToLeft
						&& mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
					is_front_page = true;
				}

				// 現在ページの表示
				mPages.get(mPageIndex).draw(canvas, is_front_page,
						mPageElementIndex, NearPage.CUR_PAGE);

				// The loading overlay stays until the current page reaches LOADED, so a page that
				// is still downloading or has failed keeps showing it.
				if (mPages.get(mPageIndex).mLoadStatus == PageLoadStatus.LOADED) {
					shouldDrawProgressAnim = false;
				}

				// 前ページの表示
				final KomaNo PrevPage = getPrev(new KomaNo(mPageIndex,
						mPageElementIndex));
				final int PrevPageIndex = PrevPage.getPageIndex();
				final int PrevPageElementIndex = PrevPage.getPageElementIndex();

				if (!mPageToLeft) {
					if (mScrollMode == ScrollMode.TO_LEFT_PAGE
							&& PrevPageIndex >= 0) {
						mPages.get(PrevPageIndex).draw(canvas, true,
								PrevPageElementIndex, NearPage.PREV_PAGE);
					}

				} else {
					if (mScrollMode == ScrollMode.TO_RIGHT_PAGE
							&& PrevPageIndex >= 0) {
						mPages.get(PrevPageIndex).draw(canvas, true,
								PrevPageElementIndex, NearPage.PREV_PAGE);
					}
				}

			}


			canvas.restore();

			// Dims the view with black at 76/255 alpha, draws the current animation frame centred
			// horizontally with its top at height / 2.618 (about 733 px on a 1920 px view), and
			// tells the ping-error listener the overlay is shown.
			if (shouldDrawProgressAnim) {

				canvas.drawARGB(76, 0, 0, 0);
				final int r = loadingBitmapRes[mProgressAnimCnt % loadingBitmapRes.length];
				Bitmap bmp = mLoadingBitmaps.get(r);

				// A missing frame is decoded from resources and cached in the static map, so later
				// frames cost only a lookup.
				if (bmp == null) {
					bmp = ((BitmapDrawable) getContext().getResources()
							.getDrawable(r)).getBitmap();
					mLoadingBitmaps.put(r, bmp);
				}
				canvas.drawBitmap(bmp, (getWidth() - bmp.getWidth()) / 2,
						(float) getHeight() / (float) 2.618,
						new android.graphics.Paint());
				// The listener receives true on every frame that shows the overlay and false on
				// every frame that does not.
				if (mShowPingErrMsgListener != null) {
					mShowPingErrMsgListener.onShowPingErrMsg(true);
				}

			} else {
				if (mShowPingErrMsgListener != null) {
					mShowPingErrMsgListener.onShowPingErrMsg(false);
				}
			}

		}

	}



	/**
	 * One touch sample: the position from the MotionEvent and its event time in milliseconds.
	 */
	private static class TouchPt {

		public TouchPt(final Point pt, final long timeStamp) {
			mPt = pt;
			mTimeStamp = timeStamp;
		}

		public Point mPt;
		public long mTimeStamp;
	}

	/**
	 * Touch samples of the current drag, reset on ACTION_DOWN and appended on ACTION_MOVE; the
	 * first sample is the drag origin used to compute offsets.
	 */
	private static class TouchPtList {

		public void clear() {
			mPtArray.clear();
		}

		public void reset(final float x, final float y, final long timeStamp) {
			mPtArray.clear();
			mPtArray.add(new TouchPt(new Point(x, y), timeStamp));
		}

		public void add(final float x, final float y, final long timeStamp) {
			mPtArray.add(new TouchPt(new Point(x, y), timeStamp));
		}

		/**
		 * Returns the fling velocity in pixels per second from the newest sample and the sample up
		 * to ten before it; fewer than four samples yields zero. Example: 12 samples, p1 is index
		 * 1 and p2 index 11; moving 200 px in 100 ms gives 200/100*1000 = 2000 px/s.
		 */
		public Point getVelocity() {
			Point vel;
			if (mPtArray.size() < 4) {
				vel = new Point();
			} else {
				final TouchPt p1 = mPtArray.get(mPtArray.size() - 1
						- Math.min(mPtArray.size() - 1, 10));
				final TouchPt p2 = mPtArray.get(mPtArray.size() - 1);
				vel = new Point((p2.mPt.x - p1.mPt.x)
						/ (p2.mTimeStamp - p1.mTimeStamp) * 1000,
						(p2.mPt.y - p1.mPt.y) / (p2.mTimeStamp - p1.mTimeStamp)
								* 1000);
			}
			return vel;
		}

		/**
		 * Drag origin x, or 0 when the list is empty (after a pinch ends); the next ACTION_MOVE
		 * adds a sample that then becomes the origin.
		 */
		public float getXStart() {
			return (mPtArray.size() > 0) ? (float) mPtArray.get(0).mPt.x : 0.0f;
		}

		public float getYStart() {
			return (mPtArray.size() > 0) ? (float) mPtArray.get(0).mPt.y : 0.0f;
		}

		private ArrayList<TouchPt> mPtArray = new ArrayList<TouchPt>();
	}

	/**
	 * UNLOADED becomes LOADING when loadUnloadPages requests the page, LOADED when a download
	 * renderer stores a bitmap, and UNLOADED again on unload or when a download returns no bitmap.
	 */
	protected static enum PageLoadStatus {
		UNLOADED, LOADING, LOADED
	}

	/**
	 * One screenful of content: either a StaticLayout of text with decorations or a scaled bitmap
	 * with an optional caption, plus its top-left position in scroll coordinates set by
	 * updateNearPagePos.
	 */
	protected class PageElement {
		public PageElement() {
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		/**
		 * Marks filler elements created by setDummy; processScroll refuses to turn onto such an
		 * element and routes to startWorkLastActivity instead.
		 */
		public void setIsWhiteEndPage(final boolean end) {
			mIsWhiteEndPage = end;
		}

		public boolean isWhiteEndPage() {
			return mIsWhiteEndPage;
		}

		/**
		 * The position is relative to the current element, set by updateNearPagePos; the edge
		 * getters feed clipScrollPos and the turn thresholds in processScroll.
		 */
		public void setPosition(final float x, final float y) {
			mTopLeft = new Point(x, y);
		}

		public float getLeft() {
			return mTopLeft.x;
		}

		public float getTop() {
			return mTopLeft.y;
		}

		public float getRight() {
			return mTopLeft.x + mSize.x;
		}

		public float getBottom() {
			return mTopLeft.y + mSize.y;
		}

		public float getElementWidth() {
			return mSize.x;
		}

		public int getTextLayoutWidth() {
			return this.mTextLayoutWidth;
		}

		public int getBitmapWidth() {
			return this.mBitmapWidth;
		}

		/**
		 * Drops both layouts and recycles the bitmap, so the element draws nothing afterwards
		 * until setText or setBitmap refills it.
		 */
		public void clear() {
			mTextLayout = null;
			mCaptionLayout = null;
			if (mBitmap != null) {
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
				mBitmap = null;
			}
		}

		// 収まらなかった残りのテキストを返す
		public String setText(final String text, final int height,
				final int width, final boolean textBold, final Layout.Alignment textAlignment, final boolean processDecoSpan) {
			// Lays out text at the view's font size with 1.3 line spacing; if the layout is taller
			// than the height minus 0.2 of the font size, it keeps only the longest prefix that
			// fits and returns the rest for the next element, otherwise it returns an empty
			// string. Example: font 40 px and height 1920: splitting starts above 1912 px.
			mPaddingTop = 0.0f;
			if (mBitmap != null) {
				mBitmap = null;
			}

			String restText = new String();

			if (text != null) {
				mString = MyUtil.parseDecoratedString(text, processDecoSpan);
				final TextPaint tp = new TextPaint();
				tp.setARGB(255, 0, 0, 0);
				tp.setTextSize(mFontSize);
				tp.setAntiAlias(true);

				tp.setFakeBoldText(textBold);
				mTextLayout = new StaticLayout(mString.text, tp, width,
						textAlignment, 130 / (float) 100, 0, true);


				// getUseTextLength tests against the full height, so text between height minus 0.2
				// font and height measures as fitting and is kept whole, returning an empty
				// remainder.
				if (mTextLayout.getHeight() > height - mFontSize * 0.2) {
					// 高さに収まる文字数を求めて分割する
					final int use_text_length = Math.max(1, getUseTextLength(mString.text, tp, width,height,textAlignment, 130 / (float) 100, 0, true));

					// The character count found on the parsed text is applied to the raw text, and
					// the kept prefix is parsed and laid out again.
					mString = MyUtil.parseDecoratedString(text.substring(0, use_text_length),processDecoSpan);
					mTextLayout =new StaticLayout(mString.text, tp, width, textAlignment,130 / (float)100,0, true);

					restText = text.substring(use_text_length, text.length());

					// Newlines at the cut point are dropped so the next element does not begin
					// with blank lines.
					final Pattern p = Pattern.compile("^\\n+");
					final Matcher m = p.matcher(restText);
					if (m.find()) {
						restText = m.replaceAll("");
					}

				}

				MyUtil.layoutDecoratedString(mString, mTextLayout);
			} else {
				mString = null;
				mTextLayout = null;
			}

			// Width depends on the new layout, so recalcLayout must run after every content
			// change.
			recalcLayout();
			return restText;
		}

		// 二分探索で高さに収まる最大の文字数を求める
		public int getUseTextLength(final String text, final TextPaint tp,
				final int width, final int height, final Layout.Alignment textAlignment,
				final float spacingmult, final float spacingadd,
				final boolean includepad) {
			// Binary search for the longest prefix whose layout height is within height.
			// Invariant: prefix last1 fits and prefix last3 does not. Example: 10 characters,
			// fitting up to 6: mid 5 fits and 6 fits, so last1=5; mid 7 does not fit, so last3=7;
			// mid 6 fits and 7 does not, so it returns 6. If even the empty prefix does not fit,
			// the loop ends with 0.
			int checkLength;
			if (!isShortLayout(text, tp, width, height, textAlignment, spacingmult,
					spacingadd, includepad)) {
				int last3 = text.length();
				int last1 = 0;
				checkLength = 0;
				while (last3 != last1) {
					checkLength = (last3 + last1) / 2;
					if (!isShortLayout(text.substring(0, checkLength), tp, width,height, textAlignment,spacingmult, spacingadd, includepad)) {
						last3 = checkLength;
						continue;
					}
					if (!isShortLayout(text.substring(0, checkLength + 1),tp, width,height,textAlignment, spacingmult, spacingadd, includepad)) {
						return checkLength;
					}
					last1 = checkLength;
				}
				return checkLength;
			}
			// The whole text fits, so its full length is returned.
			checkLength = text.length();
			return checkLength;
		}

		/**
		 * Builds the layout with the same fixed 1.3 spacing, zero extra spacing and padding as
		 * setText, so the measurement matches the layout later drawn; the spacing and padding
		 * parameters do not change the result.
		 */
		public boolean isShortLayout(final String text, final TextPaint tp,
				final int width, final int height, final Layout.Alignment textAlignment,
				final float spacingmult, final float spacingadd,
				final boolean includepad) {
			final StaticLayout sl = new StaticLayout(text, tp, width, textAlignment, 130 / (float)100, 0,true);
			return sl.getHeight() <= height;
		}

		/**
		 * Renderers set this before the bitmap arrives, so isNullElement is false and navigation
		 * does not skip an element whose image is still downloading.
		 */
		public void setHasBitmap(final boolean has) {
			mHasBitmap = has;
		}

		/**
		 * Replaces any text with the bitmap at the given scale and vertical padding; a caption is
		 * laid out centred, 40 px narrower than the view, at 0.8 of the font size with half alpha.
		 * A null bitmap clears the image and resets the scale to 1.
		 */
		public void setBitmap(final Bitmap bmp, final float scale,
				final String caption, final float paddingTop) {
			mPaddingTop = 0.0f;
			if (mString != null) {
				mString = null;
				mTextLayout = null;
			}
			if (bmp != null) {
				mBitmap = bmp;
				mBitmapScale = scale;
				mPaddingTop = paddingTop;
				if (caption != null) {
					final TextPaint tp = new TextPaint();
					tp.setARGB(128, 0, 0, 0);
					tp.setTextSize((int) (mFontSize * 0.8));
					tp.setAntiAlias(true);
					mCaptionLayout = new StaticLayout(caption, tp, PageScrollView2.this.getWidth()
							- 40, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);

				} else {
					mCaptionLayout = null;
				}
			} else {
				mBitmap = null;
				mBitmapScale = 1.0f;
			}

			recalcLayout();
		}

		/**
		 * Used by onSizeChanged to refit an existing bitmap without reloading it.
		 */
		public void setBitmapScaleAndPadding(final float scale,
				final float paddingTop) {
			mBitmapScale = scale;
			mPaddingTop = paddingTop;
			recalcLayout();
		}

		/**
		 * Width is the text layout width plus the side margin, or the scaled bitmap width widened
		 * to the caption's width; height is the view height. Example: a 800 px bitmap at scale
		 * 1.35 gives 1080.
		 */
		private void recalcLayout() {
			mSize.x = 0.0f;
			mSize.y = 0.0f;
			this.mTextLayoutWidth = 0;
			this.mBitmapWidth = 0;

			if (mTextLayout != null) {
				mSize.x = mTextLayout.getWidth() + mTextLayoutSideMargin;
				this.mTextLayoutWidth = mTextLayout.getWidth();
			}
			if (mBitmap != null) {
				mSize.x = mBitmap.getWidth() * mBitmapScale;
				this.mBitmapWidth = (int)(mBitmap.getWidth() * mBitmapScale);
				if (mCaptionLayout != null) {
					mSize.x = Math.max(mSize.x, mCaptionLayout.getWidth());
				}
			}
			mSize.y = PageScrollView2.this.getHeight();
		}

		public float getWidth() {
			return mSize.x;
		}

		public float getHeight() {
			return mSize.y;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		/**
		 * True for the empty placeholders created by ensurePageElement; getNextPageElementIndex
		 * and getPrevPageElementIndex skip such elements. A setDummy element is not null because
		 * it is flagged as a white end page.
		 */
		public boolean isNullElement() {
			return !mIsWhiteEndPage && !mHasBitmap && mBitmap == null
					&& (mString == null || mString.text.length() == 0);
		}

		/**
		 * Centres content horizontally inside CanvasWidth, which is half the cached view width for
		 * PageScrollView3 unless half is set, otherwise the canvas width. Text is placed at y plus
		 * mPaddingTop; the bitmap ignores y and uses only mPaddingTop, while the caption sits
		 * below the scaled image at y.
		 */
		public void draw(final Canvas canvas, final float x, final float y,
				final boolean half) {
			final float CanvasWidth = (PageScrollView2.this.getClass() == PageScrollView3.class && !half) ? (float) (PageScrollView2.this
					.getWidthC() * 0.5) : canvas.getWidth();

			if (mString != null) {
				canvas.save();
				canvas.translate(x, mPaddingTop + y);
				canvas.translate((float) ((CanvasWidth - getTextLayoutWidth()) * 0.5),0);

				mTextLayout.draw(canvas);

				// Decoration rectangles are in text-layout coordinates, so they are drawn inside
				// the same translated canvas state as the layout.
				for (final MyUtil.TextDecorationItem e : mString.decos) {
					final int width = (int) (e.right - e.left);
					final int height = (int) (e.bottom - e.top);
					// A cached emoji bitmap is centred in its rectangle; otherwise a download
					// starts and its callback invalidates the view so the next onDraw finds the
					// bitmap.
					if (e.type == MyUtil.TextDecorationItemType.EMOJI) {
						final Bitmap bmp = EmojiDownloader.getEmojiBitmap(
								e.code, width);
						if (bmp != null) {
							canvas.drawBitmap(bmp, e.left
									+ (width - bmp.getWidth()) / 2, e.top
									+ (height - bmp.getHeight()) / 2,
									new Paint(Paint.FILTER_BITMAP_FLAG));
						} else {
							EmojiDownloader.startDownload(e.code, width,
									new EmojiDownloader.Renderer() {
										@Override
										public void render(final String code,
												final int width,
												final Bitmap bmp) {
											PageScrollView2.this.invalidate();
										}
									});
						}
					} else if (e.type == MyUtil.TextDecorationItemType.GAIJI) {
						final Bitmap bmp = GaijiDownloader.getGaijiBitmap(
								e.code, width);
						if (bmp != null) {
							canvas.drawBitmap(bmp, e.left
									+ (width - bmp.getWidth()) / 2, e.top
									+ (height - bmp.getHeight()) / 2,
									new Paint(Paint.FILTER_BITMAP_FLAG));
						} else {
							GaijiDownloader.startDownload(e.code, width,
									new GaijiDownloader.Renderer() {
										@Override
										public void render(final String code,
												final int width,
												final Bitmap bmp) {
											PageScrollView2.this.invalidate();
										}
									});
						}
					} else if (e.type == MyUtil.TextDecorationItemType.DOT_SPAN) {
						// Draws one mark per character of the span above its line. The line height
						// is divided by the spacing multiplier to undo the 1.3 spacing: line
						// bounds of 52 px give 40 px, so the mark's baseline sits 32 px above the
						// text baseline and 0.3 text sizes right of the character.
						for (int i = e.offsetStart; i < e.offsetEnd; i++) {
							final int line = mTextLayout.getLineForOffset(i);
							final Rect r = new Rect();
							final int baseLine = mTextLayout.getLineBounds(
									line, r);
							final int lineHeight = (int) ((r.bottom - r.top) / mTextLayout
									.getSpacingMultiplier());
							final float left = mTextLayout
									.getPrimaryHorizontal(i);
							final float textSize = mTextLayout.getPaint()
									.getTextSize();
							canvas.drawText("\u3001", left + 0.3f * textSize,
									baseLine - lineHeight * 0.8f,
									mTextLayout.getPaint());
						}
					}
				}
				canvas.restore();
			}

			// The matrix applies the scale while the translation centres the scaled width and
			// applies the top padding.
			if (mBitmap != null) {
				canvas.save();
				canvas.translate(x, 0);
				final Matrix m = new Matrix();
				m.postScale(mBitmapScale, mBitmapScale);

				canvas.translate((int) ((CanvasWidth - mBitmap.getWidth()
						* mBitmapScale) * 0.5), mPaddingTop);
				canvas.drawBitmap(mBitmap, m, new Paint(
						Paint.FILTER_BITMAP_FLAG));
				canvas.restore();
				// The caption is centred on the element width and placed right under the scaled
				// bitmap.
				if (mCaptionLayout != null) {
					canvas.save();
					canvas.translate(
							(mSize.x - mCaptionLayout.getWidth()) / 2 + x,
							mPaddingTop + y + mBitmap.getHeight() * mBitmapScale);
					mCaptionLayout.draw(canvas);
					canvas.restore();
				}
			}
		}

		public void draw(final Canvas canvas, final float x, final float y) {
			draw(canvas, x, y, false);

		}

		/**
		 * mSize.y is always the view height after recalcLayout, so every element spans the full
		 * height.
		 */
		private final Point mSize = new Point();
		private Point mTopLeft = new Point();
		private float mPaddingTop = 0.0f;

		private MyUtil.DecoratedString mString = null;
		private boolean mHasBitmap = false;
		private StaticLayout mTextLayout = null;
		private boolean mIsWhiteEndPage = false;
		private Bitmap mBitmap = null;

		private float mBitmapScale = 1.0f;
		private StaticLayout mCaptionLayout = null;
		private int mTextLayoutWidth = 0;
		private int mBitmapWidth = 0;

	}

	/**
	 * One entry of the page list: its elements, load state, viewable type, and the top and bottom
	 * padding taken from the view when the page was created.
	 */
	protected class Page {

		protected Page(final int paddingTop, final int paddingBottom) {
			mPaddingTop = paddingTop;
			mPaddingBottom = paddingBottom;
		}

		public int getNovelPageId() {
			return mNovelPageId;
		}

		public void setNovelPageId(int mNovelPageId) {
			this.mNovelPageId = mNovelPageId;
		}

		protected boolean mIsCapturePage;

		protected ArrayList<PageElement> mElements = null;
		protected PageLoadStatus mLoadStatus = PageLoadStatus.UNLOADED;
		protected int mPaddingTop = 0;
		protected int mPaddingBottom = 0;

		public boolean isCapturePage() {
			return mIsCapturePage;
		}

		public void setIsCapturePage(final boolean isCapturePage) {
			this.mIsCapturePage = isCapturePage;
		}

		public PageLoadStatus getLoadStatus() {
			return mLoadStatus;
		}

		public void setLoadStatus(final PageLoadStatus loadStatus) {
			mLoadStatus = loadStatus;
		}

		/**
		 * Recycles each element's bitmap and drops the list, so getElementCount becomes 0; the
		 * UNLOADED status lets loadUnloadPages request the page again later.
		 */
		public void unload() {
			if (mElements != null) {
				for (final PageElement e : mElements) {
					e.clear();
				}
			}
			this.mLoadStatus = PageLoadStatus.UNLOADED;
			this.mElements = null;
		}

		/**
		 * Compared with the page_viewable_type value from the page list; a page of type
		 * PAGE_VIEWABLE_PREMIUM (2) is never turned to and leads to startWorkLastActivity instead.
		 */
		public static final int PAGE_VIEWABLE_VISIBLE = 0;// 通常ページ
		public static final int PAGE_VIEWABLE_BLANK = 1;

		public static final int PAGE_VIEWABLE_PREMIUM = 2;

		protected int mPageViewableType = 0;

		protected int mNovelPageId = 0;

		public int getPageViewableType() {
			return mPageViewableType;
		}

		public void setPageViewableType(final int pageViewableType) {

			mPageViewableType = pageViewableType;

		}

		/**
		 * Returns null for any index outside the list or when the page has been unloaded.
		 */
		public PageElement getElement(final int index) {
			return (mElements == null || index < 0 || index >= mElements
					.size()) ? null : mElements.get(index);
		}

		public int getElementCount() {
			return mElements == null ? 0 : mElements.size();
		}

		/**
		 * Pads the list with empty elements so that index becomes valid.
		 */
		private void ensurePageElement(final int index) {
			if (mElements == null) {
				mElements = new ArrayList<PageElement>();
			}
			while (mElements.size() <= index) {
				mElements.add(new PageElement());
			}
			mAllElementCount++;
		}

		/**
		 * Only the element at index receives the white-end flag, even when the text spills into
		 * later elements.
		 */
		public int setText(final int index, final String text,
				final boolean textBold,final Layout.Alignment textAlignment, final boolean processDecoSpan,final boolean isWhiteEdgePage) {

			final int res_index = setText(index,text,  textBold,textAlignment, processDecoSpan);

			mElements.get(index)
					.setIsWhiteEndPage( isWhiteEdgePage);

			return res_index;// 追加された最後の要素のindex+1
		}
		/**
		 * Fills the element with a single space marked as white end page, which occupies exactly
		 * one element and returns index + 1.
		 */
		public int setDummy(final int index)
		{
			return setText(index, " ", false,Layout.Alignment.ALIGN_CENTER, false, true);
		}

		/**
		 * Splits text over consecutive elements starting at index, each as wide as the view minus
		 * both side margins (at least 50 px) and halved for PageScrollView3; example: a 1080 px
		 * view gives 1040, or 520. Returns the index after the last filled element; empty text
		 * fills nothing and returns index. text must be non-null.
		 */
		public int setText(final int index, final String text,
				final boolean textBold,final Layout.Alignment textAlignment, final boolean processDecoSpan) {

			String restText = new String(text);
			int token = index;
			final int height = PageScrollView2.this.getHeight();
			int width = Math.max(PageScrollView2.this.getWidth() - mTextLayoutSideMargin * 2, 50);
			if (PageScrollView2.this.getClass() == PageScrollView3.class) {
				width = width * 1 / 2;
			}

			// 収まりきらないテキストは次の要素へ送る
			while (restText.length() > 0) {
				ensurePageElement(token);
				restText = mElements.get(token).setText(restText, height, width, textBold,textAlignment,
						processDecoSpan);
				updateSize();
				++token;
			}
			return token;// 追加された最後の要素のindex+1
		}

		/**
		 * Creates the element if needed so a block number can arrive in any order.
		 */
		public void setBitmap(final int index, final Bitmap bmp,
				final float scale, final String caption, final float paddingTop) {
			ensurePageElement(index);
			mElements.get(index).setBitmap(bmp, scale, caption, paddingTop);
			updateSize();
		}

		public void setHasBitmap(final int index, final boolean has) {
			ensurePageElement(index);
			mElements.get(index).setHasBitmap(has);
		}

		/**
		 * Out-of-range indexes are ignored, but updateSize still runs.
		 */
		public void setBitmapScaleAndPadding(final int index,
				final float scale, final float paddingTop) {
			if (mElements != null && index >= 0 && index < mElements.size()) {
				mElements.get(index).setBitmapScaleAndPadding(scale, paddingTop);
			}
			updateSize();
		}

		public void updateSize() {
		}

		/**
		 * Renders one element into the shared off-screen bm_bitmap on a white background and blits
		 * it to canvas at (0,0). bm_bitmap and bm_canvas are shared by all pages, so each call
		 * overwrites the previous page's image after it has already been blitted. When this is the
		 * front page during a turn, the curl region is made transparent so the page drawn before
		 * it shows through.
		 */
		public void draw(final Canvas canvas, final boolean is_front_page,
				final int element_index, final NearPage n) {
			pntWhite = new Paint();
			pntWhite.setARGB(255, 255, 255, 255);
			if (mElements != null && element_index >= 0
					&& mElements.size() > element_index) {

				final PageElement e = mElements.get(element_index);
				float x = 0;
				float y = mPaddingTop;

				// The off-screen bitmap is created at the view size whenever the size check fails.
				if (bm_bitmap == null || bm_bitmap.getWidth() != PageScrollView2.this.getWidth() * mScale
						|| bm_bitmap.getHeight() != PageScrollView2.this.getHeight() * mScale) {
					bm_bitmap = Bitmap.createBitmap(PageScrollView2.this.getWidth(), PageScrollView2.this.getHeight(),
							Bitmap.Config.ARGB_8888);
				}

				bm_canvas = new Canvas(bm_bitmap);
				bm_canvas.drawRect(0, 0,
						bm_canvas.getWidth(), bm_canvas.getHeight(), pntWhite);

				float sidemergin = (float) ((PageScrollView2.this.getWidth() - e.getWidth()) / 2.0);

				x = sidemergin;

				if (!is_front_page && mScale > 1.0f) {

					if (mScrollMode == ScrollMode.IN_PAGE) {
							x += mScrollPos.x - mScrollPosPageStart;

					} else {
						x += mScrollPosPageMv.x - mScrollPosPageStart;
					}
					y = 0;

				}
				e.draw(bm_canvas,0, y);
				y += e.getHeight();
				bm_canvas.save();
				if (is_front_page && mScrollMode != ScrollMode.IN_PAGE) {
					// ページめくりの描画

					final Point canvas_size = new Point(
							bm_canvas.getWidth(), bm_canvas.getHeight());
					// spx is the curl's x: view width minus the scroll past the page start,
					// wrapped into the view. Example: width 1080, scrolled 300 px past the start
					// gives 780; a negative value gets 1080 added, a value above the width has it
					// subtracted, and for mPageToLeft exactly 1080 becomes 0, which disables the
					// curl.
					float spx = PageScrollView2.this.getWidth() - mScrollPos.x
							+ mScrollPosPageStart;
					if (spx < 0.0) {
						spx += PageScrollView2.this.getWidth();
					} else if (spx > PageScrollView2.this.getWidth() || (mPageToLeft && spx == PageScrollView2.this.getWidth())) {
						spx -= PageScrollView2.this.getWidth();
					}

					// The vertical scroll lifts the corner: vertex.y equals the height when there
					// is no vertical scroll (a straight vertical fold), is smaller for a
					// bottom-corner curl and larger for a top-corner curl.
					final float spy = mScrollPos.y;

					// vertex: めくれている角の位置
					Point vertex = new Point(spx, canvas_size.y
							- spy);

					if (vertex.x != 0)
					{
						// Straight fold with reading order to the left: the flap spans from half
						// the vertex x to the vertex x. Example: vertex 600 on a 1080 px view
						// gives a flap from 300 to 600 and a shadow 10 + 100*300/1080 ≈ 37.8 px
						// wide.
						if (vertex.y == canvas_size.y) {// 縦方向に動いていない場合
							if (mPageToLeft) {
								final float left_edge_pos_right = vertex.x;
								final float left_edge_pos_left = (float) (0.5 * left_edge_pos_right);
								final float left_page_shadow_width = (float) (10 + (100
										* (left_edge_pos_right - left_edge_pos_left) / canvas_size.x));

								Shader shader = new LinearGradient(
										left_edge_pos_left, 0, 20
												+ left_edge_pos_left, 0,
										0xff888888, 0xffffffff, Shader.TileMode.CLAMP);
								pntWhite.setShader(shader);
								bm_canvas.drawRect(left_edge_pos_left, 0,
										left_edge_pos_right, canvas_size.y,
										pntWhite);

								final Paint paint = new Paint();
								paint.setARGB(20, 100, 100, 100);// めくれから生じる影
								bm_canvas.drawRect(left_edge_pos_right, 0,
										left_edge_pos_right
												+ left_page_shadow_width,
										canvas_size.y, paint);
								paint.setARGB(0xff, 220, 220, 220);

								paint.setStrokeWidth(2);
								bm_canvas.drawLine(left_edge_pos_right, 0,
										left_edge_pos_right, canvas_size.y,
										paint);

								bm_canvas.restore();
								bm_canvas.save();

								// The area left of the flap lies before the gradient's start, so
								// CLAMP gives it the start colour with alpha 0; SRC mode writes
								// that transparency, revealing the page drawn beneath.
								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC));

								final Shader shader2 = new LinearGradient(
										left_edge_pos_right, 0,
										left_edge_pos_right + 40, 0, Color
												.argb(0, 255, 255, 255), Color
												.argb(50, 100, 100, 100),
										Shader.TileMode.CLAMP);
								paint.setShader(shader2);

								bm_canvas.drawRect(0, 0, left_edge_pos_left,
										canvas_size.y, paint);

							} else {
								// Straight fold toward the right: the flap runs from the vertex x
								// to the midpoint between it and the right edge. Example: vertex
								// 480 on 1080 gives 780; the flap's shading gradient covers 760 to
								// 780.
								final float left_edge_pos_left = vertex.x;
								final float left_edge_pos_right = (float) (0.5 * (canvas_size.x + left_edge_pos_left));
								final float left_page_shadow_width = (float) (10 + (100
										* (left_edge_pos_right - left_edge_pos_left) / canvas_size.x));

								Shader shader = new LinearGradient(
										left_edge_pos_right - 20, 0,
										left_edge_pos_right, 0, 0xffffffff,
										0xff888888, Shader.TileMode.CLAMP);
								pntWhite.setShader(shader);

								bm_canvas.drawRect(left_edge_pos_left, 0,
										canvas_size.x, canvas_size.y, pntWhite);

								final Paint paint = new Paint();
								paint.setARGB(20, 100, 100, 100);// めくれから生じる影
								bm_canvas.drawRect(
										left_edge_pos_left
												- left_page_shadow_width, 0,
										left_edge_pos_left, canvas_size.y,
										paint);

								paint.setARGB(0xff, 220, 220, 220);

								paint.setStrokeWidth(2);
								bm_canvas.drawLine(left_edge_pos_left, 0,
										left_edge_pos_left, canvas_size.y,
										paint);

								bm_canvas.restore();
								bm_canvas.save();

								// Right of the flap, SRC writes a faint grey fading to transparent
								// over 40 px, and CLAMP keeps everything farther right fully
								// transparent, exposing the next page.
								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC));

								final Shader shader2 = new LinearGradient(
										left_edge_pos_right, 0,
										left_edge_pos_right + 40, 0, Color
												.argb(50, 100, 100, 100),
										Color.argb(0, 255, 255, 255),
										Shader.TileMode.CLAMP);
								paint.setShader(shader2);

								bm_canvas.drawRect(left_edge_pos_right, 0,
										canvas_size.x, canvas_size.y, paint);

							}
						} else if (vertex.y < canvas_size.y) {
							// 下側の角がめくれている場合

							if (mPageToLeft)
							{

								// The fold line is the perpendicular bisector between the
								// bottom-left corner and the vertex; this is where it meets the
								// bottom edge. Example: view 1080x1920, vertex (300,1720): (200² +
								// 300²) / 600 = 216.7.
								float bottom_edge_width = (float) (((vertex.y - canvas_size.y)
										* (vertex.y - canvas_size.y) + vertex.x
										* vertex.x) / (2 * vertex.x));

								// If the fold would leave the page, the vertex is moved onto the
								// circle of radius equal to the width around the bottom-right
								// corner, along the line from that corner.
								if (bottom_edge_width > canvas_size.x) {
									bottom_edge_width = canvas_size.x;
									final Point e_tmp = new Point(canvas_size.x - vertex.x,
											canvas_size.y - vertex.y);

									vertex = Point.Sum(
											Point.Multiplication(e_tmp, -canvas_size.x
													/ e_tmp.Absolute()), canvas_size);
								}

								// Where the same bisector meets the left edge. Example: vertex
								// (300,1720): (300² + 1720² − 1920²) / (2·(−200)) = 1595.
								final float left_edge_height = (float) ((vertex.x
										* vertex.x + vertex.y
										* vertex.y - canvas_size.y
										* canvas_size.y) / (2 * (vertex.y - canvas_size.y)));

								// The triangle cut off by the fold is overwritten with transparent
								// pixels using SRC mode.
								final Path path = new Path();

								path.moveTo(0, left_edge_height);
								path.lineTo(0, canvas_size.y);
								path.lineTo(bottom_edge_width, canvas_size.y);
								path.lineTo(0, left_edge_height);

								final Paint paint = new Paint();
								paint.setARGB(0x00, 255, 255, 255);

								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC));
								bm_canvas.drawPath(path, paint);

								paint.reset();
								path.reset();

								// The shadow is the flap triangle shifted 20 px right and 15 px
								// down, painted with low alpha.
								Point shadow_diff = new Point(-20, -15);

								path.moveTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);
								path.lineTo(-shadow_diff.x, left_edge_height
										- shadow_diff.y);
								path.lineTo(bottom_edge_width - shadow_diff.x,
										canvas_size.y - shadow_diff.y);
								path.lineTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);

								paint.setARGB(20, 100, 100, 100);
								bm_canvas.drawPath(path, paint);

								path.reset();
								paint.setARGB(0xff, 220, 220, 220);

								paint.setStrokeWidth(2);
								bm_canvas.drawLine(0, left_edge_height, vertex.x,
										vertex.y, paint);
								bm_canvas.drawLine(bottom_edge_width, canvas_size.y, vertex.x,
										vertex.y, paint);

								// The flap triangle from the vertex to the two fold points is
								// filled with a white-to-grey gradient along the line from the
								// corner to the vertex.
								path.moveTo(vertex.x, vertex.y);
								path.lineTo(0, left_edge_height);
								path.lineTo(bottom_edge_width,
										canvas_size.y);

								path.lineTo(vertex.x, vertex.y);

								Point shaderStart = Point
										.DividingPoint(new Point(0,
												canvas_size.y), vertex, 11, 9);

								Point shaderFinish = Point.DividingPoint(
										new Point(0, canvas_size.y), vertex,
										1, 1);
								final Shader shader = new LinearGradient(
										shaderStart.x, shaderStart.y,
										shaderFinish.x, shaderFinish.y,
										0xffffffff, 0xff888888, Shader.TileMode.CLAMP);

								pntWhite.setShader(shader);
								bm_canvas.drawPath(path, pntWhite);

							} else {

								// Bisector between the bottom-right corner and the vertex, meeting
								// the bottom edge. Example: vertex (780,1720) on 1080x1920: 780 −
								// (200² − 300²)/600 = 863.3, mirroring the left-side example.
								float bottom_edge_width = (float) (vertex.x - ((canvas_size.y - vertex.y)
										* (canvas_size.y - vertex.y) - (canvas_size.x - vertex.x)
										* (canvas_size.x - vertex.x)) / (2 * (canvas_size.x - vertex.x)));

								// A fold that would cross the left edge moves the vertex onto the
								// circle of radius equal to the width around the bottom-left
								// corner.
								if (bottom_edge_width < 0) {
									bottom_edge_width = 0;
									final Point e_tmp = new Point(vertex.x, canvas_size.y
											- vertex.y);
									vertex.x = (float) (canvas_size.x * e_tmp.x / e_tmp
											.Absolute());
									vertex.y = (float) (canvas_size.y - vertex.x
											* e_tmp.y / e_tmp.x);
								}

								// Where the bisector meets the right edge; for the example vertex
								// (780,1720) this is 1720 − 83.3·(−300)/(−200) = 1595.
								final float right_edge_height = (float) (vertex.y - (bottom_edge_width - vertex.x)
										* (vertex.x - canvas_size.x) / (vertex.y - canvas_size.y));

								final Path path = new Path();

								path.moveTo(canvas_size.x, right_edge_height);
								path.lineTo(canvas_size.x, canvas_size.y);
								path.lineTo(bottom_edge_width, canvas_size.y);
								path.lineTo(canvas_size.x, right_edge_height);

								final Paint paint = new Paint();
								paint.setARGB(0x00, 255, 255, 255);

								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC));
								bm_canvas.drawPath(path, paint);

								paint.reset();
								path.reset();

								Point shadow_diff = new Point(20, -15);

								path.moveTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);
								path.lineTo(canvas_size.x - shadow_diff.x,
										right_edge_height - shadow_diff.y);
								path.lineTo(bottom_edge_width - shadow_diff.x,
										canvas_size.y - shadow_diff.y);
								path.lineTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);

								paint.setARGB(20, 100, 100, 100);
								bm_canvas.drawPath(path, paint);

								path.reset();
								paint.setARGB(0xff, 220, 220, 220);
								paint.setStrokeWidth(2);
								bm_canvas.drawLine(canvas_size.x, right_edge_height,
										vertex.x, vertex.y, paint);
								bm_canvas.drawLine(bottom_edge_width, canvas_size.y,
										vertex.x, vertex.y, paint);

								path.moveTo(vertex.x, vertex.y);
								path.lineTo(canvas_size.x, right_edge_height);
								path.lineTo(bottom_edge_width,
										canvas_size.y);

								path.lineTo(vertex.x, vertex.y);

								Point shaderStart = Point.DividingPoint(
										vertex, canvas_size, 9, 11);

								Point shaderFinish = Point.DividingPoint(
										vertex, canvas_size, 1, 1);
								final Shader shader = new LinearGradient(
										shaderStart.x, shaderStart.y,
										shaderFinish.x, shaderFinish.y,
										0xffffffff, 0xff888888, Shader.TileMode.CLAMP);

								pntWhite.setShader(shader);
								bm_canvas.drawPath(path, pntWhite);
							}
						} else {
							// 上側の角がめくれている場合
							vertex.y -= canvas_size.y;

							if (mPageToLeft)
							{

								// Bisector between the top-left corner and the vertex, meeting the
								// top edge. Example: vertex (300,200): (200² + 300²)/600 = 216.7;
								// the left-edge point below is 130000/400 = 325.
								float top_edge_width = (vertex.y
										* vertex.y + vertex.x
										* vertex.x)
										/ (2 * vertex.x);

								// A fold reaching past the right edge moves the vertex onto the
								// circle of radius equal to the width around the top-right corner.
								if (top_edge_width > canvas_size.x) {
									top_edge_width = canvas_size.x;
									final Point e_tmp = new Point(vertex.x
											- canvas_size.x, vertex.y);

									vertex = Point.Sum(Point.Multiplication(e_tmp,
											canvas_size.x / e_tmp.Absolute()),
											new Point(canvas_size.x, 0));
								}

								final float left_edge_height = (float) ((vertex.x
										* vertex.x + vertex.y
										* vertex.y) / (2 * vertex.y));

								final Path path = new Path();

								path.moveTo(0, left_edge_height);
								path.lineTo(0, 0);
								path.lineTo(top_edge_width, 0);
								path.lineTo(0, left_edge_height);

								final Paint paint = new Paint();
								paint.setARGB(0x00, 255, 255, 255);

								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC));
								bm_canvas.drawPath(path, paint);

								paint.reset();
								path.reset();

								final Point shadow_diff = new Point(
										-20, -15); // 影の差分
								path.moveTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);
								path.lineTo(-shadow_diff.x, left_edge_height
										- shadow_diff.y);

								path.lineTo(top_edge_width - shadow_diff.x,
										-shadow_diff.y);
								path.lineTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);
								paint.setARGB(20, 100, 100, 100);
								bm_canvas.drawPath(path, paint);
								path.reset();

								paint.setARGB(0xff, 220, 220, 220);
								paint.setARGB(0xff, 0, 00, 0);
								paint.setStrokeWidth(2);

								bm_canvas.drawLine(0, left_edge_height, vertex.x,
										vertex.y, paint);
								bm_canvas.drawLine(top_edge_width, 0, vertex.x,
										vertex.y, paint);

								path.moveTo(vertex.x, vertex.y);
								path.lineTo(0, left_edge_height);
								path.lineTo(top_edge_width, 0);

								path.lineTo(vertex.x, vertex.y);
								Point shaderStart = Point
										.DividingPoint(new Point(0, 0),
												vertex, 11, 9);

								Point shaderFinish = Point.DividingPoint(
										new Point(0, 0), vertex, 1, 1);

								final Shader shader = new LinearGradient(
										shaderStart.x, shaderStart.y,
										shaderFinish.x, shaderFinish.y,
										0xffffffff, 0xff888888, Shader.TileMode.CLAMP);

								pntWhite.setShader(shader);
								bm_canvas.drawPath(path, pntWhite);

							} else {

								// Bisector between the top-right corner and the vertex on the top
								// edge. Example: vertex (780,200) on a 1080 px width: (780² + 200²
								// − 1080²)/(2·(−300)) = 863.3, with the right-edge point at (300²
								// + 200²)/400 = 325.
								float top_edge_width = (float) ((vertex.x
										* vertex.x + vertex.y
										* vertex.y - canvas_size.x
										* canvas_size.x) / (2 * (vertex.x - canvas_size.x)));

								// A fold crossing the left edge rescales the vertex to length
								// equal to the width from the top-left corner.
								if (top_edge_width < 0) {
									top_edge_width = 0;
									final Point e_tmp = new Point(vertex.x, vertex.y);
									vertex = Point.Multiplication(vertex,
											canvas_size.x / e_tmp.Absolute());
								}

								final float right_edge_height = (float) (((canvas_size.x - vertex.x)
										* (canvas_size.x - vertex.x) + vertex.y
										* vertex.y) / (2 * vertex.y));

								final Path path = new Path();

								path.moveTo(canvas_size.x, right_edge_height);
								path.lineTo(canvas_size.x, 0);
								path.lineTo(top_edge_width, 0);

								path.lineTo(canvas_size.x, right_edge_height);

								final Paint paint = new Paint();
								paint.setARGB(0x00, 255, 255, 255);
								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC));
								bm_canvas.drawPath(path, paint);

								paint.reset();
								path.reset();
								final Point shadow_diff = new Point(
										20, -15); // 影の差分

								path.moveTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);
								path.lineTo(canvas_size.x - shadow_diff.x,
										right_edge_height - shadow_diff.y);
								path.lineTo(top_edge_width - shadow_diff.x,
										-shadow_diff.y);

								path.lineTo(vertex.x - shadow_diff.x, vertex.y
										- shadow_diff.y);

								paint.setARGB(20, 100, 100, 100);
								bm_canvas.drawPath(path, paint);
								path.reset();

								paint.setARGB(0xff, 220, 220, 220);

								paint.setStrokeWidth(2);

								bm_canvas.drawLine(canvas_size.x, right_edge_height,
										vertex.x, vertex.y, paint);
								bm_canvas.drawLine(top_edge_width, 0, vertex.x,
										vertex.y, paint);

								path.moveTo(vertex.x, vertex.y);
								path.lineTo(canvas_size.x, right_edge_height);
								path.lineTo(top_edge_width, 0);
								path.lineTo(vertex.x, vertex.y);

								Point shaderStart = Point.DividingPoint(
										vertex, new Point(canvas_size.x, 0), 9, 11);
								Point shaderFinish = Point.DividingPoint(
										vertex, new Point(canvas_size.x, 0), 1, 1);
								final Shader shader = new LinearGradient(
										shaderStart.x, shaderStart.y,
										shaderFinish.x, shaderFinish.y,
										0xffffffff, 0xff888888, Shader.TileMode.CLAMP);

								pntWhite.setShader(shader);
								bm_canvas.drawPath(path, pntWhite);

							}

						}
					}



				}
				// The blit uses no Paint, so the transparent curl region lets whatever was drawn
				// earlier on the view canvas show through.
				bm_canvas.restore();
				canvas.drawBitmap(bm_bitmap, 0, 0, null);

			}

		}

	}

	/**
	 * Page index i matches entry i of mPageInfoList; ensurePage grows this list so every list
	 * entry has a Page.
	 */
	protected ArrayList<Page> mPages = new ArrayList<Page>();
	/**
	 * Per-page data from the page list, read through the keys image_url, page_viewable_type,
	 * work_id and page_no.
	 */
	private StringMapArray mPageInfoList = new StringMapArray();
	/**
	 * Raised by the list callbacks to the last index whose page_viewable_type is 0;
	 * PageScrollView3 appends a dummy element to that page.
	 */
	protected int mReadablePageNo = 0;
	/**
	 * Installed by each setContent method; loadUnloadPages calls it for pages entering the load
	 * window.
	 */
	private PageDownloader mPageDownloader = null;

	/**
	 * Position of the displayed element; -1 for the element means unset and is resolved in onDraw.
	 */
	protected int mPageIndex = 0,
			// 現在表示しているページ
			mPageElementIndex = -1; // 現在表示しているページ中の要素(-1=未設定)
	/**
	 * True for comics, images and worksets, false for novels, per the setValue calls; when true
	 * the next element in reading order is placed left of the current one.
	 */
	protected boolean mPageToLeft = false;

	/**
	 * Novels use 20 and 40; other content uses 0. Copied into each Page by ensurePage.
	 */
	private int mPagePaddingTop = 0;
	private int mPagePaddingBottom = 0;
	private String mLastPageComment = null;
	private String mWorkSubject = null;
	String mCoverImageURL = null;
	/**
	 * processScroll shows the last-page action again only after 4000 ms have passed since this
	 * time.
	 */
	private long mLastPageCommentDisplayedTime = 0;
	/**
	 * Replaced in startView from the font size setting before any text is laid out there.
	 */
	private float mFontSize = 20;
	private boolean mWhiteBackground = false;

	/**
	 * Unloading first recycles each page's bitmaps before the lists are cleared.
	 */
	@Override
	public void removePages() {
		if (mPages != null) {
			for (final Page p : mPages) {
				p.unload();
			}
			mPages.clear();
		}
		mPageInfoList.clear();
	}

	/**
	 * Places the neighbouring elements beside the current element in scroll coordinates: with
	 * mPageToLeft false the next one goes to its right and the previous to its left, mirrored
	 * otherwise. Example: current element at 0 with width 1080 puts the next at 1080 and the
	 * previous at 0 minus its width. mPageIndex must index an existing page.
	 */
	protected void updateNearPagePos() {
		final KomaNo nextPageKoma = getNext(new KomaNo(mPageIndex,
                mPageElementIndex));
		final KomaNo prevPageKoma = getPrev(new KomaNo(mPageIndex,
                mPageElementIndex));

		PageElement p;
		// 中心におくPageElementを取得
		final PageElement c = mPages.get(mPageIndex).getElement(
				mPageElementIndex);

		// 前後のPageElementを中心の左右に配置する
		if (!mPageToLeft) {
			if (nextPageKoma != null && nextPageKoma.pi < mPages.size()) {
				p = mPages.get(nextPageKoma.getPageIndex()).getElement(
						nextPageKoma.getPageElementIndex());
				if (p != null && c != null){
					p.setPosition(c.getRight(), 0.0f);			}
			}

			if (prevPageKoma != null && prevPageKoma.pi >= 0
					&& mPageIndex < mPages.size()) {
				p = mPages.get(prevPageKoma.getPageIndex()).getElement(
						prevPageKoma.getPageElementIndex());
				if (p != null && c != null)
					p.setPosition(c.getLeft() - p.getElementWidth(), 0.0f);
			}

		} else {
			if (nextPageKoma != null && nextPageKoma.pi < mPages.size()) {
				p = mPages.get(nextPageKoma.getPageIndex()).getElement(
						nextPageKoma.getPageElementIndex());
				if (p != null && c != null)
					p.setPosition(c.getLeft() - p.getElementWidth(), 0.0f);
			}

			if (prevPageKoma != null && prevPageKoma.pi >= 0
					&& mPageIndex < mPages.size()) {
				p = mPages.get(prevPageKoma.getPageIndex()).getElement(
						prevPageKoma.getPageElementIndex());
				if (p != null && c != null)
					p.setPosition(c.getRight(), 0.0f);
			}

		}

	}

	/**
	 * New pages start with one empty element 0, so getElement(0) is non-null even before content
	 * arrives.
	 */
	final void ensurePage(final int index) {
		while (mPages.size() <= index) {
			mPages.add(new Page(this.mPagePaddingTop, mPagePaddingBottom));

			mPages.get(mPages.size() - 1).ensurePageElement(0);
		}
	}

	/**
	 * Requests every UNLOADED page within four of mPageIndex and unloads LOADED pages outside that
	 * window; LOADING pages outside it are left alone. Example: mPageIndex 10 loads pages 6
	 * through 14. Each page-list entry must already have a Page, and each call refreshes the
	 * page's viewable type from the list.
	 */
	private void loadUnloadPages() {
		int pageIndex = 0;
		for (final StringMap pageInfo : mPageInfoList) {
			Page p = null;
			if (pageIndex >= 0 && pageIndex < mPages.size()) {
				p = mPages.get(pageIndex);
			}
			final int pageViewableType = MyUtil.parseInt(pageInfo
					.get(("page_viewable_type")));

			p.setPageViewableType(pageViewableType);


			if (mPageIndex - 4 <= pageIndex && pageIndex <= mPageIndex + 4) {
				// 現在のページ付近にある場合、データをロードする
				if (p.getLoadStatus() == PageLoadStatus.UNLOADED) {
					p.setLoadStatus(PageLoadStatus.LOADING);
					if (mPageDownloader != null) {
						mPageDownloader.downloadPage(pageIndex);
					}
				}
			} else {
				// 現在のページ付近にない場合、ロード済みならアンロードする
				if (p.getLoadStatus() == PageLoadStatus.LOADED) {
					p.unload();
				}
			}
			++pageIndex;
		}
		System.gc();
	}

	/**
	 * Unloads every page that is loading or loaded; a download finishing afterwards finds the page
	 * UNLOADED, and the renderers recycle its bitmap instead of storing it.
	 */
	public void unloadContent() {
		int pageIndex = 0;
		if (mPageInfoList != null) {
			for (@SuppressWarnings("unused")
            final StringMap map : mPageInfoList) {
				Page p = null;
				if (mPages != null && pageIndex >= 0
						&& pageIndex < mPages.size()) {
					p = mPages.get(pageIndex);
				}
				if (p != null
						&& (p.getLoadStatus() == PageLoadStatus.LOADING || p
								.getLoadStatus() == PageLoadStatus.LOADED)) {
					p.unload();
				}

				++pageIndex;
			}
			System.gc();
		}
	}

	/**
	 * Every scroll change goes through here so the view is invalidated.
	 */
	private void setScrollPos(final float x, final float y) {
		mScrollPos.x = x;
		mScrollPos.y = y;
		invalidate();
	}

	/**
	 * Flags set by clipScrollPos when the requested position reaches or passes an edge;
	 * ScreenUpdateTask uses them to stop a fling on that axis.
	 */
	private static class ClippedBounds {
		public boolean left = false;
		public boolean top = false;
		public boolean right = false;
		public boolean bottom = false;
	}

	/**
	 * Number of pending ScreenUpdateTask posts; both posting sites require it to be zero first, so
	 * at most one is queued.
	 */
	private int mQueueCnt = 0;

	/**
	 * One animation tick: advances zoom, applies fling movement and deceleration, reports scroll
	 * progress and end, advances the loading animation, then reposts itself after 50 ms while
	 * focused.
	 */
	private class ScreenUpdateTask implements Runnable {
		@Override
		public void run() {
			if (mQueueCnt > 0) {

				mQueueCnt -= 1;
			}

			final long tm = System.currentTimeMillis();
			// Zoom animation that keeps the pivot fixed on screen: pvScr is the pivot's screen
			// offset at the old scale. Example: pivot x 500, scroll 200, scale 1 gives 300; at
			// scale 2 the scroll becomes 500 − 150 = 350, and the pivot still appears at (500 −
			// 350)·2 = 300. PageScrollView3 skips it.
			if (Math.abs(mScaleFrom - mScaleTo) > 0.01f
					&& PageScrollView2.this.getClass() != PageScrollView3.class) {

				// スケールモーション
				final Point pvScr = new Point(
						(mScalePivot.x - mScrollPos.x) * mScale,
						(mScalePivot.y - mScrollPos.y) * mScale);
				// Inside a page the scale is interpolated while mScalePos advances by 0.1 per
				// tick, which takes about nine ticks from the double-tap start of 0.1; during a
				// turn the target scale is applied at once.
				if (mScrollMode == ScrollMode.IN_PAGE) {
					mScale = mScaleFrom * (1.0f - mScalePos) + mScaleTo
							* mScalePos;
					mScalePos += 0.10f;
					if (mScalePos >= 1.0f) {
						mScale = mScaleTo;
						mScaleFrom = mScaleTo;
						mScalePos = 0.0f;
					}
				} else {
					mScale = mScaleTo;
					mScaleFrom = mScaleTo;
					mScalePos = 0.0f;

				}

				Point newScrollPos = new Point(mScalePivot.x - pvScr.x
						/ mScale, mScalePivot.y - pvScr.y / mScale);

				newScrollPos = clipScrollPos(newScrollPos, EnumSet
						.of(ClipPage.CUR_PAGE), null);

				setScrollPos(newScrollPos.x, newScrollPos.y);
			}

			// After the finger lifts, the fling moves by velocity times elapsed seconds, e.g. 2000
			// px/s over 50 ms gives 100 px. canStartPaging is false, so a fling can finish or undo
			// a turn but never starts one.
			if (!mTouchIsDown) {
				// 慣性スクロール
				final ClippedBounds clippedBounds = new ClippedBounds();
				final Point delta = new Point(mScrollVel.x
						* (tm - mScrollTimeStamp) / 1000, mScrollVel.y
						* (tm - mScrollTimeStamp) / 1000);

                processScroll(mScrollPos, delta, false, clippedBounds);

				mScrollTimeStamp = tm;
				// A positive velocity decreases the scroll coordinate, so it is stopped when the
				// left or top edge is reached; a negative one at the right or bottom edge.
				if (clippedBounds.left && mScrollVel.x > 0) {
					mScrollVel.x = 0;
				}
				if (clippedBounds.top && mScrollVel.y > 0) {
					mScrollVel.y = 0;
				}
				if (clippedBounds.right && mScrollVel.x < 0) {
					mScrollVel.x = 0;
				}
				if (clippedBounds.bottom && mScrollVel.y < 0) {
					mScrollVel.y = 0;
				}
			}


			// Inside a page each component loses 30 px/s per tick toward zero, so 2000 px/s stops
			// after about 67 ticks, about 3.3 s; during a turn the velocity is not reduced here.
			if (mScrollMode == ScrollMode.IN_PAGE) {// 1ページ表示の場合、スクロールの速さを減速させる
				final float acc = 30.0f;//1frameあたり
				if (mScrollVel.x > 0) {
					mScrollVel.x = Math.max(0, mScrollVel.x - acc);
				} else {
					mScrollVel.x = Math.min(0, mScrollVel.x + acc);
				}
				if (mScrollVel.y > 0) {
					mScrollVel.y = Math.max(0, mScrollVel.y - acc);
				} else {
					mScrollVel.y = Math.min(0, mScrollVel.y + acc);
				}
			}

			if (mIsScrolling) {
				if (mScrollEventListener != null) {
					mScrollEventListener.onScroll();
				}
				// Scrolling ends only once the finger is up, both velocity components are below
				// 0.1 and no zoom is animating; onEndScroll fires once per scroll because
				// mIsScrolling is cleared.
				if (!mTouchIsDown && Math.abs(mScrollVel.x) < 0.1f
						&& Math.abs(mScrollVel.y) < 0.1f
						&& Math.abs(mScaleFrom - mScaleTo) < 0.01f) {
					mIsScrolling = false;
					if (mScrollEventListener != null) {
						mScrollEventListener.onEndScroll();
					}
				}
			}


			// The frame counter advances at most once per PROGRESS_ANIM_INTERVAL_MS (300 ms) and
			// wraps at 100000000 to stay well inside int range.
			if (mProgressAnimLastUpdatedTime
                    + PROGRESS_ANIM_INTERVAL_MS <= tm) {
				mProgressAnimCnt = (mProgressAnimCnt + 1) % 100000000;
				mProgressAnimLastUpdatedTime = System.currentTimeMillis();
			}

			// When focus is lost the task is not reposted, which stops the loop until startView
			// posts it again.
			if (mQueueCnt == 0 && hasWindowFocus()) {
				mQueueCnt += 1;
				mHandler.postDelayed(this, 50);
			}

		}
	}

	/**
	 * True from ACTION_DOWN until ScreenUpdateTask sees the motion settle.
	 */
	private boolean mIsScrolling = false;



	/**
	 * Top-left of the visible area in unscaled scroll coordinates, the same space as PageElement
	 * positions; clipScrollPos keeps it within the allowed elements.
	 */
	protected Point mScrollPos = new Point();
	/**
	 * Snapshot of the scroll taken when a turn starts; drawing uses it during the turn while
	 * mScrollPos keeps moving the curl.
	 */
	protected Point mScrollPosPageMv= new Point();
	protected ScrollMode mScrollMode = ScrollMode.IN_PAGE;
	/**
	 * Scroll at ACTION_DOWN; processScroll adds the drag offset to it and checks whether the drag
	 * began at an element edge.
	 */
	private Point mScrollPosTouchStart = new Point();
	/**
	 * Fling velocity in pixels per second; a positive x means the finger moved right.
	 */
	private Point mScrollVel = new Point();
	private long mScrollTimeStamp = 0;
	private float dx = 0, dy = 0;

	/**
	 * Pinch zoom is clamped to between 1 and 4; double tap sets targets of 2, then 3, then back to
	 * 1 (a scale of 2.5 goes to 3).
	 */
	protected float mScale = 1.0f;
	private float mScaleFrom = 1.0f, mScaleTo = 1.0f, mScalePos = 0.0f;
	private Point mScalePivot = new Point();

	private boolean mTouchIsDown = false;
	private long mTouchDownTime = 0, mTouchTapTime = 0, mTouchDblTapTime = 0;
	private TouchPtList mTouchPtList = new TouchPtList();
	private boolean mTouchZoomIsDown = false;
	private float mTouchZoomStartDistance;
	private float mTouchZoomStartScale;
	private Point mTouchZoomPivot = new Point();


	/**
	 * bm_bitmap and bm_canvas form the off-screen buffer shared by every Page.draw call.
	 */
	protected Bitmap bm_bitmap, bm_bitmap2;
	protected Paint pntWhite;
	protected Canvas bm_canvas, bm_canvas2;
	protected int mProgressAnimCnt = 0;
	private long mProgressAnimLastUpdatedTime = 0;
	private final int PROGRESS_ANIM_INTERVAL_MS;



	/**
	 * Stores the identity and layout options of the content to show; it does not touch the pages,
	 * so each setContent method calls removePages right after it.
	 */
	void setValue(final int workId, final int workSetId,
			final WorkType workType, final boolean isProWork,
			final boolean isImageViewer, final boolean pageToLeft,
			final int pagePaddingTop, final int pagePaddingBottom,
			final boolean whiteBackground) {
		mIsProWork = isProWork;
		mIsImageViewer = isImageViewer;
		mWorksetId = workSetId;
		mWorkId = workId;
		mWorkType = workType;
		mPageToLeft = pageToLeft;
		mPagePaddingTop = pagePaddingTop;
		mPagePaddingBottom = pagePaddingBottom;
		mWhiteBackground = whiteBackground;
	}

	/**
	 * Image viewer: no ids, reading order to the left, no padding, white background.
	 */
	void setValueImage(final WorkType workType) {
		setValue(0, 0, workType, false, true, true, 0, 0, true);
	}

	void setValueUgcWorkset(final int workSetId, final WorkType workType) {
		setValue(0, workSetId, workType, false, false, true, 0, 0, true);
	}

	void setValueUgcComic(final int workId) {
		setValueComic(workId, 0, false);
	}

	void setValueProComic(final int workId, final int workSetId) {
		setValueComic(workId, workSetId, true);
	}

	void setValueComic(final int workId, final int workSetId,
			final boolean isProWork) {
		setValue(workId, workSetId, WorkType.COMIC, isProWork, false, true, 0,
				0, true);
	}

	void setValueUgcNovel(final int workId) {
		setValueNovel(workId, 0, false);
	}

	void setValueProNovel(final int workId, final int workSetId) {
		setValueNovel(workId, workSetId, true);
	}

	/**
	 * Novels read with mPageToLeft false and use 20 px top and 40 px bottom padding without a
	 * white background.
	 */
	void setValueNovel(final int workId, final int workSetId,
			final boolean isProWork) {
		setValue(workId, workSetId, WorkType.NOVEL, isProWork, false, false,
				20, 40, false);
	}

	/**
	 * Order matters: settings, then clearing the old pages, then the downloader, then the list
	 * request. Nothing is downloaded until the list callback creates the pages and calls
	 * loadUnloadPages.
	 */
	@Override
	public void setContentUgcWorkSet(final int workSetId,
			final int startPageIndex, final WorkType workType) {
		setValueUgcWorkset(workSetId, workType);
		removePages();

		mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				if (pageIndex >= 0 && pageIndex < mPageInfoList.size()) {
					String imageUrl = mPageInfoList.get(pageIndex).get(
							("image_url"));
					// URLs containing this API path get a timed device key appended before the
					// download.
					if (imageUrl.indexOf("api/android_p") >= 0) {
						imageUrl += "&key="
								+ MyUtil.getTimedDeviceKey(null);
					}
					EstarAPI.DownloadBitmap.execute("", null, imageUrl, pageIndex,
							0, new EstarAPI.DownloadBitmap.Renderer() {
						@Override
						public void render(final Object obj, final String url,
								final int arg1, final int arg2, final Bitmap bmp) {
							final int pageIndex = arg1;

							// The download index also indexes the pages, so the page is created if
							// the list has not yet produced it.
							ensurePage(pageIndex);// index番目のページが存在しないときは設定

							if (bmp != null) {
								// A bitmap that arrives after its page was unloaded is recycled
								// instead of stored. Scale fits the width but never exceeds 2: a
								// 720 px bitmap on a 1080 px view gets 1.5, a 400 px one gets 2.0
								// instead of 2.7.
								if (mPages.get(pageIndex).getLoadStatus() == PageLoadStatus.LOADING) {
									final float scaleBasedOnWidth = (float) getWidthC()
											/ (float) bmp.getWidth();

									final float scale = Math.min(
											scaleBasedOnWidth, 2.0f);
									float paddingTop = 0.0f;
									if (bmp.getHeight() * scale < getHeight()) {
										paddingTop = (int) ((getHeight() - bmp
												.getHeight() * scale) / 2.0f);
									}

									mPages.get(pageIndex).setBitmap(0, bmp,scale, null, paddingTop);

									// The element's width just changed, so the neighbours are
									// repositioned around the current element.
									updateNearPagePos();

									invalidate();

									mPages.get(pageIndex).setLoadStatus(
											PageLoadStatus.LOADED);
									// onPageOpened fires only when the page that finished loading
									// is the one on screen.
									if (pageIndex == mPageIndex) {
										if (mPageOpenedListener != null) {
											mPageOpenedListener.onPageOpened(
													mPageIndex, mViewerMode);
										}
									}

								} else {
									bmp.recycle();
								}
							} else {
								mPages.get(pageIndex).setLoadStatus(
										PageLoadStatus.UNLOADED);
							}
						}
					});
				}
			}
		};

		EstarAPI.GetUgcWorkSetPageList.execute("", startPageIndex,
				workSetId, CLASSTAG,
				new EstarAPI.GetUgcWorkSetPageList.Renderer() {

					@Override
					public void render(final Object obj,
							final int workSetId,
							final StringMapArray pageList) {
						mPageInfoList = pageList;

						if(pageList.size()>0)
						{
							ensurePage(pageList.size()-1);
						}


						// obj carries the startPageIndex passed to the list request; an
						// out-of-range value keeps the current mPageIndex.
						final int startPageIndex = (Integer) obj;

						if (startPageIndex >= 0
								&& startPageIndex < mPageInfoList.size()) {
							mPageIndex = startPageIndex;
							setFirstPageElementIndex();
						}

						mScrollPos = clipScrollPos(mScrollPos, EnumSet
								.of(ClipPage.CUR_PAGE), null);
						setScrollPos(mScrollPos.x, mScrollPos.y);

						loadUnloadPages();

					}
				});
	}

	/**
	 * Builds a one-entry page list locally from the URL-decoded image address; if decoding fails,
	 * the entry gets no image_url. Because the list is local, the page is created and requested
	 * immediately instead of in a callback.
	 */
	@Override
	public void setContentImage(final String img_url, final WorkType workType) {
		setValueImage(workType);

		removePages();

		mPageInfoList = new StringMapArray();
		final StringMap pageInfo = new StringMap();
		try {
			final String url = URLDecoder.decode(img_url, "UTF-8");
			pageInfo.put(("image_url"), url);
		} catch (final Exception e) {
		}
		mPageInfoList.add(pageInfo);
		mPageIndex = 0;

		mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				if (pageIndex >= 0 && pageIndex < mPageInfoList.size()) {
					final String imageUrl = mPageInfoList.get(pageIndex).get(
							("image_url"));
					EstarAPI.DownloadBitmap.execute("",null, imageUrl,
							pageIndex, 0,
							new EstarAPI.DownloadBitmap.Renderer() {
								@Override
								public void render(final Object obj,
										final String url, final int arg1,
										final int arg2, final Bitmap bmp) {
									final int pageIndex = arg1;
									ensurePage(pageIndex);// index番目のページが存在しないときは設定
									if (bmp != null) {
										if (mPages.get(pageIndex)
												.getLoadStatus() == PageLoadStatus.LOADING) {
											// Unlike the other renderers, this one measures with
											// getWidth directly rather than the cached width.
											final float scaleBasedOnWidth = (float) getWidth()
													/ (float) bmp.getWidth();

											float scale = Math.min(
													scaleBasedOnWidth, 2.0f);

											float paddingTop = 0.0f;
											if (bmp.getHeight() * scale < getHeight()) {
												// 上下均等に空白を配置
												paddingTop = (int) ((getHeight() - bmp
														.getHeight() * scale) / 2.0f);
											}

											mPages.get(pageIndex)
													.setBitmap(0, bmp, scale,
															null, paddingTop);

											updateNearPagePos();

											invalidate();

											mPages.get(pageIndex)
													.setLoadStatus(
															PageLoadStatus.LOADED);
											if (pageIndex == mPageIndex) {
												if (mPageOpenedListener != null) {
													mPageOpenedListener
															.onPageOpened(
																	mPageIndex,
																	mViewerMode);
												}
											}

										} else {
											bmp.recycle();
										}
									} else
									{
										mPages.get(pageIndex).setLoadStatus(
												PageLoadStatus.UNLOADED);
									}
								}
							});
				}
			}
		};

		mScrollPos = clipScrollPos(mScrollPos, EnumSet
				.of(ClipPage.CUR_PAGE), null);

		setScrollPos(mScrollPos.x, mScrollPos.y);

		ensurePage(0);

		loadUnloadPages();
	}

	/**
	 * Comic pages can hold several image blocks; arg2 in the renderer is the block number, i.e.
	 * the element index that receives the bitmap.
	 */
	@Override
	public void setContentProComic(final int workId,
			final int startPageInWorkset, final int worksetId) {
		setValueProComic(workId, worksetId);
		removePages();

		mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageInWorkset) {
				if (pageInWorkset >= 0
						&& pageInWorkset < mPageInfoList.size()) {
					String imageUrl = mPageInfoList.get(pageInWorkset).get(
							("image_url"));
					if (imageUrl.indexOf("api/android_p") >= 0) {
						imageUrl += "&key=" + MyUtil.getTimedDeviceKey(null);
					}
					final EstarAPI.DownloadBitmap.Renderer r = new EstarAPI.DownloadBitmap.Renderer() {
						@Override
						public void render(final Object obj, final String url,
								final int arg1, final int arg2, final Bitmap bmp) {
							final int pageInWorkset = arg1;
							ensurePage(pageInWorkset);// index番目のページが存在しないときは設定
							mPages.get(pageInWorkset).setHasBitmap(arg2, true);
							if (bmp != null) {
								// LOADED is accepted as well because one block may finish after
								// another has already set the page to LOADED.
								if (mPages.get(pageInWorkset).getLoadStatus() == PageLoadStatus.LOADING
										|| mPages.get(pageInWorkset)
												.getLoadStatus() == PageLoadStatus.LOADED) {
									final float scaleBasedOnWidth = (float) getWidthC()
											/ (float) bmp.getWidth();

									float width = scaleBasedOnWidth;

									if (PageScrollView2.this.getClass() == PageScrollView3.class) {
										width *= 0.5;
									}

									// Fits the whole image on screen: 800x1200 on a 1080x1920 view
									// gives min(1.35, 1.6) = 1.35, matching onSizeChanged.
									final float scale = Math
											.min(width,
													(float) getHeight()
															/ (float) bmp
																	.getHeight());
									float paddingTop = 0.0f;
									if (bmp.getHeight() * scale < getHeight()) {
										// 上下均等に空白を配置
										paddingTop = (int) (((float) getHeight() - bmp
												.getHeight() * scale) / 2.0f);
									}
									mPages.get(pageInWorkset).setBitmap(arg2,
											bmp, scale,
											null, paddingTop);

									updateNearPagePos();

									invalidate();

									mPages.get(pageInWorkset).setLoadStatus(
											PageLoadStatus.LOADED);
									if (pageInWorkset == mPageIndex) {
										if (mPageOpenedListener != null) {
											mPageOpenedListener.onPageOpened(
													mPageIndex, mViewerMode);
										}
									}

								} else {
									bmp.recycle();
								}

							} else
							{
								mPages.get(pageInWorkset).setLoadStatus(
										PageLoadStatus.UNLOADED);
							}

						}
					};

					// Block numbers count elements within the page: an optional leading dummy,
					// then the image, then an optional trailing dummy.
					int block_no=0;

					// For PageScrollView3, page 0 starts with a dummy element when the reader
					// opened past page 0, shifting the image to block 1.
					if(pageInWorkset ==0 &&PageScrollView2.this.getClass() == PageScrollView3.class)
					{
						if(mPageIndex > 0)
						{
							mPages.get(pageInWorkset).setDummy(block_no);
							block_no++;
						}
					}

					EstarAPI.DownloadBitmap.execute("",null, imageUrl,
							pageInWorkset,block_no, r);

					block_no++;


					// For PageScrollView3, the last freely viewable page gets a trailing dummy
					// element after its image.
					if(pageInWorkset ==mReadablePageNo&&PageScrollView2.this.getClass()== PageScrollView3.class)
					{
						mPages.get(pageInWorkset).setDummy(block_no);
						block_no++;
					}

				}

			}
		};

		EstarAPI.GetProComicPageList.execute("",startPageInWorkset,
				workId, mWorksetId, CLASSTAG, new EstarAPI.GetProComicPageList.Renderer() {
					@Override
					public void render(final Object obj, final int workId,
							final StringMapArray pageList) {

						mPageInfoList = pageList;

						if(pageList.size()>0)
						{
							ensurePage(pageList.size()-1);
						}


						// A start of zero or less selects the first entry whose work_id matches;
						// otherwise the start is clamped to the list, so 45 on a 30-entry list
						// gives 29.
						final int startPageInWorkset = (Integer) obj;
						if (startPageInWorkset <= 0) {
							int pageIndex = 0;
							for (final StringMap p : mPageInfoList) {
								if (p.getInt("work_id") == workId) {
									mPageIndex = pageIndex;
									setFirstPageElementIndex();

									break;
								}
								++pageIndex;
							}
						} else {
							mPageIndex = Math.max(0, Math.min(mPageInfoList
									.size() - 1, startPageInWorkset));

							setFirstPageElementIndex();

						}

						// Leaves mReadablePageNo at the last index with viewable type 0 if that is
						// above its current value; types [0,0,0,2,2] give 2.
						int pageIndex = 0;
						for (final StringMap p : mPageInfoList) {
							if(mReadablePageNo < pageIndex)
							{
								final int pageViewableType = MyUtil.parseInt(p.get(("page_viewable_type")));
								if(pageViewableType == 0)
								{
									mReadablePageNo =pageIndex;
								}
							}
							++pageIndex;
						}

						mScrollPos = clipScrollPos(mScrollPos, EnumSet
								.of(ClipPage.CUR_PAGE), null);
						setScrollPos(mScrollPos.x, mScrollPos.y);

						loadUnloadPages();

					}
				});

	}

	/**
	 * Each page's content comes from a per-page info request built from its work_id and page_no −
	 * 1 (at least −1), handed to PageScrollView2ProEssayNovelPageInfoRenderer with this view and
	 * the page index. An entry with work_id 0 is never requested and its page stays LOADING.
	 */
	@Override
	public void setContentProEssayNovel(final int workId,
			final int startPageInWorkset, final int worksetId) {
		setValueProNovel(workId, worksetId);

		removePages();

		final PageDownloader pageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
                final StringMap pageInfo = mPageInfoList.get(pageIndex);
                final int workId = pageInfo.getInt("work_id");

                if (workId != 0) {
                    EstarAPI.GetProEssayNovelPageInfo.execute("", null, workId, Math.max(-1, pageInfo
							.getInt("page_no") - 1), new PageScrollView2ProEssayNovelPageInfoRenderer(PageScrollView2.this, pageIndex));
                }
			}
		};


		mPageDownloader = pageDownloader;
		EstarAPI.GetProEssayNovelPageList.execute("",startPageInWorkset,
				workId, mWorksetId, CLASSTAG, new EstarAPI.GetProEssayNovelPageList.Renderer() {
					@Override
					public void render(final Object obj, final int workId,
							final StringMapArray pageList) {

						mPageInfoList = pageList;

						if(pageList.size()>0)
						{
							ensurePage(pageList.size()-1);
						}
						final int startPageInWorkset = (Integer) obj;
						// Unlike the comic path, the start here is chosen without
						// setFirstPageElementIndex, so onDraw resolves the element lazily only
						// while it is still negative.
						if (startPageInWorkset <= 0) {
							int pageIndex = 0;
							for (final StringMap p : mPageInfoList) {
								if (p.getInt("work_id") == workId) {
									mPageIndex = pageIndex;
									break;
								}
								++pageIndex;
							}
						} else {
							mPageIndex = Math.max(0, Math.min(mPageInfoList
									.size() - 1, startPageInWorkset));
						}



						int pageIndex = 0;
						for (final StringMap p : mPageInfoList) {
							if(mReadablePageNo < pageIndex)
							{
								final int pageViewableType = MyUtil.parseInt(p.get(("page_viewable_type")));
								if(pageViewableType == 0)
								{
									mReadablePageNo =pageIndex;
								}
							}
							++pageIndex;
						}

						mScrollPos = clipScrollPos(mScrollPos, EnumSet
								.of(ClipPage.CUR_PAGE), null);
						setScrollPos(mScrollPos.x, mScrollPos.y);

						loadUnloadPages();
					}
				});
	}

	/**
	 * The page list is built locally from the response's page count instead of from server
	 * entries; the downloader then asks for each page's info by work_id and index.
	 */
	@Override
	public void setContentUgcEssayNovel(final int workId, final int startPageIndex) {
		setValueUgcNovel(workId);
		removePages();

		final PageDownloader pageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				final int workId = mPageInfoList.get(pageIndex).getInt("work_id");
				EstarAPI.GetUgcEssayNovelPageInfo.execute("",
						null, workId, pageIndex, new PageScrollView2UgcEssayNovelPageInfoRenderer(PageScrollView2.this));
			}
		};

		mPageDownloader = pageDownloader;

		EstarAPI.GetUgcEssayNovelPageList.execute("", startPageIndex,
				workId, CLASSTAG, new EstarAPI.GetUgcEssayNovelPageList.Renderer() {
					@Override
					public void render(final Object obj, final int workId,
							final String articleName, final int allPageNum,
							final int viewablePageCount, final int viewableType) {
				StringMap page;
				mPageInfoList = new StringMapArray();
				// Example: allPageNum 5, viewablePageCount 3, viewableType 2 gives types
				// [0,0,0,2,2], page_no 1 to 5, and mReadablePageNo 2.
				for (int i = 0; i < allPageNum; ++i) {
					page = new StringMap();
					page.put(("page_idx"), String.valueOf(i));
					page.put(("page_no"), String.valueOf(i + 1));
					final int pageViewableType = i < viewablePageCount ? 0	: viewableType;
					page.put(("page_viewable_type"),String.valueOf(pageViewableType));
					page.put(("subject"), articleName);
					page.put(("work_id"), String.valueOf(workId));
					mPageInfoList.add(page);

					if(mReadablePageNo< i  && pageViewableType==0)
					{
						mReadablePageNo=i;
					}
				}

				if(mPageInfoList.size()>0)
				{
					ensurePage(mPageInfoList.size() - 1);
				}

				final int startPageIndex = (Integer) obj;

				if (startPageIndex >= 0
						&& startPageIndex < mPageInfoList.size()) {
					mPageIndex =startPageIndex;
					setFirstPageElementIndex();
				}

				mScrollPos = clipScrollPos(mScrollPos, EnumSet
						.of(ClipPage.CUR_PAGE), null);
				setScrollPos(mScrollPos.x, mScrollPos.y);

				loadUnloadPages();

			}

			});
	}

	/**
	 * mReqFpViewerMode is passed to the list request, and the viewer mode may not change until the
	 * list callback stores what the response allows.
	 */
	@Override
	public void setContentUgcComic(final int workId, final int startPageIndex,
			final boolean fpViewerMode) {
		setValueUgcComic(workId);
		removePages();
		mReqFpViewerMode = fpViewerMode;

		mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				if (pageIndex >= 0 && pageIndex < mPageInfoList.size()) {
					String imageUrl = mPageInfoList.get(pageIndex).get(
							("image_url"));
					if (imageUrl.indexOf("api/android_p") >= 0) {
						imageUrl += "&key="
								+ MyUtil.getTimedDeviceKey(null);
					}

					int block_no=0;

					if(pageIndex ==0 &&PageScrollView2.this.getClass() == PageScrollView3.class)
					{
						if(mPageIndex > 0)
						{
							mPages.get(pageIndex).setDummy(block_no);
							block_no++;
						}
					}

					// One renderer class serves both the cover and the page image; the block
					// number in arg2 decides which element each bitmap fills.
					class DownloadBitmapRenderer implements EstarAPI.DownloadBitmap.Renderer {
						@Override
						public void render(final Object obj, final String url,
								final int arg1, final int arg2, final Bitmap bmp) {
							final int pageIndex = arg1;

							ensurePage(pageIndex);// index番目のページが存在しないときは設定
							mPages.get(pageIndex).setHasBitmap(arg2, true);
							if (bmp != null) {
								if (mPages.get(pageIndex).getLoadStatus() == PageLoadStatus.LOADING
										|| mPages.get(pageIndex)
												.getLoadStatus() == PageLoadStatus.LOADED) {
									final float scale_w = (float) getWidthC()
											/ (float) bmp.getWidth();

									float width=scale_w;

									if(PageScrollView2.this.getClass()==PageScrollView3.class)
									{
										width*=0.5f;
									}

									final float scale_h = (float) getHeightC()
											/ (float) bmp.getHeight();

									// Fits within the cached view size and caps the scale at 4: a
									// 200x300 image on 1080x1920 would get min(6.4, 5.4) = 5.4,
									// capped to 4, drawn 800x1200 with 360 px top padding.
									float scale = Math.min(
											Math.min(scale_h, width),
											4.0f);
									float paddingTop = 0.0f;
									if (bmp.getHeight() * scale < getHeightC()) {
										// 上下均等に空白を配置
										paddingTop = (int) ((getHeightC() - bmp
												.getHeight() * scale) / 2.0f);
									}

									mPages.get(pageIndex).setBitmap(arg2, bmp,
											scale, null, paddingTop);

									updateNearPagePos();
									invalidate();

									mPages.get(pageIndex).setLoadStatus(
											PageLoadStatus.LOADED);
									if (pageIndex == mPageIndex) {
										if (mPageOpenedListener != null) {
											mPageOpenedListener.onPageOpened(
													mPageIndex, mViewerMode);
										}
									}

								} else {
									bmp.recycle();
								}
							} else {
								mPages.get(pageIndex).setLoadStatus(
										PageLoadStatus.UNLOADED);
							}
						}
					}

					// 先頭ページには表紙画像を置く
					if (pageIndex==0&&mCoverImageURL != null) {

						EstarAPI.DownloadBitmap.execute("", null,
								mCoverImageURL, pageIndex, block_no,
								new DownloadBitmapRenderer());
						block_no++;
						updateNearPagePos();
					}

					EstarAPI.DownloadBitmap.execute("",null, imageUrl, pageIndex,
							block_no, new DownloadBitmapRenderer());
					block_no++;

					if(pageIndex ==mReadablePageNo&&PageScrollView2.this.getClass()== PageScrollView3.class)
					{
						mPages.get(pageIndex).setDummy(block_no);
						block_no++;
					}

				}
			}
		};
		mCanChangeViewerMode = false;

		EstarAPI.GetUgcComicPageList.execute("", startPageIndex,
				workId, CLASSTAG, mReqFpViewerMode, new EstarAPI.GetUgcComicPageList.Renderer() {
					@Override
					public void render(final Object obj, final int workId,
							final StringMapArray pageList, final ViewerMode vm,
							final boolean canChangeViewer) {

						mPageInfoList = pageList;

						if(pageList.size()>0)
						{
							ensurePage(pageList.size()-1);
						}

						final int startPageIndex = (Integer) obj;

						if (startPageIndex >= 0
								&& startPageIndex < mPageInfoList.size()) {
							mPageIndex = startPageIndex;
							setFirstPageElementIndex();
						}
						int pageIndex = 0;
						for (final StringMap p : mPageInfoList) {
							if(mReadablePageNo < pageIndex)
							{
								final int pageViewableType = MyUtil.parseInt(p.get(("page_viewable_type")));
								if(pageViewableType == 0)
								{
									mReadablePageNo =pageIndex;
								}
							}
							++pageIndex;
						}

						mScrollPos = clipScrollPos(mScrollPos, EnumSet
								.of(ClipPage.CUR_PAGE), null);
						setScrollPos(mScrollPos.x, mScrollPos.y);
						// mViewerMode is set before loadUnloadPages so onPageOpened calls from the
						// downloads report the received mode.
						mViewerMode = vm;
						loadUnloadPages();
						mCanChangeViewerMode = canChangeViewer;

						if (mCanChangeViewerMode
								&& !mFinishShowViewerChangeMessage) {
							mFinishShowViewerChangeMessage = true;

						}
					}
				});
	}

	@Override
	public void setIsCompletedWork(final boolean compleated) {
		mIsCompletedWork = compleated;
	}

	@Override
	public void setLastPageComment(final String comment) {
		mLastPageComment = comment;

	}

	@Override
	public void setWorkSubject(final String subject) {
		mWorkSubject = subject;
	}

	@Override
	public void setCoverImageURL(final String url) {
		mCoverImageURL = url;

	}

	@Override
	public void setShowMenuListener(final ShowMenuListener listener) {
		mShowMenuListener = listener;
	}

	@Override
	public void setPageOpenedListener(final PageOpenedListener listener) {
		mPageOpenedListener = listener;
	}

	@Override
	public void setOnShowPingErrMsgListener(final ShowPingErrMsgListener listener) {
		mShowPingErrMsgListener = listener;
	}

	@Override
	public void setScrollEventListener(final ScrollEventListener listener) {
		mScrollEventListener = listener;
	}

	private final Handler mHandler;

	/**
	 * Out-of-range indexes are ignored; otherwise the element resets to the first of the page, the
	 * load window moves and the view redraws.
	 */
	@Override
	public void setCurrentPageIndex(final int pageIndex) {
		if (mPageInfoList != null && pageIndex >= 0
				&& pageIndex < mPageInfoList.size()) {
			this.mPageIndex = pageIndex;
			setFirstPageElementIndex();
			this.loadUnloadPages();
			invalidate();
		}
	}

	@Override
	public void setCurrentPageIndex(final int pageIndex, final boolean checkPermision) {
		// Viewable type 2 (PAGE_VIEWABLE_PREMIUM) goes to startWorkLastActivity. Otherwise the
		// page changes only when AccsessControlRedirector.onViewWorkContent returns true.
		if (MyUtil.parseInt(mPageInfoList.get(pageIndex).get(("page_viewable_type"))) == Page.PAGE_VIEWABLE_PREMIUM) {
			startWorkLastActivity(true);
		} else if (AccsessControlRedirector.onViewWorkContent(getContext(),MyUtil.parseInt(mPageInfoList.get(pageIndex).get(("page_viewable_type"))),
                "pageview",mIsProWork,mWorksetId, mWorkId,
				pageIndex)) {
			setCurrentPageIndex(pageIndex);
		}
	}

	@Override
	public int getCurrentPageIndex() {
		return mPageIndex;
	}

	/**
	 * mPageIndex must index an existing page.
	 */
	@Override
	public int getCurrentPageNovelPageId(){
		return mPages.get(mPageIndex).getNovelPageId();
	}

	@Override
	public boolean isCaptureNovelPage(){
		return mPages.get(mPageIndex).isCapturePage();
	}

	@Override
	public int getCurrentPageElementIndex() {
		return mPageElementIndex;
	}

	@Override
	public int getCurrentPageCount() {
		return (mPages != null ? mPages.size() : 0);
	}

	/**
	 * Fills pos with the truncated scroll and bounds with left, top, right and bottom of the
	 * current element (all 0 without one), widened during a turn by the element being turned to.
	 * pos needs two slots, bounds four; the return value is the current scale.
	 */
	@Override
	public float getCurrentScrollCoords(final int[] pos, final int[] bounds) {
		if (mScrollPos != null) {
			pos[0] = (int) mScrollPos.x;
			pos[1] = (int) mScrollPos.y;
		} else {
			pos[0] = 0;
			pos[1] = 0;
		}

		PageElement curPage = null, nextPage = null, prevPage = null;
		if (mPages != null && mPageIndex >= 0 && mPageIndex < mPages.size()) {
			curPage = mPages.get(mPageIndex).getElement(mPageElementIndex);
			KomaNo nextPageKoma, prevPageKoma;
			nextPageKoma = getNext(new KomaNo(mPageIndex, mPageElementIndex));
			prevPageKoma = getPrev(new KomaNo(mPageIndex, mPageElementIndex));
			if (!mPageToLeft) {
				if (nextPageKoma != null) {
					nextPage = mPages
							.get(nextPageKoma.getPageIndex()).getElement(
									nextPageKoma.getPageElementIndex());
				}
				if (prevPageKoma != null) {
					prevPage = mPages
							.get(prevPageKoma.getPageIndex()).getElement(
									prevPageKoma.getPageElementIndex());
				}

			} else {
				if (nextPageKoma != null) {
					nextPage = mPages
							.get(nextPageKoma.getPageIndex()).getElement(
									nextPageKoma.getPageElementIndex());
				}
				if (prevPageKoma != null) {
					prevPage = mPages
							.get(prevPageKoma.getPageIndex()).getElement(
									prevPageKoma.getPageElementIndex());
				}
			}
		}

		if (curPage != null) {
			bounds[0] = (int) curPage.getLeft();
			bounds[1] = (int) curPage.getTop();
			bounds[2] = (int) curPage.getRight();
			bounds[3] = (int) curPage.getBottom();
		} else {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
		}



		if (mScrollMode != ScrollMode.IN_PAGE) {
			if (mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
				if (nextPage != null) {
					bounds[0] = Math.min(bounds[0], (int) nextPage.getLeft());
					bounds[1] = Math.min(bounds[1], (int) nextPage.getTop());
					bounds[2] = Math.max(bounds[2], (int) nextPage.getRight());
					bounds[3] = Math
							.max(bounds[3], (int) nextPage.getBottom());
				}
			} else if (mScrollMode == ScrollMode.TO_LEFT_PAGE) {
				if (prevPage != null) {
					bounds[0] = Math.min(bounds[0], (int) prevPage.getLeft());
					bounds[1] = Math.min(bounds[1], (int) prevPage.getTop());
					bounds[2] = Math.max(bounds[2], (int) prevPage.getRight());
					bounds[3] = Math.max(bounds[3], (int) prevPage.getBottom());
				}
			}
		}

		return mScale;
	}

	private void initPageScrollView() {
	}

	/**
	 * True only when both indexes fall inside the loaded elements and the element exists; a null
	 * koma, an unloaded page or an element index of −1 all give false.
	 */
	protected boolean hasElement(final ArrayList<Page> mPages,
			final KomaNo koma) {
		boolean res = false;
		if (mPages != null && koma != null && mPages.size() > koma.getPageIndex()
				&& koma.getPageIndex() >= 0 && mPages.get(koma.getPageIndex()) != null
				&& mPages.get(koma.getPageIndex()).getElementCount() > koma.getPageElementIndex()&&koma.getPageElementIndex()>=0) {
			if(mPages.get(koma.getPageIndex()).getElement(koma.getPageElementIndex()) != null)
			{
				res = true;
			}
		}
		return res;

	}

	protected PageElement getElement(final ArrayList<Page> mPages,
			final KomaNo koma) {
		return  hasElement(mPages, koma) == true ? mPages
				.get(koma.getPageIndex()).getElement(
						koma.getPageElementIndex()) : null;
	}

	/**
	 * Gathers the current element and its screen neighbours, unions the rectangles of the
	 * requested ClipPage set, and clamps v so the view stays inside. Example: current element from
	 * 0 to 1080 at scale 2 on a 1080 px view allows x from 0 to 540. Without any requested element
	 * the result is (0,0).
	 */
	private Point clipScrollPos(final Point v, final Set<ClipPage> clipPages,
			final ClippedBounds outBounds) {

		final ConcurrentHashMap<ClipPage, PageElement> pages = new ConcurrentHashMap<ClipPage, PageElement>();

		// 表示中のPageElementと隣接するPageElementを取得
		if (hasElement(mPages, new KomaNo(mPageIndex, mPageElementIndex))) {
			pages.put(ClipPage.CUR_PAGE, mPages
					.get(mPageIndex).getElement(mPageElementIndex));
			final KomaNo curPageKoma = new KomaNo(mPageIndex, mPageElementIndex);
			PageElement nextPage = null, prevPage = null, next2Page = null, prev2Page = null;
			if (!mPageToLeft) {
				// getNext applied three times, so next2PageKoma is three elements ahead and
				// next1PageKoma two; prev2PageKoma here is two elements back.
				final KomaNo nextPageKoma = getNext(curPageKoma);
				final KomaNo next1PageKoma = getNext(nextPageKoma);
				final KomaNo next2PageKoma = getNext(next1PageKoma);

				final KomaNo prevPageKoma = getPrev(curPageKoma);
				final KomaNo prev2PageKoma = getPrev(prevPageKoma);

				if (hasElement(mPages,nextPageKoma)) {
					nextPage = mPages
							.get(nextPageKoma.getPageIndex()).getElement(
									nextPageKoma.getPageElementIndex());
				}
				if (hasElement(mPages,next2PageKoma)) {
					next2Page = mPages
							.get(next2PageKoma.getPageIndex()).getElement(
									next2PageKoma.getPageElementIndex());
				}
				if (hasElement(mPages,prevPageKoma)) {
					prevPage = mPages
							.get(prevPageKoma.getPageIndex()).getElement(
									prevPageKoma.getPageElementIndex());
				}
					if (hasElement(mPages,prev2PageKoma)) {
						prev2Page = mPages
								.get(prev2PageKoma.getPageIndex()).getElement(
										prev2PageKoma.getPageElementIndex());
				}

			} else {

				// With reading order to the left, reading-order neighbours swap screen sides:
				// later elements fill the left slots and earlier ones the right slots; next2Page
				// comes from three steps back.
				final KomaNo nextPageKoma = getNext(curPageKoma);
				final KomaNo next1PageKoma = getNext(nextPageKoma);
				final KomaNo next2PageKoma = getNext(next1PageKoma);

				final KomaNo prevPageKoma = getPrev(curPageKoma);
				final KomaNo prev1PageKoma = getPrev(prevPageKoma);
				final KomaNo prev2PageKoma = getPrev(prev1PageKoma);

				if (hasElement(mPages,nextPageKoma)) {
					prevPage = mPages
							.get(nextPageKoma.getPageIndex()).getElement(
									nextPageKoma.getPageElementIndex());
				}
				if (hasElement(mPages,next2PageKoma)) {
					prev2Page = mPages
							.get(next2PageKoma.getPageIndex()).getElement(
									next2PageKoma.getPageElementIndex());
				}
				if (hasElement(mPages,prevPageKoma)) {
					nextPage = mPages
							.get(prevPageKoma.getPageIndex()).getElement(
									prevPageKoma.getPageElementIndex());
				}
				if (hasElement(mPages,prev2PageKoma)) {
					next2Page = mPages
							.get(prev2PageKoma.getPageIndex()).getElement(
									prev2PageKoma.getPageElementIndex());
				}

				// When nothing exists three steps back, the element two steps back fills the
				// RIGHT2 slot.
				if (next2Page == null)
				{
					next2Page = mPages
							.get(prev1PageKoma.getPageIndex()).getElement(
									prev1PageKoma.getPageElementIndex());
				}


			}

			if (nextPage != null) {
				pages.put(ClipPage.RIGHT_PAGE, nextPage);
			}
			if(next2Page != null)
			{
				pages.put(ClipPage.RIGHT2_PAGE, next2Page);
			}
			if (prevPage != null) {
				pages.put(ClipPage.LEFT_PAGE, prevPage);
			}
			if(prev2Page != null)
			{
				pages.put(ClipPage.LEFT2_PAGE, prev2Page);
			}

		}

		final Point tl = new Point();
		final Point br = new Point();

		boolean first = true;

		ClipPage[] ClipPages;

		// PageScrollView3 can also include the second element on each side.
		if(getClass() == PageScrollView3.class)
		{
			ClipPages = new ClipPage[] {
					ClipPage.CUR_PAGE,
					ClipPage.RIGHT2_PAGE,
					ClipPage.RIGHT_PAGE,
					ClipPage.LEFT_PAGE,
					ClipPage.LEFT2_PAGE
			};
		}
		else
		{
			ClipPages = new ClipPage[] {
					ClipPage.CUR_PAGE,
					ClipPage.RIGHT_PAGE,
					ClipPage.LEFT_PAGE
			};
		}

		for (final ClipPage cp : ClipPages) {
			if (clipPages.contains(cp)) {
				final PageElement p = pages.get(cp);
				if (p != null) {// 対象となる要素全体を囲む矩形を求める
					if (first) {
						tl.x = p.getLeft();
						tl.y = p.getTop();
						br.x = p.getRight();
						br.y = p.getBottom();
						first = false;
					} else {
						tl.x = Math.min(tl.x, p.getLeft());
						tl.y = Math.min(tl.y, p.getTop());
						br.x = Math.max(br.x, p.getRight());
						br.y = Math.max(br.y, p.getBottom());
					}
				}
			}
		}

		Point result;
		if (!first) {
			// The right and bottom limits are pulled in by the visible width and height but never
			// past the left and top limits, so a union narrower than the view pins the scroll to
			// its left edge.
			br.x = Math.max(br.x - this.getWidth() / mScale, tl.x);
			br.y = Math.max(br.y - getHeight() / mScale, tl.y);
			result = new Point(Math.min(Math.max(v.x, tl.x), br.x),
					Math.min(Math.max(-getHeight() / mScale, v.y),
							getHeight() / mScale));

			// Inside a page y is confined to the element union from 0; during a turn y may range
			// from minus to plus one view height so the curl corner can move.
			if (mScrollMode == ScrollMode.IN_PAGE) {

				result.y = Math.min(Math.max(v.y, 0.0f), br.y);
			}

			// Edge flags compare the requested position, not the clamped one, so a position
			// exactly on an edge also sets its flag.
			if (outBounds != null) {
				if (v.x <= tl.x) {
					outBounds.left = true;
				}
				if (br.x <= v.x) {
					outBounds.right = true;
				}

				if (v.y <= tl.y) {
					outBounds.top = true;
				}
				if (br.y <= v.y) {
					outBounds.bottom = true;
				}
			}
		} else {
			result = new Point();
		}
		return result;

	}

	/**
	 * Moves the scroll from scrollPosBase by twice delta divided by the scale (a 100 px drag left
	 * at scale 1 moves x by +200) and drives the turn state machine. Inside a page, a drag beyond
	 * 75 px that started with an edge of the current element visible starts a turn if the target
	 * exists and access allows it; otherwise startWorkLastActivity runs or the scroll clamps.
	 * During a turn, moving far enough completes it through mvElement, and moving back cancels it.
	 */
	private void processScroll(final Point scrollPosBase, final Point delta,
			final boolean canStartPaging, final ClippedBounds outClippedBounds) {
		PageElement curPage = null;
		PageElement nextPage = null;
		PageElement right1Page = null;
		PageElement right2Page = null;
		PageElement prevPage = null;
		final Point point = Point.Multiplication(delta, 2.0f);
		final KomaNo PrevElement = getPrev(new KomaNo(mPageIndex, mPageElementIndex));
		final KomaNo NextElement = getNext(new KomaNo(mPageIndex, mPageElementIndex));
		KomaNo Right1Element = new KomaNo(0, 0);
		KomaNo Left1Element = new KomaNo(0, 0);
		if (mPageIndex >= 0 && mPageIndex < mPages.size()) {
			curPage = mPages.get(mPageIndex).getElement(mPageElementIndex);
			KomaNo Right2Element;
			if (!mPageToLeft) {
				Right1Element = getNext(NextElement);
				Right2Element = getNext(Right1Element);
				nextPage = getElement(mPages, NextElement);
				prevPage = getElement(mPages, PrevElement);
			} else {
				Right1Element = getPrev(PrevElement);
				Right2Element = getPrev(Right1Element);
				Left1Element = NextElement;
				prevPage = getElement(mPages, NextElement);
				nextPage = getElement(mPages, PrevElement);
			}
			right1Page = getElement(mPages, Right1Element);
			right2Page = getElement(mPages, Right2Element);
			getElement(mPages, Left1Element);
		}
		Point newScrollPos = new Point(scrollPosBase.x - point.x / mScale,
				scrollPosBase.y - point.y / mScale);
		Log.d(CLASSTAG, String.format("IN_PAGE: SAMEE: %d,%d",
				(int) newScrollPos.x, (int) newScrollPos.y));
		boolean shouldUpdateNearPagePos = false;
		boolean shouldUpdateScrollPosMv = false;
		final ClippedBounds clippedBounds = new ClippedBounds();

		// 画面上で左右にあたる要素
		final KomaNo LeftPageElement = mPageToLeft ? NextElement : PrevElement;
		final KomaNo RightPageElement = mPageToLeft ? PrevElement : NextElement;

		final float page_scroll_start_tan = 0.0f;
		final float page_scroll_start = 75.0f;
		if (mScrollMode == ScrollMode.IN_PAGE) {
			// A drag toward the right neighbour counts only when the touch started with the
			// current element's right edge in view (for PageScrollView3, the right neighbour's
			// right edge) and the doubled drag exceeds 75 px leftward.
			if (canStartPaging && curPage != null
					&& (getClass() == PageScrollView2.class && RightPageElement != null
							&& curPage.getRight() - getWidth() / mScale <= mScrollPosTouchStart.x
							|| getClass() == PageScrollView3.class && right1Page != null
							&& getElement(mPages, RightPageElement).getRight() - getWidth() / mScale <= mScrollPosTouchStart.x)
					&& point.x < -page_scroll_start_tan * Math.abs(point.y) && point.x < -page_scroll_start) {
				// 右側のページへ
				if (!mPageToLeft && (!hasElement(mPages, RightPageElement)
						|| mPages.get(RightPageElement.getPageIndex()).getPageViewableType() == 2
						|| getElement(mPages, RightPageElement).isWhiteEndPage()
						|| getClass() == PageScrollView3.class
						&& (!hasElement(mPages, getNext(RightPageElement))
								|| getElement(mPages, getNext(RightPageElement)).isWhiteEndPage()))) {
					// There is no further readable element to the right in reading order: it is
					// missing, has viewable type 2, or is a white end page. Control passes to
					// startWorkLastActivity instead of turning.
					startWorkLastActivity(true);
					shouldUpdateNearPagePos = true;
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE),
								clippedBounds);
					} else {
						newScrollPos = clipScrollPos(scrollPosBase,
								EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
					}
				} else if (RightPageElement != null
						&& (mPageToLeft || getClass() == PageScrollView2.class
								|| hasElement(mPages, Right1Element) && !getElement(mPages, Right1Element).isWhiteEndPage())
						&& AccsessControlRedirector.onViewWorkContent(getContext(),
								mPages.get(RightPageElement.getPageIndex()).getPageViewableType(), "pageview",
								mIsProWork, mWorksetId, mWorkId, RightPageElement.getPageIndex())) {
					mScrollMode = ScrollMode.TO_RIGHT_PAGE;
					LeftKomaNo = new KomaNo(mPageIndex, mPageElementIndex);
					shouldUpdateScrollPosMv = true;
					shouldUpdateNearPagePos = true;
					Log.d(CLASSTAG, String.format("IN_PAGE -> TO_RIGHT_PAGE mPageIndex:%d", mPageIndex));
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE),
								clippedBounds);
					} else {
						newScrollPos = clipScrollPos(scrollPosBase,
								EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
					}
				} else {
					shouldUpdateNearPagePos = true;
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE),
								clippedBounds);
					} else {
						newScrollPos = clipScrollPos(scrollPosBase,
								EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
					}
					Log.d(CLASSTAG, String.format("IN_PAGE: NEXT: mPageIndex:%d access blocked %d,%d",
							mPageIndex, (int) newScrollPos.x, (int) newScrollPos.y));
				}
			} else if (canStartPaging && curPage != null && mScrollPosTouchStart.x <= curPage.getLeft()
					&& Math.abs(point.y) * page_scroll_start_tan < point.x && page_scroll_start < point.x) {
				// 左側のページへ
				if (mPageToLeft && (LeftPageElement == null
						|| mPages.get(LeftPageElement.getPageIndex()).getPageViewableType() == 2
						|| getElement(mPages, LeftPageElement) == null
						|| getElement(mPages, LeftPageElement).isWhiteEndPage())) {
					startWorkLastActivity(true);
					shouldUpdateNearPagePos = true;
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE),
								clippedBounds);
					} else {
						newScrollPos = clipScrollPos(scrollPosBase,
								EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
					}
				} else if (AccsessControlRedirector.onViewWorkContent(getContext(),
						mPages.get(LeftPageElement.getPageIndex()).getPageViewableType(), "pageview", mIsProWork,
						mWorksetId, mWorkId, LeftPageElement.getPageIndex())
						&& getElement(mPages, LeftPageElement) != null
						&& !getElement(mPages, LeftPageElement).isWhiteEndPage()) {
					mScrollMode = ScrollMode.TO_LEFT_PAGE;
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE),
								clippedBounds);
					} else {
						newScrollPos = clipScrollPos(newScrollPos,
								EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
					}
					LeftKomaNo = new KomaNo(mPageIndex, mPageElementIndex);
					shouldUpdateScrollPosMv = true;
					shouldUpdateNearPagePos = true;
					Log.d(CLASSTAG, "IN_PAGE -> TO_LEFT_PAGE");
				} else {
					shouldUpdateNearPagePos = true;
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE),
								clippedBounds);
					} else {
						newScrollPos = clipScrollPos(scrollPosBase,
								EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
					}
					Log.d(CLASSTAG, String.format("IN_PAGE: PREV: access blocked %d,%d",
							(int) newScrollPos.x, (int) newScrollPos.y));
				}
			} else if (canStartPaging && curPage != null
					&& (mPageToLeft && point.x > Math.abs(point.y) * page_scroll_start_tan
							&& point.x > page_scroll_start && mScrollPosTouchStart.x <= curPage.getLeft()
							|| !mPageToLeft && point.x < -page_scroll_start_tan * Math.abs(point.y)
							&& point.x < -page_scroll_start && getClass() == PageScrollView2.class
							&& curPage.getRight() - getWidth() / mScale <= mScrollPosTouchStart.x
							|| getClass() == PageScrollView3.class && nextPage != null
							&& nextPage.getRight() - getWidth() / mScale <= mScrollPosTouchStart.x)
					&& mPageIndex == mPageInfoList.size() - 1 && point.x < -page_scroll_start
					&& mLastPageCommentDisplayedTime + 4000L < System.currentTimeMillis()) {
				// 最終ページ
				startWorkLastActivity(false);
				mLastPageCommentDisplayedTime = System.currentTimeMillis();
				if (getClass() == PageScrollView2.class) {
					newScrollPos = clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				} else {
					newScrollPos = clipScrollPos(scrollPosBase,
							EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
				}
				Log.d(CLASSTAG, String.format("IN_PAGE1: SAMEA: %d,%d",
						(int) newScrollPos.x, (int) newScrollPos.y));
			} else {
				if (getClass() == PageScrollView2.class) {
					newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				} else {
					newScrollPos = clipScrollPos(newScrollPos,
							EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
				}
				Log.d(CLASSTAG, String.format("IN_PAGE2: SAMEA: %d,%d",
						(int) newScrollPos.x, (int) newScrollPos.y));
			}
		} else if (mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
			// The turn completes once the scroll has reached the right neighbour (PageScrollView3
			// uses the element two to the right) and the drag still moves left.
			if (RightPageElement != null && getElement(mPages, RightPageElement) != null
					&& getClass() == PageScrollView2.class
					&& (getElement(mPages, RightPageElement).getRight() - getWidth() / mScale <= newScrollPos.x
							|| getElement(mPages, RightPageElement).getLeft() <= newScrollPos.x)
					|| right2Page != null && getClass() == PageScrollView3.class
					&& (right2Page.getRight() - getWidth() / mScale <= newScrollPos.x
							|| right2Page.getLeft() <= newScrollPos.x)
					&& point.x < 0.0f) {
				// 右側のページへ移動完了
				if (getClass() == PageScrollView2.class) {
					newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.RIGHT_PAGE), clippedBounds);
				} else {
					newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.RIGHT2_PAGE), clippedBounds);
				}
				mScrollMode = ScrollMode.IN_PAGE;
				LeftKomaNo = null;
				// Reading forward means stepping to the next element; PageScrollView3 steps twice
				// because it shows two elements at once.
				if (!mPageToLeft) {
					mvElement(true);
					if (getClass() == PageScrollView3.class) {
						mvElement(true);
					}
					if (mPageOpenedListener != null) {
						mPageOpenedListener.onPageOpened(mPageIndex, mViewerMode);
					}
				} else {
					mvElement(false);
					if (getClass() == PageScrollView3.class) {
						mvElement(false);
					}
					if (mPageOpenedListener != null) {
						mPageOpenedListener.onPageOpened(mPageIndex, mViewerMode);
					}
				}
				if (getClass() == PageScrollView2.class) {
					newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				} else {
					newScrollPos = clipScrollPos(newScrollPos,
							EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
				}
				// The finished turn records the new page start and zeroes the fling, so inertia
				// does not carry into the next page, then the load window moves.
				mScrollPosPageStart = newScrollPos.x;
				mScrollVel.x = 0.0f;
				mScrollVel.y = 0.0f;
				loadUnloadPages();
				newScrollPos.y = 0.0f;
				shouldUpdateNearPagePos = true;
				Log.d(CLASSTAG, String.format("TO_RIGHT_PAGE -> IN_PAGE; mPageIndex:%d next page", mPageIndex));
			} else if (curPage != null && (newScrollPos.x <= curPage.getLeft()
					|| newScrollPos.x <= curPage.getRight() - getWidth() / mScale) && 0.0f < point.x) {
				// 元のページへ戻る
				if (getClass() == PageScrollView2.class) {
					newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				} else {
					newScrollPos = clipScrollPos(newScrollPos,
							EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE, ClipPage.RIGHT2_PAGE),
							clippedBounds);
				}
				mScrollMode = ScrollMode.IN_PAGE;
				LeftKomaNo = null;
				shouldUpdateNearPagePos = true;
				Log.d(CLASSTAG, String.format("TO_RIGHT_PAGE -> IN_PAGE; mPageIndex:%d same page", mPageIndex));
			} else {
				newScrollPos = clipScrollPos(newScrollPos,
						EnumSet.of(ClipPage.LEFT_PAGE, ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE,
								ClipPage.RIGHT2_PAGE), clippedBounds);
			}
		} else if (mScrollMode == ScrollMode.TO_LEFT_PAGE) {
			// Completion to the left; PageScrollView3 needs the scroll half a view width, or 1.5
			// widths from the right edge, farther left before it counts.
			if (prevPage != null
					&& (getClass() == PageScrollView2.class && (newScrollPos.x <= prevPage.getLeft()
							|| newScrollPos.x <= prevPage.getRight() - getWidth() / mScale)
							|| getClass() == PageScrollView3.class
							&& (newScrollPos.x <= prevPage.getLeft() - 0.5f * (getWidth() / mScale)
									|| newScrollPos.x <= prevPage.getRight() - 1.5f * (getWidth() / mScale)))
					&& 0.0f < point.x) {
				// 左側のページへ移動完了
				newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.LEFT2_PAGE), clippedBounds);
				mScrollMode = ScrollMode.IN_PAGE;
				LeftKomaNo = null;
				if (!mPageToLeft) {
					mvElement(false);
					if (getClass() == PageScrollView3.class) {
						mvElement(false);
					}
					if (mPageOpenedListener != null) {
						mPageOpenedListener.onPageOpened(mPageIndex, mViewerMode);
					}
				} else {
					mvElement(true);
					if (getClass() == PageScrollView3.class) {
						mvElement(true);
					}
					if (mPageOpenedListener != null) {
						mPageOpenedListener.onPageOpened(mPageIndex, mViewerMode);
					}
				}
				newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				mScrollPosPageStart = newScrollPos.x;
				mScrollVel.x = 0.0f;
				mScrollVel.y = 0.0f;
				newScrollPos.y = 0.0f;
				shouldUpdateNearPagePos = true;
				loadUnloadPages();
				Log.d(CLASSTAG, "TO_LEFT_PAGE -> IN_PAGE; prev page");
			} else if (curPage != null && (curPage.getRight() - getWidth() / mScale <= newScrollPos.x
					|| curPage.getLeft() <= newScrollPos.x) && point.x < 0.0f) {
				// 元のページへ戻る
				newScrollPos = clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				mScrollMode = ScrollMode.IN_PAGE;
				LeftKomaNo = null;
				shouldUpdateNearPagePos = true;
				Log.d(CLASSTAG, "TO_LEFT_PAGE -> IN_PAGE; same page");
			} else if (getClass() == PageScrollView3.class) {
				newScrollPos = clipScrollPos(newScrollPos,
						EnumSet.of(ClipPage.CUR_PAGE, ClipPage.LEFT_PAGE, ClipPage.LEFT2_PAGE,
								ClipPage.RIGHT_PAGE), clippedBounds);
			} else {
				newScrollPos = clipScrollPos(newScrollPos,
						EnumSet.of(ClipPage.CUR_PAGE, ClipPage.LEFT_PAGE), clippedBounds);
			}
		}
		// Scroll is applied before neighbours are repositioned; the turn snapshot is then taken
		// from the already-clamped position.
		setScrollPos(newScrollPos.x, newScrollPos.y);
		if (shouldUpdateNearPagePos) {
			updateNearPagePos();
		}
		if (shouldUpdateScrollPosMv) {
			mScrollPosPageMv = new Point(newScrollPos);
		}
		if (outClippedBounds != null) {
			outClippedBounds.left = clippedBounds.left;
			outClippedBounds.top = clippedBounds.top;
			outClippedBounds.right = clippedBounds.right;
			outClippedBounds.bottom = clippedBounds.bottom;
		}
	}

	/**
	 * mShowMenu only records the state when a listener is present.
	 */
	private void showMenu(final boolean show) {
		if (mShowMenuListener != null) {
			mShowMenuListener.onShowMenu(show);
			mShowMenu = show;
		}
	}

	/**
	 * Shows a toast with a fixed text plus the last-page comment when present, then opens the menu
	 * 2.5 s later.
	 */
	private void showLastPageComment() {
		mLastPageCommentDisplayedTime = System.currentTimeMillis();
		MyUtil.showToast(getContext(), "\u6700\u7d42\u30da\u30fc\u30b8\u3067\u3059"
				+ (mLastPageComment != null && mLastPageComment.length() > 0 ? "\n" + mLastPageComment : ""));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showMenu(true);
			}
		}, 2500);
	}

	// 空でない前の要素のindexを返す
	protected int getPrevPageElementIndex(final int page_index, final int page_element_index) {
		// Scans backward from the element before page_element_index, skipping missing and empty
		// elements; −1 means none or an invalid page. Example: elements [A, empty, B] from 2 skip
		// index 1 and return 0.
		int prev_page_element_index = -1;
		if (mPages != null && page_index >= 0 && mPages.size() > page_index) {
			final Page p = mPages.get(page_index);
			if (p != null) {
				prev_page_element_index = page_element_index - 1;
				while (prev_page_element_index >= 0
						&& (p.getElement(prev_page_element_index) == null
								|| p.getElement(prev_page_element_index).isNullElement())) {
					prev_page_element_index--;
				}
			}
		}
		return prev_page_element_index;
	}

	// 空でない次の要素のindexを返す
	protected int getNextPageElementIndex(final int page_index, final int page_element_index) {
		// Scans forward from the element after page_element_index, skipping empty ones; a result
		// equal to the element count means "past the end", which callers turn into a move to the
		// next page. Index 0 is returned without the emptiness check. Example: [empty, A, empty]
		// from 1 returns 3, the count.
		int next_page_element_index = -1;
		if (mPages.size() != 0 && page_index >= 0 && mPages.size() > page_index) {
			final Page p = mPages.get(page_index);
			if (p != null) {
				next_page_element_index = page_element_index + 1;
				while (next_page_element_index > 0
						&& next_page_element_index < p.getElementCount()
						&& (p.getElement(next_page_element_index) == null
								|| p.getElement(next_page_element_index).isNullElement())) {
					next_page_element_index++;
				}
			}
		}
		return next_page_element_index;
	}

	/**
	 * Starting from −1 gives 0 for any existing page, because index 0 is never skipped, and −1 for
	 * an invalid page.
	 */
	protected void setFirstPageElementIndex() {
		mPageElementIndex = getNextPageElementIndex(mPageIndex, -1);
	}

	/**
	 * Moves one non-empty element in reading order, crossing page boundaries like getNext and
	 * getPrev, then repositions the neighbours. A backward step from (0,0) leaves element −1,
	 * which onDraw resets to the first element.
	 */
	private void mvElement(final boolean next) {
		if (next) {
			mPageElementIndex = getNextPageElementIndex(mPageIndex, mPageElementIndex);
			if (mPageElementIndex >= mPages.get(mPageIndex).getElementCount()) {
				mPageIndex++;
				mPageElementIndex = getNextPageElementIndex(mPageIndex, -1);
			}
		} else {
			mPageElementIndex = getPrevPageElementIndex(mPageIndex, mPageElementIndex);
			if (mPageElementIndex < 0 && mPageIndex > 0) {
				mPageIndex--;
				mPageElementIndex = getPrevPageElementIndex(mPageIndex, mPages.get(mPageIndex).getElementCount());
			}
		}
		updateNearPagePos();
	}

	/**
	 * Handles tap, double tap, drag, fling and two-finger pinch. A release within 5 px on both
	 * axes and under 200 ms is a tap, and a tap within 800 ms of the previous tap is a double tap.
	 * Any other release, cancel or outside event starts a fling from the sampled velocity. Every
	 * event is consumed.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);

		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;

		final VersionDependentAPI.Invoker api = VersionDependentAPI
				.getInstance();

		if (actionCode == MotionEvent.ACTION_DOWN) {
			Log.d(CLASSTAG, ("ACTION_DOWN"));
			mTouchIsDown = true;
			mTouchDownTime = System.currentTimeMillis();
			mTouchPtList.reset(event.getX(), event.getY(), event
					.getEventTime());
			mScrollPosTouchStart = new Point(mScrollPos);
			mScrollTimeStamp = System.currentTimeMillis();
			mIsScrolling = true;
			if (mScrollEventListener != null) {
				mScrollEventListener.onBeginScroll();
			}

		} else if (actionCode == MotionEvent.ACTION_UP) {
			mTouchIsDown = false;

			final long tm = System.currentTimeMillis();

			final float moveDistanceStartFromAngle = 5;

			// どちらか一方が閾値以上ずれた場合ドラッグとみなす
			if (Math.abs(mTouchPtList.getXStart() - event.getX()) < moveDistanceStartFromAngle
					&& Math.abs(mTouchPtList.getYStart() - event.getY()) < moveDistanceStartFromAngle) {
				if (tm - mTouchDownTime < 200) {
					// tap event
					if (tm - mTouchTapTime < 800) {
						// double-tap event
						mTouchDblTapTime = System.currentTimeMillis();
						// Double-tap zoom starts only inside a page and when no zoom is animating;
						// the pivot is the tapped point in scroll coordinates.
						if (mScrollMode == ScrollMode.IN_PAGE
								&& mScaleFrom == mScaleTo) {

							mScaleFrom = mScale;
							mScaleTo = (mScaleFrom < 2.0f) ? 2.0f
									: (mScaleFrom < 3.0f) ? 3.0f : 1.0f;
							mScalePos = 0.10f;
							mScalePivot = new Point(mScrollPos.x
									+ event.getX()
									/ mScale, mScrollPos.y
									+ event.getY() / mScale);
						}

					} else {
						// single tap
						new Handler(Looper.getMainLooper()).postDelayed(
								new Runnable() {
									@Override
									public void run() {
										final PageScrollView2 psv = PageScrollView2.this;
										final long tm = System
												.currentTimeMillis();

										if (mTouchDblTapTime != 0
												&& mTouchDblTapTime + 600 >= tm
												|| psv.getParent() instanceof ViewGroup) {
										}

									}
								}, 600);
					}
					// Every tap, double taps included, updates the tap time, so a third quick tap
					// also counts as a double tap.
					mTouchTapTime = tm;
				} else {
					mScrollVel = mTouchPtList.getVelocity();
					mScrollTimeStamp = System.currentTimeMillis();
				}
			} else {
				mScrollVel = mTouchPtList.getVelocity();
				mScrollTimeStamp = System.currentTimeMillis();
			}

		} else if (actionCode == MotionEvent.ACTION_CANCEL) {
			mTouchIsDown = false;
			mScrollVel = mTouchPtList.getVelocity();
			mScrollTimeStamp = System.currentTimeMillis();
		} else if (actionCode == MotionEvent.ACTION_OUTSIDE) {
			mTouchIsDown = false;
			mScrollVel = mTouchPtList.getVelocity();
			mScrollTimeStamp = System.currentTimeMillis();
		} else if (actionCode == MotionEvent.ACTION_MOVE) {

			if (mTouchIsDown) {
				// Pinch sets the scale to the start scale times the finger-distance ratio, clamped
				// to 1 to 4 (start distance 200, now 500 at scale 1 gives 2.5), while keeping the
				// pivot under the fingers; PageScrollView3 keeps its scale.
				if (VersionDependentAPI.isSdk5OrNewer()
						&& mTouchZoomIsDown) {
					// ピンチ操作
					final float dx = api.motionEventGetX(event, 0)
							- api.motionEventGetX(event, 1);
					final float dy = api.motionEventGetY(event, 0)
							- api.motionEventGetY(event, 1);
					final float dist = (float) Math
							.sqrt(dx * dx + dy * dy);
					final Point pvScr = new Point((mTouchZoomPivot.x - mScrollPos.x)
							* mScale, (mTouchZoomPivot.y - mScrollPos.y)
							* mScale);
					if (getClass() != PageScrollView3.class) {
						mScale = mTouchZoomStartScale * dist
								/ mTouchZoomStartDistance;

						mScale = Math.min(Math.max(mScale, 1.0f), 4.0f);
					}
					Point newScrollPos = new Point(mTouchZoomPivot.x - pvScr.x / mScale,
							mTouchZoomPivot.y - pvScr.y / mScale);
					if (getClass() == PageScrollView2.class) {
						newScrollPos = clipScrollPos(newScrollPos, EnumSet
								.of(ClipPage.CUR_PAGE), null);
					} else {
						newScrollPos = clipScrollPos(newScrollPos, EnumSet
								.of(ClipPage.CUR_PAGE,ClipPage.RIGHT_PAGE), null);
					}
					setScrollPos(newScrollPos.x, newScrollPos.y);
				} else {
					mTouchPtList.add(event.getX(), event.getY(), event
							.getEventTime());
					// The drag offset is measured from the first sample and applied to the scroll
					// saved at touch down, so processScroll always works from an absolute
					// displacement.
					final float dx = event.getX() - mTouchPtList.getXStart();
					final float dy = event.getY() - mTouchPtList.getYStart();

					processScroll(mScrollPosTouchStart, new Point(dx, dy), true, null);
				}
				if (mIsScrolling) {
					if (mScrollEventListener != null) {
						mScrollEventListener.onScroll();
					}
				}
			}
		} else if (VersionDependentAPI.isSdk5OrNewer()
				&& actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			final float dx = api.motionEventGetX(event, 0)
					- api.motionEventGetX(event, 1);
			final float dy = api.motionEventGetY(event, 0)
					- api.motionEventGetY(event, 1);
			final float x = (api.motionEventGetX(event, 0) + api
					.motionEventGetX(event, 1)) / 2.0f;
			final float y = (api.motionEventGetY(event, 0) + api
					.motionEventGetY(event, 1)) / 2.0f;
			final float dist = (float) Math.sqrt(dx * dx + dy * dy);
			// A pinch starts only with exactly two pointers more than 10 px apart; the pivot is
			// their midpoint in scroll coordinates.
			if (!mTouchZoomIsDown
					&& api
							.motionEventGetPointerCount(event) == 2
					&& dist > 10) { // 2 points on screen and distance
									// between 2 points are larger than
									// 10.0
				mTouchZoomIsDown = true;
				mTouchZoomStartDistance = dist;
				mTouchZoomStartScale = mScale;
				mTouchZoomPivot = new Point(mScrollPos.x + x
						/ mScale, mScrollPos.y + y / mScale);
			}
		} else if (VersionDependentAPI.isSdk5OrNewer()
				&& actionCode == MotionEvent.ACTION_POINTER_UP) {
			if (mTouchZoomIsDown
					&& api
							.motionEventGetPointerCount(event) == 2) {
				// Clearing the samples and re-saving the scroll makes the remaining finger start a
				// fresh drag from where the pinch left off.
				mTouchZoomIsDown = false;

				mTouchPtList.clear();
				mScrollPosTouchStart = new Point(mScrollPos);
				mScrollTimeStamp = System.currentTimeMillis();
			}
		}

		return true;
	}

	/**
	 * Removes all pages and resets the work settings to those of an unknown work type; the page
	 * indexes and scroll are not touched here.
	 */
	@Override
	public void clearContent() {
		removePages();

		mIsProWork = false;
		mIsImageViewer = false;
		mWorksetId = 0;
		mWorkId = 0;
		mWorkType = WorkType.UNKNOWN;
		mPageToLeft = false;
		mPagePaddingTop = 0;
		mPagePaddingBottom = 0;
		mWhiteBackground = false;
	}
}
