/*
 * Shows a horizontally paged reader in which each page is a vertical stack of text blocks or
 * bitmaps, and the user can scroll, zoom and turn pages by touch. onTouchEvent sets the scroll
 * position, fling velocity and zoom targets. While the window has focus, a ScreenUpdateTask is
 * reposted on the main-thread Handler every 50 ms to apply inertia, run the double-tap zoom and
 * step the loading animation. processScroll switches between IN_PAGE, TO_RIGHT_PAGE and
 * TO_LEFT_PAGE, and clipScrollPos keeps positions inside the chosen pages. The setContent methods
 * fill mPageInfoList from asynchronous list requests and install a PageDownloader, which
 * loadUnloadPages calls for pages near mPageIndex.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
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

public class PageScrollView1 extends PageScrollView {
	private static final String CLASSTAG = "estarap1." + PageScrollView1.class.getSimpleName();
	/**
	 * One tick of the animation loop, run on mHandler. mQueueCnt counts pending posts so that only
	 * one chain of ticks is alive. The task reposts itself only when that count is back to zero
	 * and the window still has focus, so losing focus stops the loop until onWindowFocusChanged
	 * starts a new chain.
	 */
	private class ScreenUpdateTask implements Runnable {

		@Override
		public void run() {

			// This post has now run, so it no longer counts as pending; the guard keeps the count
			// from going below zero.
			if(PageScrollView1.this.mQueueCnt > 0) --PageScrollView1.this.mQueueCnt;

			long tm = System.currentTimeMillis();

			//pinch in/out
			if(Math.abs(PageScrollView1.this.mScaleFrom - PageScrollView1.this.mScaleTo) > 0.01f) {
				// Runs only while a double-tap zoom is still moving (from and to differ by more
				// than 0.01). The pivot's screen offset is taken at the old scale so that, once
				// the scale changes, the scroll position can be solved to keep the pivot under the
				// same screen point.
				Point pvScr = new Point(
						(PageScrollView1.this.mScalePivot.x - PageScrollView1.this.mScrollPos.x) * PageScrollView1.this.mScale,
						(PageScrollView1.this.mScalePivot.y - PageScrollView1.this.mScrollPos.y) * PageScrollView1.this.mScale);

				// In IN_PAGE the scale moves linearly by a tenth of the range per tick, and is
				// computed before mScalePos advances. Zooming 1.0 to 2.0 from mScalePos 0.1 gives
				// 1.1, then 1.2 and so on. Once mScalePos reaches 1.0 the scale snaps to the
				// target and from/to are set equal, which ends the animation.
				if(PageScrollView1.this.mScrollMode == ScrollMode.IN_PAGE) {
					float e = 0.1f;
					PageScrollView1.this.mScale = PageScrollView1.this.mScaleFrom * (1.0f - PageScrollView1.this.mScalePos) + PageScrollView1.this.mScaleTo * PageScrollView1.this.mScalePos;
					PageScrollView1.this.mScalePos += e;
					if(PageScrollView1.this.mScalePos >= 1.0f) {
						PageScrollView1.this.mScale = PageScrollView1.this.mScaleTo;
						PageScrollView1.this.mScaleFrom = PageScrollView1.this.mScaleTo;
						PageScrollView1.this.mScalePos = 0.0f;
					}
				} else {
					PageScrollView1.this.mScale = PageScrollView1.this.mScaleTo;
					PageScrollView1.this.mScaleFrom = PageScrollView1.this.mScaleTo;
					PageScrollView1.this.mScalePos = 0.0f;
				}

				// Solves for the scroll position that puts the pivot back at its old screen
				// offset. Example: pivot x 100, scroll x 50, old scale 1 gives pvScr 50; at new
				// scale 2 the scroll becomes 100 - 50/2 = 75, and the pivot shows at (100 - 75) *
				// 2 = 50 again.
				Point newScrollPos = new Point(
						PageScrollView1.this.mScalePivot.x - pvScr.x / PageScrollView1.this.mScale,
						PageScrollView1.this.mScalePivot.y - pvScr.y / PageScrollView1.this.mScale);
				// Zooming may not expose space outside the current page, so the solved position is
				// clipped to that page alone.
				newScrollPos = PageScrollView1.this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
				PageScrollView1.this.setScrollPos(newScrollPos.x, newScrollPos.y);
			}

			//update velocity
			if(!PageScrollView1.this.mTouchIsDown) {	//touch-up or scroll
				// Inertia: the velocity in screen pixels per second is multiplied by the seconds
				// since mScrollTimeStamp. Example: vel.x -600 over 50 ms gives a delta of -30 px.
				// canStartPaging is false, so a fling can finish a flip already in progress but
				// never starts a new one or the last-page action.
				ClippedBounds clippedBounds = new ClippedBounds();
				Point delta = new Point(
						PageScrollView1.this.mScrollVel.x * (float)(tm - PageScrollView1.this.mScrollTimeStamp) / 1000.0f,
						PageScrollView1.this.mScrollVel.y * (float)(tm - PageScrollView1.this.mScrollTimeStamp) / 1000.0f);
				PageScrollView1.this.processScroll(PageScrollView1.this.mScrollPos, delta, false, clippedBounds);

				// Resets the timestamp so the next tick covers only its own interval and the same
				// time is not counted twice.
				PageScrollView1.this.mScrollTimeStamp = tm;

				// A positive velocity lowers the scroll coordinate (processScroll subtracts
				// delta), so it is the left or top bound that stops it. When clipping hit the edge
				// the velocity points into, that component is zeroed so inertia does not keep
				// pushing against the wall.
				if(clippedBounds.left && PageScrollView1.this.mScrollVel.x > 0.0f) {
					PageScrollView1.this.mScrollVel.x = 0.0f;
				}
				if(clippedBounds.top && PageScrollView1.this.mScrollVel.y > 0.0f) {
					PageScrollView1.this.mScrollVel.y = 0.0f;
				}
				if(clippedBounds.right && PageScrollView1.this.mScrollVel.x < 0.0f) {
					PageScrollView1.this.mScrollVel.x = 0.0f;
				}
				if(clippedBounds.bottom && PageScrollView1.this.mScrollVel.y < 0.0f) {
					PageScrollView1.this.mScrollVel.y = 0.0f;
				}
			}
			if(PageScrollView1.this.mScrollMode == ScrollMode.IN_PAGE) {
				// Friction applies only in IN_PAGE: each tick moves each component 30 px/s toward
				// zero and never past it. For example 600 px/s stops after 20 ticks, about one
				// second. During a flip the velocity is kept until processScroll zeroes it when
				// the flip completes.
				float acc = 30.0f;
				if(PageScrollView1.this.mScrollVel.x > 0.0f) PageScrollView1.this.mScrollVel.x = Math.max(0.0f, PageScrollView1.this.mScrollVel.x - acc);
				else PageScrollView1.this.mScrollVel.x = Math.min(0.0f, PageScrollView1.this.mScrollVel.x + acc);
				if(PageScrollView1.this.mScrollVel.y > 0.0f) PageScrollView1.this.mScrollVel.y = Math.max(0.0f, PageScrollView1.this.mScrollVel.y - acc);
				else PageScrollView1.this.mScrollVel.y = Math.min(0.0f, PageScrollView1.this.mScrollVel.y + acc);
			}

			// Listeners get onScroll on every tick while scrolling. Scrolling ends only when the
			// finger is up, both velocity components are below 0.1 and no zoom animation is left;
			// onEndScroll then fires once, because mIsScrolling is cleared.
			if(PageScrollView1.this.mIsScrolling) {
				if(PageScrollView1.this.mScrollEventListener != null) {
					PageScrollView1.this.mScrollEventListener.onScroll();
				}

				if(!PageScrollView1.this.mTouchIsDown && Math.abs(PageScrollView1.this.mScrollVel.x) < 0.1f && Math.abs(PageScrollView1.this.mScrollVel.y) < 0.1f
						&& Math.abs(PageScrollView1.this.mScaleFrom - PageScrollView1.this.mScaleTo) < 0.01f) {
					PageScrollView1.this.mIsScrolling = false;

					if(PageScrollView1.this.mScrollEventListener != null) {
						PageScrollView1.this.mScrollEventListener.onEndScroll();
					}
				}
			}

			// The loading-animation frame advances at most once per 300 ms, whatever the tick
			// rate. The modulo keeps the counter from overflowing, and onDraw picks the frame as
			// the counter mod the frame count.
			if(PageScrollView1.this.mProgressAnimLastUpdatedTime + PageScrollView1.this.PROGRESS_ANIM_INTERVAL_MS <= tm) {
				PageScrollView1.this.mProgressAnimCnt = (PageScrollView1.this.mProgressAnimCnt + 1) % 100000000;
				PageScrollView1.this.mProgressAnimLastUpdatedTime = System.currentTimeMillis();
			}

			// Only the last pending post in the chain reposts, so a second chain started elsewhere
			// does not double the tick rate.
			if(PageScrollView1.this.mQueueCnt == 0 && PageScrollView1.this.hasWindowFocus()) {
				++PageScrollView1.this.mQueueCnt;
				PageScrollView1.this.mHandler.postDelayed(this, 50);
			}
		}
	}

	/**
	 * Frames of the loading overlay, cycled by mProgressAnimCnt. The decoded bitmaps are cached in
	 * a static map keyed by resource id, shared by all instances and filled lazily in onDraw.
	 */
	static int[] loadingBitmapRes = {R.drawable.loading1, R.drawable.loading2, R.drawable.loading3, R.drawable.loading4};
	static HashMap<Integer, Bitmap> mLoadingBitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * Number of ScreenUpdateTask posts waiting on mHandler; each place that posts checks it is
	 * zero first, so it stays at zero or one.
	 */
	private int mQueueCnt = 0;

	/**
	 * Finger distance and mScale when a pinch began; each pinch move scales relative to these
	 * rather than to the previous move, so rounding does not build up.
	 */
	private float mTouchZoomStartDistance;
	private float mTouchZoomStartScale;

	/**
	 * One Page per entry of mPageInfoList, at the same index. ensurePage creates them as empty
	 * placeholders, and content arrives later through the downloader.
	 */
	ArrayList<Page> mPages = new ArrayList<Page>();
	/**
	 * Per-page string metadata (keys such as image_url, work_id, page_no, page_viewable_type); the
	 * list renderers replace the whole object.
	 */
	private StringMapArray mPageInfoList = new StringMapArray();
	private PageScrollView.PageDownloader mPageDownloader = null;
	int mPageIndex = 0;
	/**
	 * Reading direction. When false, page index+1 sits to the right of the current page; when
	 * true, index+1 sits to the left and index-1 to the right. The nextPage and prevPage locals in
	 * this class always mean the right and left neighbours on screen.
	 */
	private boolean mPageToLeft = false;

	/**
	 * Top and bottom padding given to Pages when ensurePage creates them; changing these does not
	 * affect pages already created.
	 */
	private int mPagePaddingTop = 0;
	private int mPagePaddingBottom = 0;

	private String mLastPageComment = null;

	private String mWorkSubject = null;
	
	/**
	 * When the last-page action last ran, in ms. A new one is allowed only after a 4000 ms gap.
	 */
	private long mLastPageCommentDisplayedTime = 0;

	/**
	 * Text size in pixels for body text; onWindowFocusChanged resets it from resources and it is
	 * read only when an element's text is laid out.
	 */
	private float mFontSize = 20;
	/**
	 * When true a page's white background fills its full width; when false it is inset by 5 px on
	 * each side.
	 */
	private boolean mWhiteBackground = false;

	/**
	 * IN_PAGE scrolls within the current page. TO_RIGHT_PAGE and TO_LEFT_PAGE mean a flip toward
	 * that on-screen neighbour is in progress and the scroll may run across both pages.
	 */
	private PageScrollView.ScrollMode mScrollMode = PageScrollView.ScrollMode.IN_PAGE;

	private boolean mIsScrolling = false;
	/**
	 * Top-left of the viewport in unscaled page coordinates. onDraw scales and then translates by
	 * its negative, so a page point p appears on screen at (p - mScrollPos) * mScale.
	 */
	private Point mScrollPos = new Point();
	/**
	 * Scroll position when the touch began. Drag offsets are measured from the first touch sample,
	 * so the drag position is this minus offset/scale. The paging checks also use it to require
	 * that the drag began with the viewport already at the page's edge.
	 */
	private Point mScrollPosTouchStart = new Point();
	/**
	 * Fling velocity in screen pixels per second; a positive x moves the content right, which
	 * lowers mScrollPos.x.
	 */
	private Point mScrollVel = new Point();
	private long mScrollTimeStamp = 0;

	/**
	 * Current zoom, where 1 shows pages at their laid-out size; pinching clamps it to the range 1
	 * to 4.
	 */
	private float mScale = 1.0f;
	/**
	 * Double-tap zoom animation: start scale, target scale and progress from 0 to 1. Equal from
	 * and to means no animation is running, and the double-tap handler only starts a new one in
	 * that state.
	 */
	private float mScaleFrom = 1.0f, mScaleTo = 1.0f, mScalePos = 0.0f;
	private Point mScalePivot = new Point();
	private boolean mTouchIsDown = false;
	/**
	 * Wall-clock ms of the last touch down, the last tap release and the last double tap; used to
	 * tell taps, double taps and presses apart.
	 */
	private long mTouchDownTime = 0;
	private long mTouchTapTime = 0;
	private long mTouchDblTapTime = 0;
	/**
	 * Touch samples since touch down, used for the fling velocity and as the origin of drag
	 * offsets.
	 */
	private TouchPtList mTouchPtList = new TouchPtList();

	/**
	 * Set while a two-finger pinch is active. The pivot is the page point that was under the
	 * midpoint of the fingers when the pinch began.
	 */
	private boolean mTouchZoomIsDown = false;
	private Point mTouchZoomPivot = new Point();

	private int mProgressAnimCnt = 0;
	private long mProgressAnimLastUpdatedTime = 0;
	private final int PROGRESS_ANIM_INTERVAL_MS = 300;

	/**
	 * Bound to the main looper, so ticks and the delayed runnables run on the UI thread along with
	 * touch and draw.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Which edges clipScrollPos found the requested position at or beyond; ScreenUpdateTask uses
	 * it to stop inertia against an edge.
	 */
	private static class ClippedBounds {
		public boolean left = false;
		public boolean top = false;
		public boolean right = false;
		public boolean bottom = false;
	}

	private static class TouchPt {
		public Point mPt;
		public long mTimeStamp;

		public TouchPt(Point pt, long timeStamp) {
			this.mPt = pt;
			this.mTimeStamp = timeStamp;
		}
	}

	/**
	 * UNLOADED becomes LOADING when loadUnloadPages requests a download, and LOADING becomes
	 * LOADED when a renderer installs the content. A download result for a page that is no longer
	 * LOADING is recycled, not shown.
	 */
	enum PageLoadStatus {
		UNLOADED,
		LOADING,
		LOADED,
	};

	/**
	 * One text block, or one bitmap with an optional caption, stacked vertically inside a Page.
	 * mSize is its laid-out size in page units including mPaddingTop, and Page adds these up in
	 * updateSize.
	 */
	private class PageElement {
		private Point mSize = new Point();
		private float mPaddingTop = 0.0f;
		private MyUtil.DecoratedString mString = null; 
		private StaticLayout mTextLayout = null;
		private Bitmap mBitmap = null;
		private float mBitmapScale = 1.0f;
		private StaticLayout mCaptionLayout = null;

		public PageElement() {
		}

		/**
		 * Releases the bitmap if the element is collected without clear having run.
		 */
		@Override
		protected void finalize() throws Throwable {
			this.clear();

			super.finalize();
		}

		/**
		 * Recycles the bitmap, so an element must not be drawn again after this unless new content
		 * is set. Page.unload calls it for every element.
		 */
		public void clear() {
			this.mTextLayout = null;
			this.mCaptionLayout = null;
			if(this.mBitmap != null) {
				if(!this.mBitmap.isRecycled()) {
					this.mBitmap.recycle();
				}
				this.mBitmap = null;
			}
		}
		
		/**
		 * Parses the decorated string, lays it out in black at mFontSize with 1.3 line spacing at
		 * the given width, then updates mSize. A null text leaves the element empty, so its size
		 * becomes zero.
		 */
		public void setText(String text, int width, boolean textBold, Layout.Alignment textAlignment, boolean processDecoSpan) {
			this.mPaddingTop = 0.0f;
			// Text and bitmap are exclusive within one element; setting text drops the bitmap
			// reference.
			if(this.mBitmap != null) this.mBitmap = null;

			if(text != null) {
				this.mString = MyUtil.parseDecoratedString(text, processDecoSpan);
				TextPaint tp = new TextPaint();
				tp.setARGB(255, 0, 0, 0);
				tp.setTextSize(PageScrollView1.this.mFontSize);
				tp.setAntiAlias(true);
				tp.setFakeBoldText(textBold);
				this.mTextLayout = new StaticLayout(this.mString.text, tp, width, textAlignment, 1.3f, 0.0f, true);

				// Decoration positions come from the finished layout, so this must run after
				// mTextLayout is built; draw later uses each decoration's left, top, right and
				// bottom.
				MyUtil.layoutDecoratedString(this.mString, this.mTextLayout);
			} else {
				this.mString = null;
				this.mTextLayout = null;
			}

			this.recalcLayout();
		}

		/**
		 * Shows a bitmap drawn at the given scale below paddingTop. The optional caption is
		 * half-transparent, 0.8 times the font size, centred and wrapped to the view width minus
		 * 40. A null bitmap empties the element.
		 */
		public void setBitmap(Bitmap bmp, float scale, String caption, float paddingTop) {
			this.mPaddingTop = 0.0f;
			if(this.mString != null) {
				this.mString = null;
				this.mTextLayout = null;
			}

			if(bmp != null) {
				this.mBitmap = bmp;
				this.mBitmapScale = scale;
				this.mPaddingTop = paddingTop;
				if(caption != null) {
					TextPaint tp = new TextPaint();
					tp.setARGB(128, 0, 0, 0);
					tp.setTextSize((int)(PageScrollView1.this.mFontSize * 0.8));
					tp.setAntiAlias(true);
					this.mCaptionLayout = new StaticLayout(caption, tp, PageScrollView1.this.getWidth() - 40, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
				} else {
					this.mCaptionLayout = null;
				}

			} else {
				this.mBitmap = null;
				this.mBitmapScale = 1.0f;
			}

			this.recalcLayout();
		}

		/**
		 * Refits an existing bitmap without reloading it; onSizeChanged uses it through Page after
		 * the view is resized.
		 */
		public void setBitmapScaleAndPadding(float scale, float paddingTop) {
			this.mBitmapScale = scale;
			this.mPaddingTop = paddingTop;
			this.recalcLayout();
		}

		/**
		 * Text size is the layout size plus padding; bitmap size is the scaled bitmap plus
		 * padding. A caption widens the element if needed and adds its height plus half the font
		 * size. Example: an 800x1200 bitmap at scale 0.9 with padding 30 gives 720 x 1110; a 40 px
		 * caption at font 20 adds 40 + 10.
		 */
		private void recalcLayout() {
			this.mSize.x = 0.0f;
			this.mSize.y = 0.0f;

			if(this.mTextLayout != null) {
				this.mSize.x = this.mTextLayout.getWidth();
				this.mSize.y = this.mTextLayout.getHeight() + this.mPaddingTop;
			}

			if(this.mBitmap != null) {
				this.mSize.x = this.mBitmap.getWidth() * this.mBitmapScale;
				this.mSize.y = this.mBitmap.getHeight() * this.mBitmapScale + this.mPaddingTop;
				if(this.mCaptionLayout != null) {
					this.mSize.x = Math.max(this.mSize.x, this.mCaptionLayout.getWidth());
					this.mSize.y += (int)(this.mCaptionLayout.getHeight() + PageScrollView1.this.mFontSize * 0.5);
				}
			}
		}

		public float getWidth() {
			return this.mSize.x;
		}

		public float getHeight() {
			return this.mSize.y;
		}

		public Bitmap getBitmap() {
			return this.mBitmap;
		}

		/**
		 * x and y are the element's top-left in page coordinates, as passed by Page.draw. Text is
		 * drawn first with its decorations on top, then the bitmap and caption.
		 */
		public void draw(Canvas canvas, float x, float y, boolean is_front_page, float h, float w) {

			if(this.mString != null) {
				canvas.save();
				canvas.translate(x, this.mPaddingTop + y);
					
				this.mTextLayout.draw(canvas);
				// Emoji and gaiji glyphs are requested at the width of their decoration box and
				// centred in it. When a glyph is not yet available a download starts, and its
				// callback invalidates the view so a later draw finds the bitmap.
				for(MyUtil.TextDecorationItem e : this.mString.decos) {
					int width = (int)(e.right - e.left);
					int height = (int)(e.bottom - e.top);
					if(e.type == MyUtil.TextDecorationItemType.EMOJI) {
						Bitmap bmp = EmojiDownloader.getEmojiBitmap(e.code, width);
						if(bmp != null) {
							canvas.drawBitmap(bmp, e.left + (width - bmp.getWidth()) / 2, e.top + (height - bmp.getHeight()) / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
						} else {
							EmojiDownloader.startDownload(e.code, width, new EmojiDownloader.Renderer() {
								@Override
								public void render(String code, int width, Bitmap bmp) {
									PageScrollView1.this.invalidate();
								}});
						}
					} else if(e.type == MyUtil.TextDecorationItemType.GAIJI) {
						Bitmap bmp = GaijiDownloader.getGaijiBitmap(e.code, width);
						if(bmp != null) {
							canvas.drawBitmap(bmp, e.left + (width - bmp.getWidth()) / 2, e.top + (height - bmp.getHeight()) / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
						} else {
							GaijiDownloader.startDownload(e.code, width, new GaijiDownloader.Renderer() {
								@Override
								public void render(String code, int width, Bitmap bmp) {
									PageScrollView1.this.invalidate();
								}});
						}
					} else if(e.type == MyUtil.TextDecorationItemType.DOT_SPAN) {
						// Draws a mark above each character in the span. The line height is
						// divided by the spacing multiplier to get the unspaced height. Example:
						// line bounds of 52 px at 1.3 give 40 px, so the mark sits 32 px above the
						// baseline and 0.3 of the text size right of the character's start.
						for(int i = e.offsetStart; i < e.offsetEnd; ++i) {
							int line = this.mTextLayout.getLineForOffset(i);
							Rect r = new Rect();
							int baseLine = this.mTextLayout.getLineBounds(line, r);
							int lineHeight = (int)((r.bottom - r.top) / this.mTextLayout.getSpacingMultiplier());
							float left = this.mTextLayout.getPrimaryHorizontal(i);
							float textSize = this.mTextLayout.getPaint().getTextSize();
							canvas.drawText("\u3001", left + 0.3f * textSize, baseLine - 0.8f * lineHeight, this.mTextLayout.getPaint());
						}
					}
				}

				canvas.restore();
			}

			if(this.mBitmap != null) {
				canvas.save();
				// The scaled bitmap is centred within mSize.x, which is wider than the bitmap only
				// when the caption is wider.
				canvas.translate((this.mSize.x - this.mBitmap.getWidth() * this.mBitmapScale) / 2.0f + x, this.mPaddingTop + y);
				Matrix m = new Matrix();
				m.postScale(this.mBitmapScale, this.mBitmapScale);
				canvas.drawBitmap(this.mBitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
				canvas.restore();

				if(this.mCaptionLayout != null) {
					canvas.save();
					// The caption starts directly below the scaled bitmap, centred the same way.
					canvas.translate((this.mSize.x - this.mCaptionLayout.getWidth()) / 2.0f + x, this.mPaddingTop + y + this.mBitmap.getHeight() * this.mBitmapScale);
					this.mCaptionLayout.draw(canvas);
					canvas.restore();
				}
			}
		}
	}

	/**
	 * Touch samples for one drag. The first sample is the drag origin and the whole list yields
	 * the release velocity.
	 */
	private static class TouchPtList {
		private ArrayList<TouchPt> mPtArray = new ArrayList<TouchPt>();

		public TouchPtList() {
		}

		public void clear() {
			this.mPtArray.clear();
		}

		/**
		 * Called on touch down so that the drag origin is the down point.
		 */
		public void reset(float x, float y, long timeStamp) {
			this.mPtArray.clear();
			this.mPtArray.add(new TouchPt(new Point(x, y), timeStamp));
		}

		public void add(float x, float y, long timeStamp) {
			this.mPtArray.add(new TouchPt(new Point(x, y), timeStamp));
		}

		/**
		 * Needs at least 4 samples so that a brief touch gives zero velocity instead of a fling.
		 * It compares the last sample with the one up to 10 samples earlier. Example: with 12
		 * samples it uses indices 1 and 11; x moving 300 to 100 over 100 ms gives -2000 px/s.
		 */
		public Point getVelocity() {
			if(this.mPtArray.size() >= 4) {
				TouchPt p1 = this.mPtArray.get(this.mPtArray.size() - 1 - Math.min(this.mPtArray.size() - 1, 10));
				TouchPt p2 = this.mPtArray.get(this.mPtArray.size() - 1);
				return new Point((p2.mPt.x - p1.mPt.x) / (p2.mTimeStamp - p1.mTimeStamp) * 1000.0f,
						(p2.mPt.y - p1.mPt.y) / (p2.mTimeStamp - p1.mTimeStamp) * 1000.0f);
			} else {
				return new Point();
			}
		}

		/**
		 * After clear (when a pinch ends) the list is empty and this returns 0 until the next move
		 * adds a sample, which then becomes the new drag origin.
		 */
		public float getXStart() {
			return this.mPtArray.size() > 0 ? this.mPtArray.get(0).mPt.x : 0;
		}

		public float getYStart() {
			return this.mPtArray.size() > 0 ? this.mPtArray.get(0).mPt.y : 0;
		}
	}

	/**
	 * A page is its top-left position, its size and its element stack, plus a load status.
	 * updateNearPagePos places only the two neighbours of the current page; the current page keeps
	 * whatever position it already had.
	 */
	class Page {
		/**
		 * Values of the page_viewable_type metadata. A PREMIUM neighbour triggers
		 * startWorkLastActivity instead of a page turn.
		 */
		public final static int PAGE_VIEWABLE_VISIBLE = 0;
		public final static int PAGE_VIEWABLE_BLANK = 1;
		public final static int PAGE_VIEWABLE_PREMIUM = 2;

		private Point mTopLeft = new Point();
		private Point mSize = new Point();
		private ArrayList<PageElement> mElements = null;
		private PageLoadStatus mLoadStatus = PageLoadStatus.UNLOADED;
		private int mPaddingTop = 0;
		private int mPaddingBottom = 0;
		private int mPageViewableType = 0;
		private int mNovelPageId = 0;
		private boolean mIsCapturePage ;
		
		
		public int getNovelPageId() {
			return mNovelPageId;
		}

		public void setNovelPageId(int mNovelPageId) {
			this.mNovelPageId = mNovelPageId;
		}

		public boolean isCapturePage() {
			return mIsCapturePage;
		}

		public void setIsCapturePage(boolean mIsCapturePage) {
			this.mIsCapturePage = mIsCapturePage;
		}

		/**
		 * The padding is fixed for the life of the page and is added to the element heights in
		 * updateSize.
		 */
		private Page(int paddingTop, int paddingBottom) {
			this.mPaddingTop = paddingTop;
			this.mPaddingBottom = paddingBottom;
		}

		public PageLoadStatus getLoadStatus() {
			return this.mLoadStatus;
		}

		public void setLoadStatus(PageLoadStatus loadStatus) {
			this.mLoadStatus = loadStatus;
		}

		/**
		 * Recycles every element's bitmap and drops the elements, so the page draws only its
		 * background until it is loaded again.
		 */
		public void unload() {
			if(this.mElements != null) {
				for(PageElement e : this.mElements) {
					e.clear();
				}
			}
			this.mLoadStatus = PageLoadStatus.UNLOADED;
			this.mElements = null;
		}

		public void setPosition(float x, float y) {
			this.mTopLeft = new Point(x, y);
		}

		public float getLeft() {
			return this.mTopLeft.x;
		}

		public float getTop() {
			return this.mTopLeft.y;
		}

		public float getRight() {
			return this.mTopLeft.x + this.mSize.x;
		}

		public float getBottom() {
			return this.mTopLeft.y + this.mSize.y;
		}

		public float getWidth() {
			return this.mSize.x;
		}
		
		public int getPageViewableType() {
			return this.mPageViewableType;
		}

		public void setPageViewableType(int pageViewableType) {
			this.mPageViewableType = pageViewableType;
		}

		/**
		 * Returns null for a page that has no elements or an index out of range, which callers
		 * such as onSizeChanged check for.
		 */
		public PageElement getElement(int index) {
			return this.mElements != null && index >= 0 && index < this.mElements.size() ? this.mElements.get(index) : null;
		}

		/**
		 * Grows the element list with empty elements so that the given index exists; existing
		 * elements are kept.
		 */
		private void ensurePageElement(int index) {
			if(this.mElements == null) {
				this.mElements = new ArrayList<PageElement>();
			}

			while(this.mElements.size() <= index) {
				this.mElements.add(new PageElement());
			}
		}

		public void setText(int index, String text, boolean textBold, Layout.Alignment textAlignment, boolean processDecoSpan) {
			this.ensurePageElement(index);

			// Text is wrapped to the view width minus 40, but never narrower than 50. Example: a
			// 30 px wide view still lays text out at 50.
			this.mElements.get(index).setText(text, Math.max(PageScrollView1.this.getWidth() - 40, 50), textBold, textAlignment, processDecoSpan);
			this.updateSize();
		}

		public void setBitmap(int index, Bitmap bmp, float scale, String caption, float paddingTop) {
			this.ensurePageElement(index);

			this.mElements.get(index).setBitmap(bmp, scale, caption, paddingTop);
			this.updateSize();
		}

		/**
		 * An index with no element is ignored, but the page size is still recalculated.
		 */
		public void setBitmapScaleAndPadding(int index, float scale, float paddingTop) {
			if(this.mElements != null && index >= 0 && index < this.mElements.size()) {
				this.mElements.get(index).setBitmapScaleAndPadding(scale, paddingTop);
			}
			this.updateSize();
		}

		/**
		 * The width is at least the view width; the height is padding plus element heights, at
		 * least the view height. Example: novel padding 20 and 40 with elements of 300 and 500
		 * gives 860, raised to 1000 on a 1000 px tall view. This lets every page fill the screen
		 * by itself.
		 */
		public void updateSize() {
			float height = this.mPaddingTop, width = PageScrollView1.this.getWidth();
			if(this.mElements != null) {
				for(PageElement e : this.mElements) {
					width = Math.max(width, e.getWidth());
					height += e.getHeight();
				}
			}
			height += this.mPaddingBottom;
			this.mSize.x = width;
			//ページ一個表示技巧の為、ページの高さが画面の高さより小さい場合は画面の高さにする
			this.mSize.y = Math.max(height, PageScrollView1.this.getHeight());
		}

		// @param start_y 開始点、指定がなければ0
		public void draw(Canvas canvas, boolean is_front_page, boolean is_moving_page, float start_y, boolean stop_y) {
			// Draws the background first and then the elements on top. is_moving_page, start_y and
			// stop_y choose whether the content follows the page's own position or stays fixed to
			// the viewport while another page slides over it.
			Paint pntWhite = new Paint();
			pntWhite.setARGB(255, 255, 255, 255);

			// stop_y shifts the background down by the vertical scroll, so that it starts at the
			// top of the viewport.
			if(PageScrollView1.this.mWhiteBackground) {
				canvas.drawRect(this.mTopLeft.x, this.mTopLeft.y, this.mTopLeft.x + this.mSize.x, this.mTopLeft.y + this.mSize.y, pntWhite);
			} else {
				float start_white = this.mTopLeft.y;
				if(stop_y) {
					start_white += PageScrollView1.this.mScrollPos.y;
				}
				canvas.drawRect(this.mTopLeft.x + 5, start_white, this.mTopLeft.x + this.mSize.x - 5, start_white + this.mSize.y, pntWhite);
			}

			if(this.mElements != null) {
				float y = this.mTopLeft.y + this.mPaddingTop;
				// A page that is not moving draws its content at the vertical scroll, so after the
				// canvas translation it sits at mPaddingTop from the top of the viewport whatever
				// the vertical scroll.
				if(!is_moving_page) {
					y = this.mPaddingTop + PageScrollView1.this.mScrollPos.y;
					//画面一個表示技巧の為の処理 BEGIN
				}
				// With start_y the content stays at the vertical offset it had when the touch
				// began, so the page being covered does not jump while the other page is dragged
				// across it.
				if(start_y != 0) {
					y = -start_y + this.mPaddingTop + PageScrollView1.this.mScrollPos.y;
				}
				//画面一個表示技巧の為の処理 END
				for(PageElement e : this.mElements) {
					// Elements narrower than the view are centred on it. Example: a 680 px element
					// in a 720 px view gets a 20 px margin. Wider ones start at the page's left
					// edge.
					float sidemergin = (PageScrollView1.this.getWidth() - e.getWidth()) / 2.0f;
					float x;
					if(e.getWidth() >= PageScrollView1.this.getWidth()) {
						x = this.mTopLeft.x; 
					} else {
						x = this.mTopLeft.x + sidemergin;
					}
					// A novel page that is not on top follows the horizontal scroll, so it stays
					// still on screen while the front page slides over it.
					if(!is_front_page && PageScrollView1.this.mWorkType == WorkType.NOVEL) {
						x = PageScrollView1.this.mScrollPos.x + sidemergin;
					}
					
					e.draw(canvas, x , y, is_front_page ,0,0);
					y += e.getHeight();
				}
			}
		}
	}

	///////////////////////////////////////////////////////
	public PageScrollView1(Context context) {
		// Both constructors run the same setup so that XML inflation and code creation behave the
		// same.
		super(context);
		this.initPageScrollView1();
	}

	public PageScrollView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPageScrollView1();
	}

	/**
	 * On gaining focus, reloads the font size setting (medium unless small or large is chosen),
	 * requests the pages near the current one and starts the tick loop if none is pending. On
	 * losing focus, unloads every loaded or loading page. A font change affects only text laid out
	 * afterwards.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if(hasWindowFocus) {
			MyUtil.NovelFontSizeSetting nfss = MyUtil.getNovelFontSizeSetting(this.getContext());
			//フォントサイズ
			this.mFontSize = this.getResources().getDimension(R.dimen.pageview_body_medium_text_size);
			switch (nfss) {
				case SMALL:
					this.mFontSize = this.getResources().getDimension(R.dimen.pageview_body_small_text_size);
					break;
				case LARGE:
					this.mFontSize = this.getResources().getDimension(R.dimen.pageview_body_large_text_size);
					break;
				default:
					break;
			}
			this.loadUnloadPages();
			if(this.mQueueCnt == 0 && this.hasWindowFocus()) {
				++this.mQueueCnt;
				this.mHandler.postDelayed(new ScreenUpdateTask(), 0);
			}
		} else {
			this.unloadContent();
		}
	}

	/**
	 * Only comics are refitted. Each loaded bitmap gets scale min(w/bw, h/bh) and is centred
	 * vertically. Example: 1000x1500 in 720x1280 gives min(0.72, 0.853) = 0.72, a height of 1080
	 * and padding (1280 - 1080) / 2 = 100.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if(this.mWorkType == WorkType.COMIC) {
			if(this.mPages != null && this.mPageIndex >= 0 && this.mPageIndex < this.mPages.size()) {
				for(int i = 0; i < this.mPages.size(); ++i) {
					Page page = this.mPages.get(i);
					PageElement e = page.getElement(0);
					if(e != null && e.getBitmap() != null && e.getBitmap().getWidth() > 0 && e.getBitmap().getHeight() > 0) {
						Bitmap bmp = e.getBitmap();
						float scale = Math.min((float)this.getWidth() / bmp.getWidth(), (float)this.getHeight() / bmp.getHeight());
						float paddingTop = 0;
						if(bmp.getHeight() * scale < this.getHeight()) {
							paddingTop = (int)((this.getHeight() - bmp.getHeight() * scale) / 2.0f);
						}
	
						page.setBitmapScaleAndPadding(0, scale, paddingTop);
						this.invalidate();
					}
				}
			}
		}
	}


	/**
	 * Pages are drawn in page coordinates under the scale and scroll transform, and later draws
	 * cover earlier ones. When moving forward, the neighbour being revealed is drawn first and the
	 * current page slides over it. When going back, the previous page is drawn last and slides
	 * over the current one. The loading overlay is drawn afterwards in screen coordinates.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//draw pages
		canvas.save();
		canvas.scale(this.mScale, this.mScale);
		canvas.translate(-this.mScrollPos.x, -this.mScrollPos.y);
		// Stays true when there is no current page, so the overlay also shows while the page list
		// is still empty.
		boolean drawProgressAnim = true;
        if(this.mPageIndex >= 0 && this.mPageIndex < this.mPages.size()) {
        	if (!this.mPageToLeft) {
				if (this.mScrollMode == ScrollMode.TO_RIGHT_PAGE && this.mPageIndex + 1 < this.mPages.size()) {
					// 次のページを描写
					this.mPages.get(this.mPageIndex + 1).draw(canvas, false, false, 0, false);
				}
			} else {
				if (this.mScrollMode == ScrollMode.TO_LEFT_PAGE && this.mPageIndex + 1 < this.mPages.size()) {
					// 次のページを描写
					this.mPages.get(this.mPageIndex + 1).draw(canvas, false, false, 0, false);
				}
			}
            
            // 現在のページを描写
			boolean is_front_page = false;
	        // These flags are passed to Page.draw. In IN_PAGE, and when the current page is the
	        // one sliding away, it is drawn in front and follows the scroll.
	        boolean is_moving_page = false;
	        float start_y = 0;
	        //画面一個表示技巧の為 BEGIN
	        //IN_PAGE スクロールだけの時のみ
	        if(this.mScrollMode == ScrollMode.IN_PAGE) {
	        	is_front_page = true;
	        	is_moving_page = true;
	        }
	        if ((this.mPageToLeft && this.mScrollMode == ScrollMode.TO_LEFT_PAGE)
					|| (!this.mPageToLeft && this.mScrollMode == ScrollMode.TO_RIGHT_PAGE)) {
	        	// ページめくりの時、現在のページが上を被せる
	        	is_front_page = true;
	        	is_moving_page = true;
	        	
	        }
	        // When the neighbour slides over the current page, the current page is frozen at the
	        // vertical scroll it had when the touch began.
	        if ((!this.mPageToLeft && this.mScrollMode == ScrollMode.TO_LEFT_PAGE)
					|| (this.mPageToLeft && this.mScrollMode == ScrollMode.TO_RIGHT_PAGE)) {
		        start_y = this.mScrollPosTouchStart.y;
		        is_moving_page = false;
			}
	        //画面一個表示技巧の為の処理 END
	        this.mPages.get(this.mPageIndex).draw(canvas, is_front_page, is_moving_page, start_y, false);
			// The overlay shows until the current page itself is LOADED; neighbours still loading
			// do not trigger it.
			if (this.mPages.get(this.mPageIndex).mLoadStatus != PageLoadStatus.LOADED) {
				drawProgressAnim = true;
			} else {
				drawProgressAnim = false;
			}

			if (!this.mPageToLeft) {
				if (this.mScrollMode == ScrollMode.TO_LEFT_PAGE && this.mPageIndex > 0) {
					// 前のページを描写
					this.mPages.get(this.mPageIndex - 1).draw(canvas, true, false, 0, true);
					
				}
			} else {

				if (this.mScrollMode == ScrollMode.TO_RIGHT_PAGE && this.mPageIndex > 0) {
					// 前のページを描写
					this.mPages.get(this.mPageIndex - 1).draw(canvas, true, false, 0, false);
				}
			}
		}

		// Restores the transform so that the overlay ignores zoom and scroll.
		canvas.restore();

		// Dims the whole view with translucent black and draws the current frame centred
		// horizontally, its top at the height divided by 2.618. The listener is told on every draw
		// whether the overlay is showing.
		if(drawProgressAnim) {
			canvas.drawARGB(0x4c, 0, 0, 0);
			int sysResId = loadingBitmapRes[this.mProgressAnimCnt % loadingBitmapRes.length];
			Bitmap bmp = mLoadingBitmaps.get(sysResId);
			if(bmp == null) {
				bmp = ((BitmapDrawable)this.getContext().getResources().getDrawable(sysResId)).getBitmap();
				mLoadingBitmaps.put(sysResId, bmp);
			}
			canvas.drawBitmap(bmp, (this.getWidth() - bmp.getWidth()) / 2, this.getHeight() / 2.618f, new Paint());

			if(this.mShowPingErrMsgListener != null) {
				this.mShowPingErrMsgListener.onShowPingErrMsg(true);
			}
		} else {
			if(this.mShowPingErrMsgListener != null) {
				this.mShowPingErrMsgListener.onShowPingErrMsg(false);
			}
		}
	}

	/**
	 * Always returns true so that the view receives the rest of each gesture (moves, up, pointer
	 * events).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;

		VersionDependentAPI.Invoker api = VersionDependentAPI.getInstance();

		// Touch down stops any fling from driving the scroll (ScreenUpdateTask applies velocity
		// only while no finger is down), records the drag origin and the starting scroll, and
		// begins a scroll session for the listeners.
		if(actionCode == MotionEvent.ACTION_DOWN) {
			this.mTouchIsDown = true;
			this.mTouchDownTime = System.currentTimeMillis();
			this.mTouchPtList.reset(event.getX(), event.getY(), event.getEventTime());

			this.mScrollPosTouchStart = new Point(this.mScrollPos);
			this.mScrollTimeStamp = System.currentTimeMillis();
			this.mIsScrolling = true;

			if(this.mScrollEventListener != null) {
				this.mScrollEventListener.onBeginScroll();
			}
		} else if(actionCode == MotionEvent.ACTION_UP) {
			this.mTouchIsDown = false;
			long tm = System.currentTimeMillis();

			// A tap means the release lies within 5 px of the down point on both axes and the
			// press lasted under 200 ms. A second tap that comes within 800 ms of the last tap
			// release is a double tap.
			if(Math.abs(this.mTouchPtList.getXStart() - event.getX()) < 5.0f && Math.abs(this.mTouchPtList.getYStart() - event.getY()) < 5.0f) {	//tap or double-tap
				if(tm - this.mTouchDownTime < 200) {
					if(tm - this.mTouchTapTime < 800) {	//double-tap

						this.mTouchDblTapTime = System.currentTimeMillis();

						if(this.mScrollMode == ScrollMode.IN_PAGE && this.mScaleFrom == this.mScaleTo) {
							
							this.mScaleFrom = this.mScale;
							// Cycles the target zoom 1 to 2 to 3 and back to 1; any scale below 2
							// goes to 2 and any from 2 up to 3 goes to 3. The handler only starts
							// this in IN_PAGE with no zoom already running.
							this.mScaleTo = this.mScaleFrom < 2.0f ? 2.0f : (this.mScaleFrom < 3.0f ? 3.0f : 1);

							this.mScalePos = 0.1f;
							// The pivot is the page point under the tap: the scroll plus screen
							// position divided by the scale.
							this.mScalePivot = new Point(this.mScrollPos.x + event.getX() / this.mScale, this.mScrollPos.y + event.getY() / this.mScale);
						}

					} else {	//tap
						// A single tap is handled 600 ms later, so that a following double tap can
						// be told apart by mTouchDblTapTime.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								PageScrollView1 psv = PageScrollView1.this;
								long tm = System.currentTimeMillis();
								if(PageScrollView1.this.mTouchDblTapTime == 0 || PageScrollView1.this.mTouchDblTapTime + 600 < tm) {
									if (!(psv.getParent() instanceof ViewGroup)) {
									}
								}
							}
						}, 600);
					}

					// Set after both tap kinds, so quick taps keep counting as double taps.
					// Example: taps at 0, 500 and 900 ms make the second and third both double
					// taps.
					this.mTouchTapTime = tm;
				} else {
					// A longer press that did not move still takes its velocity from the samples,
					// which is usually near zero.
					this.mScrollVel = this.mTouchPtList.getVelocity();
					this.mScrollTimeStamp = System.currentTimeMillis();
				}
			} else {	//touch-up
				this.mScrollVel = this.mTouchPtList.getVelocity();
				this.mScrollTimeStamp = System.currentTimeMillis();
			}

		} else if(actionCode == MotionEvent.ACTION_CANCEL) {
			// Cancel and outside events end the touch like a release, so a fling can continue from
			// the samples.
			this.mTouchIsDown = false;
			this.mScrollVel = this.mTouchPtList.getVelocity();
			this.mScrollTimeStamp = System.currentTimeMillis();
		} else if(actionCode == MotionEvent.ACTION_OUTSIDE) {
			this.mTouchIsDown = false;
			this.mScrollVel = this.mTouchPtList.getVelocity();
			this.mScrollTimeStamp = System.currentTimeMillis();
		} else if(actionCode == MotionEvent.ACTION_MOVE) {
			if(this.mTouchIsDown) {
				// Pinch: scale is the start scale times the current distance over the start
				// distance, clamped to 1..4. Example: start 1.5 with the distance going from 100
				// to 150 gives 2.25. The scroll is then solved so the pinch pivot stays put, as in
				// the tick.
				if(VersionDependentAPI.isSdk5OrNewer() && this.mTouchZoomIsDown) {
					//pinch in/out
					float dx = api.motionEventGetX(event, 0) - api.motionEventGetX(event, 1);
					float dy = api.motionEventGetY(event, 0) - api.motionEventGetY(event, 1);
					float dist = (float)Math.sqrt(dx * dx + dy * dy);
					Point pvScr = new Point(
							(this.mTouchZoomPivot.x - this.mScrollPos.x) * this.mScale,
							(this.mTouchZoomPivot.y - this.mScrollPos.y) * this.mScale);
					this.mScale = this.mTouchZoomStartScale * dist / this.mTouchZoomStartDistance;
					this.mScale = Math.min(Math.max(this.mScale, 1.0f), 4.0f);

					Point newScrollPos = new Point(
							this.mTouchZoomPivot.x - pvScr.x / this.mScale,
							this.mTouchZoomPivot.y - pvScr.y / this.mScale);
					newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
					this.setScrollPos(newScrollPos.x, newScrollPos.y);

				} else {
					//normal scroll
					this.mTouchPtList.add(event.getX(), event.getY(), event.getEventTime());

					// The drag offset is measured from the first sample and applied to the scroll
					// taken at touch down, not added step by step. canStartPaging is true, so this
					// drag may start a page turn.
					float dx = event.getX() - this.mTouchPtList.getXStart();
					float dy = event.getY() - this.mTouchPtList.getYStart();

					this.processScroll(this.mScrollPosTouchStart, new Point(dx, dy), true, null);
				}

				if(this.mIsScrolling) {
					if(this.mScrollEventListener != null) {
						this.mScrollEventListener.onScroll();
					}
				}
			}
		} else if(VersionDependentAPI.isSdk5OrNewer() && actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			//pinch in/out
			float dx = api.motionEventGetX(event, 0) - api.motionEventGetX(event, 1);
			float dy = api.motionEventGetY(event, 0) - api.motionEventGetY(event, 1);
			// The pinch pivot is the midpoint of the two fingers in page coordinates. A pinch
			// starts only with exactly two pointers more than 10 px apart, and only if none is
			// active.
			float x = (api.motionEventGetX(event, 0) + api.motionEventGetX(event, 1)) / 2;
			float y = (api.motionEventGetY(event, 0) + api.motionEventGetY(event, 1)) / 2;
			float dist = (float)Math.sqrt(dx * dx + dy * dy);

			if(!this.mTouchZoomIsDown && api.motionEventGetPointerCount(event) == 2 && dist > 10) {
				this.mTouchZoomIsDown = true;
				this.mTouchZoomStartDistance = dist;
				this.mTouchZoomStartScale = this.mScale;
				this.mTouchZoomPivot = new Point(this.mScrollPos.x + x / this.mScale, this.mScrollPos.y + y / this.mScale);
			}
		} else if(VersionDependentAPI.isSdk5OrNewer() && actionCode == MotionEvent.ACTION_POINTER_UP) {
			// When one finger of a two-finger pinch lifts, the samples and the scroll origin are
			// reset, so the remaining finger's drag starts fresh instead of jumping by the offset
			// from the first touch.
			if(this.mTouchZoomIsDown && api.motionEventGetPointerCount(event) == 2) {
				this.mTouchZoomIsDown = false;
				this.mTouchPtList.clear();
				this.mScrollPosTouchStart = new Point(this.mScrollPos);
				this.mScrollTimeStamp = System.currentTimeMillis();
			}
		}

		return true;
	}

	///////////////////////////////////////////////////////
	private void initPageScrollView1() {
	}

	/**
	 * Empties the pages and resets the work identity and layout flags to their defaults, leaving
	 * the view as if no work had been set.
	 */
	@Override
	public void clearContent() {
		this.removePages();

		this.mIsProWork = false;
		this.mIsImageViewer = false;
		this.mWorksetId = 0;
		this.mWorkId = 0;
		this.mWorkType = WorkType.UNKNOWN;
		this.mPageToLeft = false;
		this.mPagePaddingTop = 0;
		this.mPagePaddingBottom = 0;
		this.mWhiteBackground = false;
	}

	/**
	 * Unloads each page before dropping it so its bitmaps are recycled. The downloader is dropped
	 * too, so loadUnloadPages requests nothing until a setContent method installs a new one.
	 */
	@Override
	public void removePages() {
		if(this.mPages != null) {
			for(Page p : this.mPages) {
				p.unload();
			}
			this.mPages.clear();
		}
		this.mPageIndex = 0;

		this.mPageInfoList.clear();
		this.mPageDownloader = null;
	}

	/**
	 * Places the current page's two neighbours edge to edge with it at y 0; farther pages are not
	 * moved. Example, reading left to right with the current page at 0 and 720 wide: index+1 goes
	 * to 720 and index-1 to minus its own width. After a flip the new current page keeps its
	 * position, so coordinates keep running across pages.
	 */
	final void updateNearPagePos() {

		if(!PageScrollView1.this.mPageToLeft) {
			if(this.mPageIndex + 1 < this.mPages.size()) {
				Page c = this.mPages.get(this.mPageIndex), p = this.mPages.get(this.mPageIndex + 1);
				p.setPosition(c.getRight(), 0.0f);
			}
			if(this.mPageIndex > 0 && this.mPageIndex < this.mPages.size()) {
				Page c = this.mPages.get(this.mPageIndex), p = this.mPages.get(this.mPageIndex - 1);
				p.setPosition(c.getLeft() - p.getWidth(), 0.0f);
			}
		} else {
			if(this.mPageIndex + 1 < this.mPages.size()) {
				Page c = this.mPages.get(this.mPageIndex), p = this.mPages.get(this.mPageIndex + 1);
				p.setPosition(c.getLeft() - p.getWidth(), 0.0f);
			}
			if(this.mPageIndex > 0 && this.mPageIndex < this.mPages.size()) {
				Page c = this.mPages.get(this.mPageIndex), p = this.mPages.get(this.mPageIndex - 1);
				p.setPosition(c.getRight(), 0.0f);
			}
		}
	}

	/**
	 * Creates placeholder pages up to the index with the current padding, then repositions the
	 * neighbours because a neighbour may have just been created.
	 */
	final void ensurePage(int index) {
		while(this.mPages.size() <= index) {
			this.mPages.add(new Page(this.mPagePaddingTop, this.mPagePaddingBottom));
		}
		this.updateNearPagePos();
	}

	/**
	 * Keeps the window mPageIndex-2 to mPageIndex+4 loaded. Example: at index 5, pages 3 to 9 are
	 * requested if UNLOADED and LOADED pages outside are unloaded. A LOADING page outside the
	 * window is left alone, so its download still completes. Each pass also copies
	 * page_viewable_type from the metadata onto the page.
	 */
	private void loadUnloadPages() {
		int pageIndex = 0;
		for(StringMap pageInfo : this.mPageInfoList) {
			Page p = null;

			if(pageIndex >= 0 && pageIndex < this.mPages.size()) {
				p = this.mPages.get(pageIndex);
			}

			int pageViewableType = MyUtil.parseInt(pageInfo.get("page_viewable_type"));
			p.setPageViewableType(pageViewableType);
			if(this.mPageIndex - 2 <= pageIndex && pageIndex <= this.mPageIndex + 4) {

				if(p.getLoadStatus() == PageLoadStatus.UNLOADED) {
					p.setLoadStatus(PageLoadStatus.LOADING);
					if(this.mPageDownloader != null) {
						this.mPageDownloader.downloadPage(pageIndex);
					}
				}
			} else {
				if(p.getLoadStatus() == PageLoadStatus.LOADED) {
					p.unload();
				}
			}

			++pageIndex;
		}

		// Asks for a garbage collection after pages may have been unloaded.
		System.gc();
	}

	/**
	 * LOADING pages are unloaded as well, which makes a download that arrives later fail the
	 * LOADING check in its renderer, so its bitmap is recycled.
	 */
	public void unloadContent() {
		int pageIndex = 0;
		if(this.mPageInfoList != null) {
			for(StringMap map : this.mPageInfoList) {
				Page p = null;

				if(this.mPages != null && pageIndex >= 0 && pageIndex < this.mPages.size()) {
					p = this.mPages.get(pageIndex);
				}

				if(p != null && (p.getLoadStatus() == PageLoadStatus.LOADING || p.getLoadStatus() == PageLoadStatus.LOADED)) {
					p.unload();
				}

				++pageIndex;
			}

			System.gc();
		}
	}

	/**
	 * Every scroll change goes through here so that the view is redrawn.
	 */
	private void setScrollPos(float x, float y) {
		this.mScrollPos.x = x;
		this.mScrollPos.y = y;
		this.invalidate();
	}

	/**
	 * Clamps a scroll position to the union of the chosen pages. The largest allowed scroll is the
	 * union's right or bottom minus the viewport size in page units, and never below the minimum.
	 * Example: a page 720 x 2000 in a 720 x 1280 view at scale 2 allows x 0..360 and y 0..1360. If
	 * none of the chosen pages exists, it returns (0,0) and leaves the flags untouched.
	 */
	private Point clipScrollPos(Point v, Set<ClipPage> clipPages, ClippedBounds outBounds) {
		Page curPage = null, nextPage = null, prevPage = null;

		if(this.mPageIndex >= 0 && this.mPageIndex < this.mPages.size()) {
			curPage = this.mPages.get(this.mPageIndex);
			if(!this.mPageToLeft) {
				if(this.mPageIndex + 1 < this.mPages.size()) {
					nextPage = this.mPages.get(this.mPageIndex + 1);
				}
				if(this.mPageIndex > 0) {
					prevPage = this.mPages.get(this.mPageIndex - 1);
				}
			} else {
				if(this.mPageIndex + 1 < this.mPages.size()) {
					prevPage = this.mPages.get(this.mPageIndex + 1);
				}
				if(this.mPageIndex > 0) {
					nextPage = this.mPages.get(this.mPageIndex - 1);
				}
			}
		}

		// RIGHT_PAGE and LEFT_PAGE name the on-screen side, which with mPageToLeft is the opposite
		// index direction.
		ConcurrentHashMap<ClipPage, Page> pages = new ConcurrentHashMap<ClipPage, Page>();
		if(curPage != null) pages.put(ClipPage.CUR_PAGE, curPage);
		if(nextPage != null) pages.put(ClipPage.RIGHT_PAGE, nextPage);
		if(prevPage != null) pages.put(ClipPage.LEFT_PAGE, prevPage);

		Point tl = new Point(), br = new Point();
		boolean first = true;
		for(ClipPage cp : new ClipPage[]{ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE, ClipPage.LEFT_PAGE}) {
			if(clipPages.contains(cp)) {
				Page p = pages.get(cp);
				if(p != null) {
					if(first) {
						tl.x = p.getLeft(); tl.y = p.getTop();
						br.x = p.getRight(); br.y = p.getBottom();
						first = false;
					} else {
						tl.x = Math.min(tl.x, p.getLeft()); tl.y = Math.min(tl.y, p.getTop());
						br.x = Math.max(br.x, p.getRight()); br.y = Math.max(br.y, p.getBottom());
					}
				}
			}
		}

		// The viewport size is divided by mScale because the scroll is in page units. At scale 2
		// only half the view width's worth of page is visible, so more scrolling room remains.
		if(!first) {
			//scale
			br.x = Math.max(br.x - this.getWidth() / this.mScale, tl.x);
			br.y = Math.max(br.y - this.getHeight() / this.mScale, tl.y);

			Point v2 = new Point(Math.min(Math.max(v.x, tl.x), br.x), Math.min(Math.max(v.y, tl.y), br.y));
			// An edge is flagged when the request is at or beyond it, so a position resting
			// exactly on the bound also stops the velocity toward it.
			if(outBounds != null) {
				if(v.x <= tl.x) 	outBounds.left = true;
				if(br.x <= v.x) 	outBounds.right = true;
				if(v.y <= tl.y) 	outBounds.top = true;
				if(br.y <= v.y) 	outBounds.bottom = true;
			}

			return v2;
		} else {
			return new Point();
		}
	}

	/**
	 * Moves the scroll to base - delta/scale and runs the paging state machine. In IN_PAGE, a drag
	 * that starts at the page edge and moves strongly enough sideways tries to flip, subject to
	 * the premium and access checks. In a flip mode, it completes the flip once the viewport
	 * reaches the neighbour, or cancels it when the motion reverses. The clip flags are copied out
	 * for the inertia logic.
	 */
	private void processScroll(Point scrollPosBase, Point delta, boolean canStartPaging, ClippedBounds outClippedBounds) {
		Page curPage = null, nextPage = null, prevPage = null;

		if(this.mPageIndex >= 0 && this.mPageIndex < this.mPages.size()) {
			curPage = this.mPages.get(this.mPageIndex);
			if(!this.mPageToLeft) {
				if(this.mPageIndex + 1 < this.mPages.size()) {
					nextPage = this.mPages.get(this.mPageIndex + 1);
				}
				if(this.mPageIndex > 0) {
					prevPage = this.mPages.get(this.mPageIndex - 1);
				}
			} else {
				if(this.mPageIndex + 1 < this.mPages.size()) {
					prevPage = this.mPages.get(this.mPageIndex + 1);
				}
				if(this.mPageIndex > 0) {
					nextPage = this.mPages.get(this.mPageIndex - 1);
				}
			}
		}

		// delta is in screen pixels, so dividing by the scale keeps the content under the finger
		// at any zoom.
		Point newScrollPos = new Point(scrollPosBase.x - delta.x / this.mScale, scrollPosBase.y - delta.y / this.mScale);
		boolean shouldUpdateNearPagePos = false;
		ClippedBounds clippedBounds = new ClippedBounds();

		// A flip needs the horizontal move to exceed both 75 px and the vertical move times this
		// ratio; 1.0 means more sideways than vertical.
		float page_scroll_start_tan = 1.0f;		//smaller = sensitive
		float page_scroll_start = 75.0f * 1;	//smaller = sensitive	
		Context context;
		// These locals have the same names as fields. Inside this method the unqualified names
		// mean the locals, which hold the values passed to the access check; the field is read as
		// this.mPageIndex.
		int pageViewableType ;
		boolean mIsProWork ;
		int mWorksetId ;
		int mWorkId ;
		int mPageIndex ;
		if(this.mScrollMode == ScrollMode.IN_PAGE) {
			// Forward flip test. Example: page right 720 in a 720 view at scale 1 makes the
			// threshold 0, so a drag starting at x 0 with delta (-100, 30) passes, since -100 <
			// -30 and -100 < -75.
			if(canStartPaging && curPage != null && nextPage != null
					&& curPage.getRight() - this.getWidth() / this.mScale <= this.mScrollPosTouchStart.x
					&& delta.x < -page_scroll_start_tan * Math.abs(delta.y) && delta.x < -page_scroll_start) {	//toward the next page

				if (nextPage.getPageViewableType() == Page.PAGE_VIEWABLE_PREMIUM) {
					startWorkLastActivity(true);
					shouldUpdateNearPagePos = true;
					// A blocked or premium flip clips the position before the drag, so the page
					// does not move during the rest of the gesture.
					newScrollPos = this.clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				} else {
					 context = this.getContext();
					 pageViewableType = nextPage.getPageViewableType();
					 mIsProWork = this.mIsProWork;
					 mWorksetId = this.mWorksetId;
					 mWorkId = this.mWorkId;
					 mPageIndex = this.mPageIndex;
					// The page index on the right: index+1 normally, index-1 when reading right to
					// left.
					int pageIndex = !this.mPageToLeft ? mPageIndex + 1 : mPageIndex - 1;
					
					boolean isAllow = AccsessControlRedirector.onViewWorkContent(context, pageViewableType, "pageview", mIsProWork, mWorksetId, mWorkId, pageIndex);
					if (isAllow) {
						// The position is left unclipped here, so the drag carries straight into
						// the neighbour and later moves continue under TO_RIGHT_PAGE.
						this.mScrollMode = ScrollMode.TO_RIGHT_PAGE;
						shouldUpdateNearPagePos = true;
						Log.d(CLASSTAG, String.format("IN_PAGE -> TO_RIGHT_PAGE mPageIndex:%d", this.mPageIndex));
					} else {
						shouldUpdateNearPagePos = true;
						newScrollPos = this.clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
						Log.d(CLASSTAG, String.format("IN_PAGE: NEXT: mPageIndex:%d access blocked %d,%d", this.mPageIndex, (int)newScrollPos.x, (int)newScrollPos.y));
					}
				}
			} else if(canStartPaging && curPage != null && prevPage != null
					&& this.mScrollPosTouchStart.x <= curPage.getLeft()
					&& Math.abs(delta.y) * page_scroll_start_tan < delta.x && page_scroll_start < delta.x) {	//toward the previous page
				
				if (prevPage.getPageViewableType() == Page.PAGE_VIEWABLE_PREMIUM) {
					startWorkLastActivity(true);
					shouldUpdateNearPagePos = true;
					newScrollPos = this.clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				} else {
					 context = this.getContext();
					 pageViewableType = prevPage.getPageViewableType();
					 mIsProWork = this.mIsProWork;
					 mWorksetId = this.mWorksetId;
					 mWorkId = this.mWorkId;
					 mPageIndex = this.mPageIndex;
					 
					// The page index on the left: index-1 normally, index+1 when reading right to
					// left.
					int pageIndex = !this.mPageToLeft ? mPageIndex - 1 : mPageIndex + 1;
					boolean isAllow = AccsessControlRedirector.onViewWorkContent(context, pageViewableType, "pageview", mIsProWork, mWorksetId, mWorkId, pageIndex);
					if (isAllow) {
						this.mScrollMode = ScrollMode.TO_LEFT_PAGE;
						shouldUpdateNearPagePos = true;
						Log.d(CLASSTAG, "IN_PAGE -> TO_LEFT_PAGE");
					} else {
						shouldUpdateNearPagePos = true;
						newScrollPos = this.clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
						Log.d(CLASSTAG, String.format("IN_PAGE: PREV: access blocked %d,%d", (int)newScrollPos.x, (int)newScrollPos.y));
					}

				}
			} else {
				Log.d(CLASSTAG, String.format("IN_PAGE: SAME: %d,%d", (int)newScrollPos.x, (int)newScrollPos.y));
				// The same edge gesture toward the side that has no page beyond it, made on the
				// last metadata entry at least 4 s after the last time, runs
				// startWorkLastActivity(false) and holds the position. Reading left to right this
				// is a left drag at the right edge; right to left, a right drag at the left edge.
				if(canStartPaging && curPage != null &&
						((this.mPageToLeft && delta.x > Math.abs(delta.y) * page_scroll_start_tan && delta.x > page_scroll_start 
								&& this.mScrollPosTouchStart.x <= curPage.getLeft())
								|| (!this.mPageToLeft && delta.x < -page_scroll_start_tan * Math.abs(delta.y) && delta.x < -page_scroll_start
								&& curPage.getRight() - this.getWidth() / this.mScale <= this.mScrollPosTouchStart.x))
								
								&& (this.mPageIndex == this.mPageInfoList.size() - 1 && this.mLastPageCommentDisplayedTime + 4000 < System.currentTimeMillis())) {
					this.startWorkLastActivity(false);	//current page
					this.mLastPageCommentDisplayedTime = System.currentTimeMillis();
					newScrollPos = this.clipScrollPos(scrollPosBase, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				
				} else {
					// An ordinary in-page drag is kept inside the current page.
					newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				}
			}
		} else if(this.mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
			// The flip completes once the viewport reaches the right page (x at least its left, or
			// at least its right minus the viewport width) while still moving left. The index then
			// moves one step in reading order and listeners are told. Velocity is zeroed, the
			// scroll clamped to the new page with y not above 0 so it opens at the top, and the
			// load window shifts.
			if(nextPage != null && (nextPage.getRight() - this.getWidth() / this.mScale <= newScrollPos.x || nextPage.getLeft() <= newScrollPos.x) && delta.x < 0) {
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.RIGHT_PAGE), clippedBounds);
				this.mScrollMode = ScrollMode.IN_PAGE;
				if (!this.mPageToLeft) {
					++this.mPageIndex;
					if (delta.x > page_scroll_start
							&& (this.mPageIndex == this.mPageInfoList.size() - 1 && this.mLastPageCommentDisplayedTime + 4000 < System.currentTimeMillis())) {
						this.showLastPageComment();
					}
					if (this.mPageOpenedListener != null) {
						this.mPageOpenedListener.onPageOpened(this.mPageIndex, this.mViewerMode);
					}
				}else {
					--this.mPageIndex;
					if (this.mPageOpenedListener != null) {
						this.mPageOpenedListener.onPageOpened(this.mPageIndex, this.mViewerMode);
					}
				}
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				this.mScrollVel.x = 0.0f; this.mScrollVel.y = 0.0f;
				if(newScrollPos.y > 0.0f) {
					newScrollPos.y = 0;
				}
				shouldUpdateNearPagePos = true;
				this.loadUnloadPages();

				Log.d(CLASSTAG, String.format("TO_RIGHT_PAGE -> IN_PAGE; mPageIndex:%d next page %s", this.mPageIndex, Integer.toString(nextPage.getPageViewableType())));

			} else if(curPage != null && (newScrollPos.x <= curPage.getLeft() || newScrollPos.x <= curPage.getRight() - this.getWidth() / this.mScale) && 0 < delta.x) {
				// Moving back right while the viewport is still within the current page cancels
				// the flip without changing pages.
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				this.mScrollMode = ScrollMode.IN_PAGE;
				shouldUpdateNearPagePos = true;
				Log.d(CLASSTAG, String.format("TO_RIGHT_PAGE -> IN_PAGE; mPageIndex:%d same page %s", this.mPageIndex, Integer.toString(curPage.getPageViewableType())));
			} else {
				// While the flip is under way the scroll may range over both the current page and
				// the right page.
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE, ClipPage.RIGHT_PAGE), clippedBounds);
			}
		} else if(this.mScrollMode == ScrollMode.TO_LEFT_PAGE) {

			// Mirror of the right-hand flip: it completes when the viewport reaches the left page
			// while moving right, and the index steps back in reading order (or forward when
			// reading right to left).
			if(prevPage != null && (newScrollPos.x <= prevPage.getLeft() || newScrollPos.x <= prevPage.getRight() - this.getWidth() / this.mScale) && 0 < delta.x) {
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.LEFT_PAGE), clippedBounds);
				this.mScrollMode = ScrollMode.IN_PAGE;
				if (!this.mPageToLeft) {
					--this.mPageIndex;
					if(this.mPageOpenedListener != null) {
						this.mPageOpenedListener.onPageOpened(this.mPageIndex, this.mViewerMode);
					}
				} else {
					++this.mPageIndex;
					if (delta.x > page_scroll_start
							&& (this.mPageIndex == this.mPageInfoList.size() - 1 && this.mLastPageCommentDisplayedTime + 4000 < System.currentTimeMillis())) {
						this.showLastPageComment();
					}
					if (this.mPageOpenedListener != null) {
						this.mPageOpenedListener.onPageOpened(this.mPageIndex, this.mViewerMode);
					}
				}
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				this.mScrollVel.x = 0.0f; this.mScrollVel.y = 0.0f;
				if(newScrollPos.y > 0.0f) {
					newScrollPos.y = 0;
				}
				shouldUpdateNearPagePos = true;
				this.loadUnloadPages();
				Log.d(CLASSTAG, "TO_LEFT_PAGE -> IN_PAGE; prev page");
			} else if(curPage != null && (curPage.getRight() - this.getWidth() / this.mScale <= newScrollPos.x || curPage.getLeft() <= newScrollPos.x) && delta.x < 0) {
				// Moving back left while still within the current page cancels the backward flip.
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE), clippedBounds);
				this.mScrollMode = ScrollMode.IN_PAGE;
				shouldUpdateNearPagePos = true;
				Log.d(CLASSTAG, "TO_LEFT_PAGE -> IN_PAGE; same page");
			} else {
				// During a backward flip the scroll may range over the current page and the left
				// page.
				newScrollPos = this.clipScrollPos(newScrollPos, EnumSet.of(ClipPage.CUR_PAGE, ClipPage.LEFT_PAGE), clippedBounds);
			}
		}

		// The neighbours are repositioned after the scroll is set, relative to whichever page is
		// current now, so that the next drag finds them edge to edge with it.
		this.setScrollPos(newScrollPos.x, newScrollPos.y);
		if(shouldUpdateNearPagePos) {
			this.updateNearPagePos();
		}

		if(outClippedBounds != null) {
			outClippedBounds.left = clippedBounds.left;
			outClippedBounds.top = clippedBounds.top;
			outClippedBounds.right = clippedBounds.right;
			outClippedBounds.bottom = clippedBounds.bottom;
		}
	}

	//////////////////////////////////////////////////////////
	void setValue(int workId, int workSetId, WorkType workType, boolean isProWork, boolean isImageViewer, boolean pageToLeft, int pagePaddingTop, int pagePaddingBottom, boolean whiteBackground) {
		// Stores the work identity used by the access checks and listeners, and the layout flags.
		// The padding applies only to pages that ensurePage creates later, which is why setContent
		// calls removePages right after this.
		this.mIsProWork = isProWork;
		this.mIsImageViewer = isImageViewer;
		this.mWorksetId = workSetId;
		this.mWorkId = workId;
		this.mWorkType = workType;
		this.mPageToLeft = pageToLeft;
		this.mPagePaddingTop = pagePaddingTop;
		this.mPagePaddingBottom = pagePaddingBottom;
		this.mWhiteBackground = whiteBackground;
	}

	/**
	 * Images, UGC worksets and comics read right to left with no padding and a full white
	 * background. Novels read left to right with 20/40 padding and inset backgrounds.
	 */
	void setValueImage(WorkType workType) {
		this.setValue(0, 0, workType, false, true, true, 0, 0, true);
	}

	void setValueUgcWorkset(int workSetId, WorkType workType) {
		this.setValue(0, workSetId, workType, false, false, true, 0, 0, true);
	}

	void setValueUgcComic(int workId) {
		this.setValueComic(workId, 0, false);
	}

	void setValueProComic(int workId, int workSetId) {
		this.setValueComic(workId, workSetId, true);
	}

	void setValueComic(int workId, int workSetId, boolean isProWork) {
		this.setValue(workId, workSetId, WorkType.COMIC, isProWork, false, true, 0, 0, true);
	}

	void setValueUgcNovel(int workId) {
		this.setValueNovel(workId, 0, false);
	}

	void setValueProNovel(int workId, int workSetId) {
		this.setValueNovel(workId, workSetId, true);
	}

	void setValueNovel(int workId, int workSetId, boolean isProWork) {
		this.setValue(workId, workSetId, WorkType.NOVEL, isProWork, false, false, 20, 40, false);
	}

	//////////////////////////////////////////////////////////
	@Override
	public void setContentUgcWorkSet(int workSetId, final int startPageIndex, WorkType workType) {
		// Sets the flags, empties the pages, installs a downloader and then requests the page
		// list. The list arrives asynchronously; its renderer creates placeholders, picks the
		// start page, clips the scroll and loads the window around it.
		this.setValueUgcWorkset(workSetId, workType);
		//ぺージー一覧をダウンロードするときに、必ず前のぺージー一覧をクリアーない
		//そうしたら、ユザーに違うページーを見える
		this.removePages();

		// For URLs containing "api/android_p", a timed device key from MyUtil is appended before
		// the bitmap is downloaded.
		this.mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				if(pageIndex >= 0 && pageIndex < PageScrollView1.this.mPageInfoList.size()) {
					String url = PageScrollView1.this.mPageInfoList.get(pageIndex).get("image_url");
					if(url.indexOf("api/android_p") >= 0) {
						url += "&key=" + MyUtil.getTimedDeviceKey(null);
					}
					EstarAPI.DownloadBitmap.execute("", null, url, pageIndex, 0, new EstarAPI.DownloadBitmap.Renderer() {
						@Override
						public void render(Object obj, String _url, final int _pageIndex, int _width, Bitmap bmp) {
							
							// Makes sure the page exists before it is accessed, even if the list
							// was replaced while the download ran.
							PageScrollView1.this.ensurePage(_pageIndex);
							if(bmp != null) {
								// The bitmap is installed only if the page is still LOADING.
								// Otherwise it was unloaded or the content changed in the
								// meantime, and the bitmap is recycled.
								if(PageScrollView1.this.mPages.get(_pageIndex).getLoadStatus() == PageLoadStatus.LOADING) {
									// Fits the width, enlarging at most 2x. Example: a 360 px
									// bitmap in a 1080 px view wants 3x, is capped to 2x, comes
									// out 720 wide, and is centred by Page.draw. A short image is
									// also centred vertically by paddingTop.
									float scale = (float)PageScrollView1.this.getWidth() / bmp.getWidth();
									scale = Math.min(scale, 2);
									float paddingTop = 0;
									if(bmp.getHeight() * scale < PageScrollView1.this.getHeight()) {
										paddingTop = (int)((PageScrollView1.this.getHeight() - bmp.getHeight() * scale) / 2.0f);
									}
									
									PageScrollView1.this.mPages.get(_pageIndex).setBitmap(0, bmp, scale, null, paddingTop);
									
									PageScrollView1.this.updateNearPagePos();
									PageScrollView1.this.invalidate();
									// LOADED is set only after the element and neighbour positions
									// are in place; onDraw hides the overlay once the current page
									// reaches it.
									PageScrollView1.this.mPages.get(_pageIndex).setLoadStatus(PageLoadStatus.LOADED);

									// onPageOpened fires from here only when the current page
									// finishes loading; neighbours load silently.
									if(_pageIndex == PageScrollView1.this.mPageIndex) {
										if(PageScrollView1.this.mPageOpenedListener != null) {
											PageScrollView1.this.mPageOpenedListener.onPageOpened(PageScrollView1.this.mPageIndex, PageScrollView1.this.mViewerMode);
										}
									}
								} else {
									bmp.recycle();
								}
							} else {
								// A failed download returns the page to UNLOADED, so the next
								// loadUnloadPages call requests it again.
								PageScrollView1.this.mPages.get(_pageIndex).setLoadStatus(PageLoadStatus.UNLOADED);
							}
						}
					});
				}
			}
		}; 

		EstarAPI.GetUgcWorkSetPageList.execute("", startPageIndex, workSetId, CLASSTAG, new EstarAPI.GetUgcWorkSetPageList.Renderer() {
			@Override
			public void render(Object obj, int workSetId, StringMapArray pageList) {
				PageScrollView1.this.mPageInfoList = pageList;

				if(pageList.size() > 0) {
					PageScrollView1.this.ensurePage(pageList.size() - 1);
				}

				// The start index comes back through obj. An out-of-range value is ignored, so the
				// view stays on page 0 as set by removePages.
				int _startPageIndex = (Integer) obj;
				if(_startPageIndex >= 0 && _startPageIndex < PageScrollView1.this.mPageInfoList.size()) {
					PageScrollView1.this.mPageIndex = _startPageIndex;
				}
				// The scroll is clipped to the new current page before the window is loaded.
				PageScrollView1.this.mScrollPos = PageScrollView1.this.clipScrollPos(PageScrollView1.this.mScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
				PageScrollView1.this.setScrollPos(PageScrollView1.this.mScrollPos.x, PageScrollView1.this.mScrollPos.y);
				PageScrollView1.this.loadUnloadPages();
			}
		});
	}

	@Override
	public void setContentProEssayNovel(final int workId, int startPageInWorkset, int worksetId) {
		// Same flow as the other setContent methods, except that each page's text is fetched per
		// page by work_id and page_no.
		this.setValueProNovel(workId, worksetId);
		//ぺージー一覧をダウンロードするときに、必ず前のぺージー一覧をクリアーない
		//そうしたら、ユザーに違うページーを見える
		this.removePages();

		this.mPageDownloader = new PageScrollView.PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				// Requests page page_no - 1, floored at -1. An entry with work_id 0 sends no
				// request, so that page stays LOADING.
				StringMap pageInfo = PageScrollView1.this.mPageInfoList.get(pageIndex);
				int workId = pageInfo.getInt("work_id");
				if(workId != 0) {
					EstarAPI.GetProEssayNovelPageInfo.execute("", null, workId, Math.max(-1, pageInfo.getInt("page_no") - 1), new PageScrollView1ProEssayNovelPageInfoRenderer(PageScrollView1.this, pageIndex));
				}
			}
		};

		class ProEssayNovelPageListRenderer implements EstarAPI.GetProEssayNovelPageList.Renderer {
			@Override
			public void render(Object obj, int workId, StringMapArray pageList) {
				PageScrollView1.this.mPageInfoList = pageList;

				if(pageList.size() > 0) {
					PageScrollView1.this.ensurePage(pageList.size() - 1);
				}

				// A start of 0 or less selects the first entry whose work_id matches this work.
				// Otherwise the start is clamped into range. Example: 10 entries and a start of 15
				// give index 9.
				int _startPageInWorkset = (Integer) obj;
				if(_startPageInWorkset <= 0) {
					int _pageIndex = 0;
					for(StringMap m : PageScrollView1.this.mPageInfoList) {
						if(m.getInt("work_id") == workId) {
							PageScrollView1.this.mPageIndex = _pageIndex;
							break;
						}
						++_pageIndex;
					}
				} else {
					PageScrollView1.this.mPageIndex = Math.max(0, Math.min(PageScrollView1.this.mPageInfoList.size() - 1, _startPageInWorkset));
				}

				PageScrollView1.this.mScrollPos = PageScrollView1.this.clipScrollPos(PageScrollView1.this.mScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
				PageScrollView1.this.setScrollPos(PageScrollView1.this.mScrollPos.x, PageScrollView1.this.mScrollPos.y);
				PageScrollView1.this.loadUnloadPages();
			}
		}
		EstarAPI.GetProEssayNovelPageList.execute("", startPageInWorkset, workId, this.mWorksetId, CLASSTAG, new ProEssayNovelPageListRenderer());
	}

	@Override
	public void setContentUgcEssayNovel(final int workId, final int startPageIndex) {
		// The page list for a UGC novel is built locally from the page count in the response
		// rather than taken from a list.
		this.setValueUgcNovel(workId);
		//ぺージー一覧をダウンロードするときに、必ず前のぺージー一覧をクリアーない
		//そうしたら、ユザーに違うページーを見える
		this.removePages();

		this.mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(int pageIndex) {
				int workId = PageScrollView1.this.mPageInfoList.get(pageIndex).getInt("work_id");
				EstarAPI.GetUgcEssayNovelPageInfo.execute("", null, workId, pageIndex, new PageScrollView1UgcEssayNovelPageInfoRenderer(PageScrollView1.this));
			}
		};

		class UgcEssayNovelPageListRenderer implements EstarAPI.GetUgcEssayNovelPageList.Renderer {
			@Override
			public void render(Object obj, int workId, String subject, int pageNumAll, int viewablePageNo, int pageViewableType) {
				PageScrollView1.this.mPageInfoList = new StringMapArray();
				// Pages before viewablePageNo are marked visible (0) and the rest get the
				// response's type. Example: 5 pages, viewablePageNo 2 and type 2 give types 0, 0,
				// 2, 2, 2.
				for(int i = 0; i < pageNumAll; ++i) {
					StringMap m = new StringMap();
					m.put("page_idx", String.valueOf(i));
					m.put("page_no", String.valueOf(i + 1));
					m.put("page_viewable_type", String.valueOf(i < viewablePageNo ? 0 : pageViewableType));
					m.put("subject", subject);
					m.put("work_id", String.valueOf(workId));
					PageScrollView1.this.mPageInfoList.add(m);
				}

				if(PageScrollView1.this.mPageInfoList.size() > 0) {
					PageScrollView1.this.ensurePage(PageScrollView1.this.mPageInfoList.size() - 1);
				}

				int _startPageIndex = (Integer) obj;
				if(_startPageIndex >= 0 && _startPageIndex < PageScrollView1.this.mPageInfoList.size()) {
					PageScrollView1.this.mPageIndex = _startPageIndex;
				}

				PageScrollView1.this.mScrollPos = PageScrollView1.this.clipScrollPos(PageScrollView1.this.mScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
				PageScrollView1.this.setScrollPos(PageScrollView1.this.mScrollPos.x, PageScrollView1.this.mScrollPos.y);
				PageScrollView1.this.loadUnloadPages();
			}
		}
		EstarAPI.GetUgcEssayNovelPageList.execute("", startPageIndex, workId, CLASSTAG, new UgcEssayNovelPageListRenderer());
	}

	@Override
	public void setContentProComic(final int workId, final int startPageInWorkset, final int worksetId) {
		// Pro comics fit the whole page into the view, not just its width.
		this.setValueProComic(workId, worksetId);
		//ぺージー一覧をダウンロードするときに、必ず前のぺージー一覧をクリアーない
		//そうしたら、ユザーに違うページーを見える
		this.removePages();

		this.mPageDownloader = new PageScrollView.PageDownloader()  {
			@Override
			public void downloadPage(final int pageInWorkset) {
				if(pageInWorkset >= 0 && pageInWorkset < PageScrollView1.this.mPageInfoList.size()) {
					String url = PageScrollView1.this.mPageInfoList.get(pageInWorkset).get("image_url");
					if(url.indexOf("api/android_p") >= 0) {
						url += "&key=" + MyUtil.getTimedDeviceKey(null);
					}
					
					EstarAPI.DownloadBitmap.execute("", null, url, pageInWorkset, 0, new EstarAPI.DownloadBitmap.Renderer() {
						@Override
						public void render(Object obj, String _url, final int _pageIndex, int _width, Bitmap bmp) {
							PageScrollView1.this.ensurePage(_pageIndex);
							if(bmp != null) {
								if(PageScrollView1.this.mPages.get(_pageIndex).getLoadStatus() == PageLoadStatus.LOADING) {
									// Uses the smaller of the width and height ratios, so the page
									// fits entirely. Example: 1000x1500 in 720x1280 gives 0.72 and
									// 100 px of padding above.
									float scale = Math.min((float)PageScrollView1.this.getWidth() / bmp.getWidth(), (float)PageScrollView1.this.getHeight() / bmp.getHeight());
									float paddingTop = 0;

									if(bmp.getHeight() * scale < PageScrollView1.this.getHeight()) {
										paddingTop = (int)((PageScrollView1.this.getHeight() - bmp.getHeight() * scale) / 2.0f);
									}
									
									PageScrollView1.this.mPages.get(_pageIndex).setBitmap(0, bmp, scale, null, paddingTop);
									
									PageScrollView1.this.updateNearPagePos();
									PageScrollView1.this.invalidate();
									PageScrollView1.this.mPages.get(_pageIndex).setLoadStatus(PageLoadStatus.LOADED);


									if(_pageIndex == PageScrollView1.this.mPageIndex) {
										if(PageScrollView1.this.mPageOpenedListener != null) {
											PageScrollView1.this.mPageOpenedListener.onPageOpened(PageScrollView1.this.mPageIndex, PageScrollView1.this.mViewerMode);
										}
									}
								} else {
									bmp.recycle();
								}
							} else {
								PageScrollView1.this.mPages.get(_pageIndex).setLoadStatus(PageLoadStatus.UNLOADED);
							}
						}
					});
				}
			}
		};

		EstarAPI.GetProComicPageList.execute("", startPageInWorkset, workId, this.mWorksetId, CLASSTAG, new EstarAPI.GetProComicPageList.Renderer() {
			@Override
			public void render(Object obj, int workId, StringMapArray summaryList) {
				PageScrollView1.this.mPageInfoList = summaryList;

				if(summaryList.size() > 0) {
					PageScrollView1.this.ensurePage(summaryList.size() - 1);
				}

				int _startPageIndex = (Integer) obj;
				// As for pro novels: a start of 0 or less selects the page of this work_id,
				// otherwise the start is clamped.
				if(_startPageIndex <= 0) {
					int _pageIndex = 0;
					for(StringMap m : PageScrollView1.this.mPageInfoList) {
						if(m.getInt("work_id") == workId) {
							PageScrollView1.this.mPageIndex = _pageIndex;
							break;
						}
						++_pageIndex;
					}
				} else {
					PageScrollView1.this.mPageIndex = Math.max(0, Math.min(PageScrollView1.this.mPageInfoList.size() - 1, _startPageIndex));
				}

				PageScrollView1.this.mScrollPos = PageScrollView1.this.clipScrollPos(PageScrollView1.this.mScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
				PageScrollView1.this.setScrollPos(PageScrollView1.this.mScrollPos.x, PageScrollView1.this.mScrollPos.y);
				PageScrollView1.this.loadUnloadPages();
			}
		});
	}

	@Override
	public void setContentImage(String img_url, WorkType workType) {
		// Shows a single image from a URL-decoded address as page 0. If decoding throws, the entry
		// has no image_url.
		this.setValueImage(workType);

		//ぺージー一覧をダウンロードするときに、必ず前のぺージー一覧をクリアーない
		//そうしたら、ユザーに違うページーを見える
		this.removePages();

		this.mPageInfoList = new StringMapArray();
		StringMap pageInfo = new StringMap();
		try {
			String url = URLDecoder.decode(img_url, "UTF-8");
			pageInfo.put("image_url", url);
		} catch(Exception _ex) {
		}
		this.mPageInfoList.add(pageInfo);

		this.mPageIndex = 0;
		this.mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				if(pageIndex >= 0 && pageIndex < PageScrollView1.this.mPageInfoList.size()) {
					final String url = PageScrollView1.this.mPageInfoList.get(pageIndex).get("image_url");
					// No device key is appended for a plain image URL.
					EstarAPI.DownloadBitmap.execute("", null, url, pageIndex, 0, new EstarAPI.DownloadBitmap.Renderer() {
						@Override
						public void render(Object obj, String url, final int pageIndex, int width, Bitmap bmp) {
							PageScrollView1.this.ensurePage(pageIndex);
							if(bmp != null) {
								if(PageScrollView1.this.mPages.get(pageIndex).getLoadStatus() == PageLoadStatus.LOADING) {
									float scale = (float)PageScrollView1.this.getWidth() / bmp.getWidth();
									scale = Math.min(scale, 2);

									float paddingTop = 0;
									if(bmp.getHeight() * scale < PageScrollView1.this.getHeight()) {
										paddingTop = (int)((PageScrollView1.this.getHeight() - bmp.getHeight() * scale) / 2.0f);
									}

									PageScrollView1.this.mPages.get(pageIndex).setBitmap(0, bmp, scale, null, paddingTop);

									PageScrollView1.this.updateNearPagePos();
									PageScrollView1.this.invalidate();
									PageScrollView1.this.mPages.get(pageIndex).setLoadStatus(PageLoadStatus.LOADED);

									if(pageIndex == PageScrollView1.this.mPageIndex) {
										if(PageScrollView1.this.mPageOpenedListener != null) {
											PageScrollView1.this.mPageOpenedListener.onPageOpened(PageScrollView1.this.mPageIndex, PageScrollView1.this.mViewerMode);
										}
									}
								} else {
									bmp.recycle();
								}
							} else {
								PageScrollView1.this.mPages.get(pageIndex).setLoadStatus(PageLoadStatus.UNLOADED);
							}
						}
					});
				}
			}
		};

		// The pages are still empty here after removePages, so clipping finds no current page and
		// returns (0,0), which resets the scroll to the origin before page 0 is created.
		this.mScrollPos = this.clipScrollPos(this.mScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
		this.setScrollPos(this.mScrollPos.x, this.mScrollPos.y);
		this.ensurePage(0);
		this.loadUnloadPages();
	}


	@Override
	public void setContentUgcComic(final int workId, final int startPageIndex, final boolean fpViewerMode) {
		// The requested FP viewer mode is sent with the list request. Switching modes is disabled
		// until the response reports whether it is allowed.
		this.setValueUgcComic(workId);
		//ぺージー一覧をダウンロードするときに、必ず前のぺージー一覧をクリアーない
		//そうしたら、ユザーに違うページーを見える
		this.removePages();
		this.mReqFpViewerMode = fpViewerMode;

		this.mPageDownloader = new PageDownloader() {
			@Override
			public void downloadPage(final int pageIndex) {
				if(pageIndex >= 0 && pageIndex < PageScrollView1.this.mPageInfoList.size()) {
					String url = PageScrollView1.this.mPageInfoList.get(pageIndex).get("image_url");
					if(url.indexOf("api/android_p") >= 0) {
						url += "&key=" + MyUtil.getTimedDeviceKey(null);
					}

					EstarAPI.DownloadBitmap.execute("", null, url, pageIndex, 0, new EstarAPI.DownloadBitmap.Renderer() {
						@Override
						public void render(Object obj, String _url, final int _pageIndex, int _width, Bitmap bmp) {
							PageScrollView1.this.ensurePage(_pageIndex);
							if(bmp != null) {
								if(PageScrollView1.this.mPages.get(_pageIndex).getLoadStatus() == PageLoadStatus.LOADING) {
									float scale = (float)PageScrollView1.this.getWidth() / bmp.getWidth();
									scale = Math.min(scale, 2);
									float paddingTop = 0;
									if(bmp.getHeight() * scale < PageScrollView1.this.getHeight()) {
										paddingTop = (int)((PageScrollView1.this.getHeight() - bmp.getHeight() * scale) / 2.0f);
									}
									PageScrollView1.this.mPages.get(_pageIndex).setBitmap(0, bmp, scale, null, paddingTop);

									PageScrollView1.this.updateNearPagePos();
									PageScrollView1.this.invalidate();
									PageScrollView1.this.mPages.get(_pageIndex).setLoadStatus(PageLoadStatus.LOADED);

									if(_pageIndex == PageScrollView1.this.mPageIndex) {
										if(PageScrollView1.this.mPageOpenedListener != null) {
											PageScrollView1.this.mPageOpenedListener.onPageOpened(PageScrollView1.this.mPageIndex, PageScrollView1.this.mViewerMode);
										}
									}
								} else {
									bmp.recycle();
								}
							} else {
								PageScrollView1.this.mPages.get(_pageIndex).setLoadStatus(PageLoadStatus.UNLOADED);
							}
						}
					});
				}
			}
		};
		this.mCanChangeViewerMode = false;

		EstarAPI.GetUgcComicPageList.execute("", startPageIndex, workId, CLASSTAG, this.mReqFpViewerMode, new EstarAPI.GetUgcComicPageList.Renderer() {
			@Override
			public void render(Object obj, int workId, StringMapArray pageList, ViewerMode vm, boolean canChangeViewer) {

				PageScrollView1.this.mPageInfoList = pageList;

				if(pageList.size() > 0) {
					PageScrollView1.this.ensurePage(pageList.size() - 1);
				}

				int _startPageIndex = (Integer) obj;
				if(_startPageIndex >= 0 && _startPageIndex < PageScrollView1.this.mPageInfoList.size()) {
					PageScrollView1.this.mPageIndex = _startPageIndex;
				}

				PageScrollView1.this.mScrollPos = PageScrollView1.this.clipScrollPos(PageScrollView1.this.mScrollPos, EnumSet.of(ClipPage.CUR_PAGE), null);
				PageScrollView1.this.setScrollPos(PageScrollView1.this.mScrollPos.x, PageScrollView1.this.mScrollPos.y);

				// The viewer mode from the response is set before the window loads, so
				// onPageOpened during loading reports the right mode.
				PageScrollView1.this.mViewerMode = vm;
				PageScrollView1.this.loadUnloadPages();

				PageScrollView1.this.mCanChangeViewerMode = canChangeViewer;
				// Once mode switching is allowed, a hint toast is shown, worded according to
				// whether the mode is FP; the flag keeps it from appearing again on this view.
				if((PageScrollView1.this.mCanChangeViewerMode)&&(!PageScrollView1.this.mFinishShowViewerChangeMessage)) {
					if(PageScrollView1.this.mViewerMode == ViewerMode.FP)
						MyUtil.showLongToast(getContext(), "端末のメニューボタンから全体表示にできます");
					else
						MyUtil.showLongToast(getContext(), "端末のメニューボタンからコマ表示にできます");
					PageScrollView1.this.mFinishShowViewerChangeMessage = true;
				}
			}
		});
	}


	@Override
	public void setIsCompletedWork(boolean compleated) {
		this.mIsCompletedWork = compleated;
	}

	@Override
	public void setLastPageComment(String comment) {
		this.mLastPageComment = comment;
		
	}
	@Override
	public void setWorkSubject(String subject) {
		this.mWorkSubject = subject;
		
	}

	@Override
	public void setCoverImageURL(String url) {
		
	}

	/**
	 * Jumps to a page by index and reloads the window around it; an index out of range is ignored.
	 * The scroll position is left as it was.
	 */
	@Override
	public void setCurrentPageIndex(int pageIndex) {
		if(this.mPageInfoList != null && pageIndex >= 0 &&  pageIndex < this.mPageInfoList.size()) {
			this.mPageIndex = pageIndex;
			this.loadUnloadPages();
			this.invalidate();
		}
	}

	
	/**
	 * A premium page opens startWorkLastActivity(true) instead of navigating. Any other page must
	 * pass the access check before the jump.
	 */
	@Override
	public void setCurrentPageIndex(int pageIndex, boolean checkPermision) {
		if (MyUtil.parseInt(this.mPageInfoList.get(pageIndex).get("page_viewable_type")) == PageScrollView1.Page.PAGE_VIEWABLE_PREMIUM) {
			this.startWorkLastActivity(true);
		} else {
			boolean isAllow = AccsessControlRedirector.onViewWorkContent(getContext(), MyUtil.parseInt(this.mPageInfoList.get(pageIndex).get("page_viewable_type")), "pageview", this.mIsProWork,
					this.mWorksetId, this.mWorkId, pageIndex);
			if(isAllow){
				this.setCurrentPageIndex(pageIndex);
			}
		}
		
	}

	@Override
	public int getCurrentPageIndex() {
		return this.mPageIndex;
	}

	@Override
	public int getCurrentPageCount() {
		return this.mPages != null ? this.mPages.size() : 0;
	}

	/**
	 * Writes the scroll position (truncated) to pos and the current page's rectangle to bounds.
	 * During a flip, bounds grows to include the neighbour being entered. Returns the zoom. pos
	 * needs at least 2 slots and bounds 4.
	 */
	@Override
	public float getCurrentScrollCoords(int[] pos, int[] bounds) {
		if(this.mScrollPos != null) {
			pos[0] = (int)this.mScrollPos.x;
			pos[1] = (int)this.mScrollPos.y;
		} else {
			pos[0] = 0;
			pos[1] = 0;
		}

		Page curPage = null, nextPage = null, prevPage = null;
		if(this.mPageIndex >= 0 && this.mPageIndex < this.mPages.size()) {
			curPage = this.mPages.get(this.mPageIndex);
			if(!this.mPageToLeft) {
				if(this.mPageIndex + 1 < this.mPages.size()) {
					nextPage = this.mPages.get(this.mPageIndex + 1);
				} else {
					nextPage = null;
				}
				if(this.mPageIndex > 0) {
					prevPage = this.mPages.get(this.mPageIndex - 1);
				} else {
					prevPage = null;
				}
			} else {
				if(this.mPageIndex + 1 < this.mPages.size()) {
					prevPage = this.mPages.get(this.mPageIndex + 1);
				} else {
					prevPage = null;
				}
				if(this.mPageIndex > 0) {
					nextPage = this.mPages.get(this.mPageIndex - 1);
				} else {
					nextPage = null;
				}
			}
		}

		if(curPage != null) {
			bounds[0] = (int)curPage.getLeft();
			bounds[1] = (int)curPage.getTop();
			bounds[2] = (int)curPage.getRight();
			bounds[3] = (int)curPage.getBottom();
		} else {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
		}

		if(this.mScrollMode == ScrollMode.IN_PAGE) {
			//nothing to do
		} else if(this.mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
			if(nextPage != null) {
				bounds[0] = Math.min(bounds[0], (int)nextPage.getLeft());
				bounds[1] = Math.min(bounds[1], (int)nextPage.getTop());
				bounds[2] = Math.max(bounds[2], (int)nextPage.getRight());
				bounds[3] = Math.max(bounds[3], (int)nextPage.getBottom());
			}
		} else if(this.mScrollMode == ScrollMode.TO_LEFT_PAGE) {
			if(prevPage != null) {
				bounds[0] = Math.min(bounds[0], (int)prevPage.getLeft());
				bounds[1] = Math.min(bounds[1], (int)prevPage.getTop());
				bounds[2] = Math.max(bounds[2], (int)prevPage.getRight());
				bounds[3] = Math.max(bounds[3], (int)prevPage.getBottom());
			}
		}

		return this.mScale;
	}

	////////////////
	private void showMenu(boolean show) {
		if(this.mShowMenuListener != null) {
			this.mShowMenuListener.onShowMenu(show);
		}
	}

	/**
	 * Records the time first so the 4 s gap starts now, shows a toast with the last-page comment
	 * on a new line when there is one, and opens the menu 2.5 s later.
	 */
	private void showLastPageComment() {
		this.mLastPageCommentDisplayedTime = System.currentTimeMillis();
		MyUtil.showToast(this.getContext(), "最終ページです" +
					((mLastPageComment != null && mLastPageComment.length() > 0) ? "\n" + mLastPageComment : ""));
		this.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PageScrollView1.this.showMenu(true);
			}
		}, 2500);
	}

	@Override
	public void startView(boolean bool) {
		
	}

	@Override
	public int getCurrentPageElementIndex() {

		return 0;
	}

	/**
	 * Reads from the current page; mPageIndex must point at an existing page.
	 */
	@Override
	public int getCurrentPageNovelPageId() {
		return mPages.get(mPageIndex).getNovelPageId();
	}

	@Override
	public boolean isCaptureNovelPage() {
		return mPages.get(mPageIndex).isCapturePage();
	}

}
