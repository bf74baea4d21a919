/*
 * Draws a two-up spread of page elements (koma) with zoom, and animates a page turn by drawing a
 * folding sheet over the spread. onDraw picks the koma for the left half, the right half and the
 * two faces of a turning sheet from the scroll mode and mPageToLeft, draws the halves and a centre
 * line, then hands the sheet to MovingPage. MovingPage needs setV before draw: setV clamps the
 * drag vector, getPageEdge turns it into fold-line endpoints, and draw composites front, shadow
 * and back faces in offscreen bitmaps. If a half is missing or not loaded, a dimmed overlay with
 * an animated loading bitmap is shown and the listener is told. updateNearPagePos lines up
 * neighbouring koma horizontally around the current one.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;

public class PageScrollView3 extends PageScrollView2 {
	/**
	 * The zoomed content is drawn between save and restore, so the loading overlay drawn after
	 * restore is unscaled and unshifted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 拡大縮小
		canvas.save();
		canvas.scale(mScale, mScale);

		// Scale is applied before translate, so the offset is in unscaled units: with mScale 2,
		// mScrollPos.x 300 and mScrollPosPageStart 100, the content moves 200 units, which is 400
		// screen pixels; at scale 1 or below no scroll offset is applied.
		if (mScale > 1) {
			if (mScrollMode == ScrollMode.IN_PAGE) {
				// 拡大縮小時に移動
				canvas.translate(-mScrollPos.x + mScrollPosPageStart, -mScrollPos.y);
			}
			else {
				// ページめくり移動
				canvas.translate(-mScrollPosPageMv.x + mScrollPosPageStart, -mScrollPosPageMv.y);
			}
		}

		// Stays true when the page index is out of range or the page is null, so the overlay is
		// shown.
		boolean isLoading = true;
		// A negative element index is first set, then the next test is repeated, so drawing can go
		// ahead in the same frame.
		if (mPageIndex >= 0 && mPageIndex < mPages.size() && mPages.get(mPageIndex) != null
				&& mPageElementIndex < 0) {
			setFirstPageElementIndex();
		}
		if (mPageIndex >= 0 && mPageIndex < mPages.size() && mPages.get(mPageIndex) != null
				&& mPageElementIndex >= 0) {
			KomaNo LeftKomaNo;
			KomaNo RightKomaNo;
			KomaNo MvKomaLeft = null, MvKomaRight = null;
			// At rest (x at page start) or when scrolling inside a page, the current koma and its
			// next fill the spread. During a turn there are four koma: the two fixed halves and
			// the front and back faces of the turning sheet.
			if (!mPageToLeft) {
				if (mScrollPos.x == mScrollPosPageStart || mScrollMode == ScrollMode.IN_PAGE) {
					LeftKomaNo = new KomaNo(mPageIndex, mPageElementIndex);
					RightKomaNo = getNext(LeftKomaNo);
				} else {
					// Going forward from current koma A, the sheet's faces are next(A) and
					// next(next(A)), and the koma after those is shown on the right.
					if (mScrollMode == ScrollMode.TO_RIGHT_PAGE) {
						LeftKomaNo = new KomaNo(mPageIndex, mPageElementIndex);
						MvKomaLeft = getNext(LeftKomaNo);
						MvKomaRight = getNext(MvKomaLeft);
						RightKomaNo = getNext(MvKomaRight);
					} else {
						// This uses the field LeftKomaNo, not the local of the same name, as the
						// sheet's right face, and works outward with getPrev and getNext.
						MvKomaRight = this.LeftKomaNo;
						MvKomaLeft = getPrev(MvKomaRight);
						LeftKomaNo = getPrev(MvKomaLeft);
						RightKomaNo = getNext(MvKomaRight);
					}
				}
			} else {
				if (mScrollPos.x == mScrollPosPageStart || mScrollMode == ScrollMode.IN_PAGE) {
					RightKomaNo = new KomaNo(mPageIndex, mPageElementIndex);
					LeftKomaNo = getNext(RightKomaNo);
				} else {
					if (mScrollMode == ScrollMode.TO_LEFT_PAGE) {
						RightKomaNo = this.LeftKomaNo;
						MvKomaRight = getNext(RightKomaNo);
						MvKomaLeft = getNext(MvKomaRight);
						LeftKomaNo = getNext(MvKomaLeft);
					} else {
						MvKomaLeft = new KomaNo(mPageIndex, mPageElementIndex);
						LeftKomaNo = getNext(MvKomaLeft);
						MvKomaRight = getPrev(MvKomaLeft);
						RightKomaNo = getPrev(MvKomaRight);
					}
				}
			}
			float HalfWidth = getWidth() * 0.5f;
			isLoading = false;
			// Each half is judged on its own: a missing koma or an owning page not LOADED marks
			// the frame as loading, but the other half is still drawn.
			if (!hasElement(mPages, LeftKomaNo) ||
					mPages.get(LeftKomaNo.getPageIndex()).mLoadStatus != PageLoadStatus.LOADED) {
				isLoading = true;
			} else {
				PageElement Element = getElement(mPages, LeftKomaNo);
				Element.draw(canvas, 0, 0);
			}
			if (!hasElement(mPages, RightKomaNo)
					|| mPages.get(RightKomaNo.getPageIndex()).mLoadStatus != PageLoadStatus.LOADED) {
				isLoading = true;
			} else {
				PageElement Element = getElement(mPages, RightKomaNo);
				Element.draw(canvas, HalfWidth, 0);
			}

			Paint p = new Paint();
			p.setARGB(255, 220, 220, 220);
			p.setStrokeWidth(2);
			canvas.drawLine(HalfWidth, 0, HalfWidth, getHeight(), p);

			// At either end of the sequence a face may have no element; then no turning sheet is
			// drawn.
			if (MvKomaLeft != null && MvKomaRight != null && hasElement(mPages, MvKomaLeft)
					&& hasElement(mPages, MvKomaRight)) {
				MovingPage mp = new MovingPage(mPages.get(MvKomaLeft.getPageIndex()).mElements
						.get(MvKomaLeft.getPageElementIndex()), mPages.get(MvKomaRight.getPageIndex()).mElements
						.get(MvKomaRight.getPageElementIndex()));
				// The drag vector is the negative scroll offset from page start: scrolling 150
				// past the start gives v.x = -150.
				mp.setV(new Point(-mScrollPos.x + mScrollPosPageStart, -mScrollPos.y));
				mp.draw(canvas);
			}
		}

		// 拡大縮小を戻す
		canvas.restore();

		if (isLoading) {
			canvas.drawARGB(0x4c, 0, 0, 0);
			// The frame is picked by the counter modulo the array length; each resource is decoded
			// once and then taken from mLoadingBitmaps.
			int resId = loadingBitmapRes[mProgressAnimCnt % loadingBitmapRes.length];
			Bitmap bmp = mLoadingBitmaps.get(resId);
			if (bmp == null) {
				bmp = ((BitmapDrawable) getContext().getResources().getDrawable(resId)).getBitmap();
				mLoadingBitmaps.put(resId, bmp);
			}
			// Centred horizontally with its top at height / 2.618, e.g. about 382 on a 1000 px
			// view.
			canvas.drawBitmap(bmp, (getWidth() - bmp.getWidth()) / 2, getHeight() / 2.618f,
					new Paint());
			// Called on every frame: true while loading, false otherwise.
			if (mShowPingErrMsgListener != null) {
				mShowPingErrMsgListener.onShowPingErrMsg(true);
			}
		} else {
			if (mShowPingErrMsgListener != null) {
				mShowPingErrMsgListener.onShowPingErrMsg(false);
			}
		}
	}

	/**
	 * Holds the two faces of the turning sheet; setV must run before draw, because draw reads v.
	 */
	public class MovingPage {
		PageElement LeftPage;
		PageElement RightPage;

		public MovingPage(PageElement LeftPage, PageElement RightPage) {
			this.LeftPage = LeftPage;
			this.RightPage = RightPage;
		}

		/**
		 * Endpoints of the fold line and of the edge that stays still; toString prints only four
		 * of the six values.
		 */
		public class PageEdge {
			float right_edge_height = 0;
			float right_edge_width = 0;

			float left_edge_width = 0;
			float left_edge_height = 0;

			float no_move_edge_width = 0;
			float no_move_edge_height = 0;

			@Override
			public String toString() {
				return "(" + right_edge_height + "," + right_edge_width + "," + left_edge_width + "," + left_edge_height
						+ ")";
			}
		}

		Point v;

		/**
		 * The moving corner is chosen by the signs of v (x >= 0 gives x 0, else W; y >= 0 gives y
		 * 0, else H). The dragged corner is kept within W of the opposite corner on the same edge.
		 * Example with W 400 and v (-900,0): corner (400,0) moves to (-500,0), which is 500 from
		 * (0,0), so it is clamped to (-400,0) and v becomes (-800,0).
		 */
		public void setV(Point v) {
			float W = getWidth() * 0.5f * mScale;
			float H = getHeight() * mScale;
			Point mvEdge = null;
			if (v.x >= 0) {
				if (v.y >= 0) {
					mvEdge = new Point(0, 0);
				} else {
					mvEdge = new Point(0, H);
				}
			} else {
				if (v.y >= 0) {
					mvEdge = new Point(W, 0);
				} else {
					mvEdge = new Point(W, H);
				}
			}

			Point pinchEdge = new Point(W - mvEdge.x, mvEdge.y);
			if (Point.getDistance(Point.Sum(mvEdge, v), pinchEdge) > W) {
				Point dv = Point.Sum(Point.Sum(mvEdge, v), Point.Multiplication(pinchEdge, -1f));
				v = Point
						.Sum(Point.Sum(Point.Multiplication(dv, W / dv.Absolute()), pinchEdge), Point.Multiplication(
								mvEdge, -1f));
			}

			this.v = v;
		}

		/**
		 * v is first folded so that x >= 0 and y <= 0. The line through v/2 in the direction
		 * returned by getVertical is met with y = 0 (left_edge_width) and x = 0
		 * (right_edge_height, offset by view height). The results are then mirrored back by the
		 * original signs.
		 */
		private PageEdge getPageEdge(Point v) {
			PageEdge pe = new PageEdge();
			float vy = v.y;
			float vx = v.x;
			float W = getWidth() * 0.5f;
			float H = getHeight();
			if (v.x <= 0) // xは正の向きにそろえる
			{
				vx = -v.x;
			}
			if (v.y > 0) // yは負の向きにそろえる
			{
				vy = -v.y;
			}

			Point vv = new Point(vx, vy).getVertical();

			// These guards keep the division by a zero component from happening; the crossing is
			// taken as half of v.
			if (vv.y == 0) {
				pe.left_edge_width = 0.5f * vx;
			} else {
				pe.left_edge_width = (vx - vv.x / vv.y * vy) * 0.5f;
			}
			if (vv.x == 0) {
				pe.right_edge_height = 0.5f * vy + getHeight();
			} else {
				pe.right_edge_height = (vy - vv.y / vv.x * vx) * 0.5f + getHeight();
			}

			if (v.x <= 0) {
				pe.left_edge_width = getWidth() - pe.left_edge_width;
				pe.right_edge_width = getWidth();
				pe.no_move_edge_width = 0;
			} else {
				pe.right_edge_width = 0;
				pe.no_move_edge_width = getWidth();
			}

			if (v.y >= 0) {
				pe.right_edge_height = getHeight() - pe.right_edge_height;
				pe.left_edge_height = 0;
				pe.no_move_edge_height = getHeight();
			} else {
				pe.left_edge_height = getHeight();
				pe.no_move_edge_height = 0;
			}

			return pe;
		}

		/**
		 * The whole sheet is composed in bm_bitmap and copied onto c in a single step at the end.
		 */
		public void draw(Canvas c) {
			PageEdge pe = getPageEdge(v);

			pntWhite = new Paint();
			pntWhite.setARGB(255, 255, 255, 255);
			float W = getWidth() * 0.5f;
			float H = getHeight();
			PageElement FrontPage, UraPage;
			float frontPageStart;
			// Negative v.x makes the left face the front; the two branches differ only when v.x is
			// exactly 0.
			if (!mPageToLeft) {
				if (v.x < 0) {
					FrontPage = LeftPage;
				} else {
					FrontPage = RightPage;
				}
				if (v.x < 0) {
					UraPage = RightPage;
				} else {
					UraPage = LeftPage;
				}
				if (v.x <= 0)
					frontPageStart = W;
				else
					frontPageStart = 0;
			} else {
				if (v.x <= 0) {
					FrontPage = LeftPage;
				} else {
					FrontPage = RightPage;
				}

				if (v.x <= 0) {
					UraPage = RightPage;
				} else {
					UraPage = LeftPage;
				}
				if (v.x <= 0)
					frontPageStart = W;
				else
					frontPageStart = 0;
			}

			// The full-width buffer is reused and only reallocated when the view size changes; the
			// sizes are truncated to int.
			if (bm_bitmap == null || bm_bitmap.getWidth() != 2 * W || bm_bitmap.getHeight() != H) {
				bm_bitmap = Bitmap.createBitmap((int) (2 * W), (int) H, Bitmap.Config.ARGB_8888);
			}
			bm_canvas = new Canvas(bm_bitmap);

			bm_canvas.drawRect(0, 0, bm_canvas.getWidth() / mScale, bm_canvas.getHeight() / mScale, pntWhite);
			FrontPage.draw(bm_canvas, frontPageStart, 0);

			Paint paint = new Paint();
			// Alpha 0 with SRC mode writes transparent pixels, so shapes drawn with this paint
			// erase rather than cover.
			paint.setARGB(0, 0, 0, 0);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

			// Erases the half that the front page does not occupy: when v.x > 0 the front is drawn
			// at 0, so the right half is erased.
			if (v.x > 0) {
				bm_canvas.drawRect(W, 0, 2 * W, H, paint);
			} else {
				bm_canvas.drawRect(0, 0, W, H, paint);
			}
			Paint triangle = new Paint();
			triangle.setARGB(100, 0, 0, 255);
			Path path = new Path();

			// めくれた三角形の部分を透明にする
			path.moveTo(pe.right_edge_width, pe.right_edge_height);
			path.lineTo(pe.left_edge_width, pe.left_edge_height);
			path.lineTo(pe.right_edge_width, pe.left_edge_height);
			path.lineTo(pe.right_edge_width, pe.right_edge_height);
			bm_canvas.drawPath(path, paint);
			path.reset();

			// 捲った部分
			Paint shadow = new Paint();
			// The faint shadow is offset by (-20,10) and drawn before the white flap, so only its
			// displaced rim shows.
			shadow.setARGB(20, 100, 100, 100);
			Point d_shadow = new Point(-20, 10);
			path.moveTo(pe.left_edge_width + d_shadow.x, pe.left_edge_height + d_shadow.y);
			path.lineTo(pe.right_edge_width + d_shadow.x, pe.right_edge_height + d_shadow.y);
			path.lineTo(pe.right_edge_width + v.x + d_shadow.x, pe.left_edge_height + v.y + d_shadow.y);
			path.lineTo(pe.left_edge_width + d_shadow.x, pe.left_edge_height + d_shadow.y);
			bm_canvas.drawPath(path, shadow);
			path.reset();

			path.moveTo(pe.left_edge_width, pe.left_edge_height);
			path.lineTo(pe.right_edge_width, pe.right_edge_height);
			path.lineTo(pe.right_edge_width + v.x, pe.left_edge_height + v.y);
			path.lineTo(pe.left_edge_width, pe.left_edge_height);
			bm_canvas.drawPath(path, pntWhite);
			path.reset();

			// 捲っている裏ページ
			if (bm_bitmap2 == null || bm_bitmap2.getWidth() != W || bm_bitmap2.getHeight() != H) {
				bm_bitmap2 = Bitmap.createBitmap((int) (W), (int) H, Bitmap.Config.ARGB_8888);
			}
			bm_canvas2 = new Canvas(bm_bitmap2);
			// 白
			bm_canvas2.drawRect(0, 0, bm_canvas2.getWidth(), bm_canvas2.getHeight(), pntWhite);
			UraPage.draw(bm_canvas2, 0, 0, true);

			Point shaderStart = null, shaderFinish = null;
			if (v.x < 0) {
				path.moveTo(2 * W - pe.right_edge_width, H - pe.left_edge_height);
				path.lineTo(pe.right_edge_width, H - pe.left_edge_height);
				path.lineTo(pe.right_edge_width, pe.left_edge_height);
				path.lineTo(2 * W - pe.left_edge_width, pe.left_edge_height);
				path.lineTo(2 * W - pe.right_edge_width, pe.right_edge_height);
				path.lineTo(2 * W - pe.right_edge_width, H - pe.left_edge_height);

				// vertex divides the fold line by the squared horizontal and vertical extents of
				// the fold; the gradient runs from a point nine tenths of the way toward vertex to
				// vertex itself.
				Point vertex = Point.DividingPoint(new Point(2 * W - pe.left_edge_width, pe.left_edge_height), new Point(
						2 * W - pe.right_edge_width, pe.right_edge_height), (pe.left_edge_width - pe.right_edge_width)
						* (pe.left_edge_width - pe.right_edge_width), (pe.left_edge_height - pe.right_edge_height)
						* (pe.left_edge_height - pe.right_edge_height));

				shaderStart = Point.DividingPoint(new Point(2 * W - pe.right_edge_width, pe.left_edge_height), vertex, 9,
						1);
				shaderFinish = vertex;
			} else {
				path.moveTo(pe.right_edge_width, H - pe.left_edge_height);
				path.lineTo(W - pe.right_edge_width, H - pe.left_edge_height);
				path.lineTo(W - pe.right_edge_width, pe.right_edge_height);
				path.lineTo(W - pe.left_edge_width, pe.left_edge_height);
				path.lineTo(pe.right_edge_width, pe.left_edge_height);
				path.lineTo(pe.right_edge_width, H - pe.left_edge_height);
				// When the fold is vertical the horizontal weight would be zero, so no gradient is
				// made and the back face stays unshaded.
				if (pe.right_edge_width != pe.left_edge_width) {
					Point vertex = Point.DividingPoint(new Point(W - pe.left_edge_width, pe.left_edge_height), new Point(
							W - pe.right_edge_width, pe.right_edge_height),
							(pe.right_edge_width - pe.left_edge_width) * (pe.right_edge_width - pe.left_edge_width),
							(pe.left_edge_height - pe.right_edge_height) * (pe.left_edge_height - pe.right_edge_height));

					shaderStart = Point.DividingPoint(new Point(W - pe.right_edge_width, pe.left_edge_height), vertex, 9,
							1);
					shaderFinish = vertex;
				}
			}

			// The gradient covers the whole back buffer; afterwards the erasing path removes
			// everything outside the visible flap.
			if (shaderStart != null) {
				Shader shader = new LinearGradient(shaderStart.x, shaderStart.y, shaderFinish.x, shaderFinish.y,
						Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
				shadow.setShader(shader);
				bm_canvas2.drawRect(0, 0, 2 * W, H, shadow);
			}

			bm_canvas2.drawPath(path, paint);
			bm_canvas2.save();

			// 反転
			float degree = 180 + 2 * MyUtil.TanToDegree(-v.y, v.x);
			Point rotatePoint = new Point(W + pe.right_edge_width * 0.25f, W * 0.5f * (v.x / v.y) + pe.right_edge_height);
			// When v.x > 0 the pivot moves to the left half, matching the back face drawn at x 0.
			if (v.x > 0) {
				rotatePoint = new Point(W * 0.5f, -W * 0.5f * (v.x / v.y) + pe.right_edge_height);
			}
			bm_canvas.rotate(degree, rotatePoint.x, rotatePoint.y);
			if (v.x < 0) {
				bm_canvas.drawBitmap(bm_bitmap2, W, 0, null);
			} else {
				bm_canvas.drawBitmap(bm_bitmap2, 0, 0, null);
			}
			bm_canvas.rotate(-degree, rotatePoint.x, rotatePoint.y);

			path.reset();

			// 端線
			paint.setARGB(255, 220, 220, 220);
			paint.setStrokeWidth(2);
			bm_canvas.drawLine(pe.left_edge_width, pe.left_edge_height, pe.right_edge_width, pe.right_edge_height, paint);
			bm_canvas.drawLine(pe.right_edge_width, pe.right_edge_height, pe.right_edge_width + v.x, pe.left_edge_height
					+ v.y, paint);
			bm_canvas.drawLine(pe.right_edge_width + v.x, pe.left_edge_height + v.y, pe.left_edge_width,
					pe.left_edge_height, paint);
			paint.reset();

			// ページを描く
			c.drawBitmap(bm_bitmap, 0, 0, null);
		}
	}

	/**
	 * Both constructors set the side margin after super, so it replaces whatever the parent set.
	 */
	public PageScrollView3(Context context) {
		super(context);
		mTextLayoutSideMargin = 100;
	}

	public PageScrollView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextLayoutSideMargin = 100;
	}

	/**
	 * Picks getNext or getPrev from the flag, so the callers can walk in either direction.
	 */
	protected KomaNo getNearKoma(KomaNo kn, boolean next) {
		return next ? getNext(kn) : getPrev(kn);
	}

	// 隣のコマを現在のコマの横に並べる
	protected boolean updateNearPagePos(KomaNo kn, boolean next) {
		if (!hasElement(mPages, kn)) {
			return false;
		}
		PageElement c = mPages.get(kn.getPageIndex()).getElement(kn.getPageElementIndex());
		KomaNo near = getNearKoma(kn, next);

		if (hasElement(mPages, near) && c != null) {
			PageElement e = mPages.get(near.getPageIndex()).getElement(near.getPageElementIndex());
			if (e != null) {
				float x = 0;
				if (!mPageToLeft) {
					if (next) {
						x = c.getRight();
					} else {
						x = c.getLeft() - e.getElementWidth();
					}
				} else {
					if (!next) {
						x = c.getRight();
					} else {
						x = c.getLeft() - e.getElementWidth();
					}
				}
				e.setPosition(x, 0);
			}
			return true;
		}
		return false;
	}

	/**
	 * Each step places a neighbour relative to a koma already placed, so the positions spread
	 * outward five koma each way from the current one; the forward loop and the backward loop each
	 * start again from the current koma.
	 */
	@Override
	protected void updateNearPagePos() {
		KomaNo k = new KomaNo(mPageIndex, mPageElementIndex);
		for (int i = 0; i < 5; ++i) {
			updateNearPagePos(k, true);
			k = getNext(k);
		}
		k = new KomaNo(mPageIndex, mPageElementIndex);
		for (int i = 0; i < 5; ++i) {
			updateNearPagePos(k, false);
			k = getPrev(k);
		}
	}
}
