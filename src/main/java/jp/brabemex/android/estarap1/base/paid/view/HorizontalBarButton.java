/*
 * Shows a button as a bar: text left-aligned and vertically centered with 10 pixels of left
 * padding, one of two background and text-color selector pairs, and a right-pointing arrow bitmap
 * drawn near the right edge after the normal button drawing. The arrow switches to a focused image
 * while focused or pressed, and the arrow bitmaps are cached in a static map shared by every
 * instance.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import java.util.HashMap;

import jp.brabemex.android.estarap1.paid.base.R;

public class HorizontalBarButton extends Button {
	/**
	 * Keyed by drawable resource ID and filled lazily from onDraw; entries are never removed.
	 */
	static private HashMap<Integer, Bitmap> mBitmaps = new HashMap<Integer, Bitmap>();
	private int btn_design_id = 0;

	public HorizontalBarButton(Context context) {
		super(context);
		initializeInstance(context);
	}

	public HorizontalBarButton(Context context, int BtnDesign) {
		super(context);
		// Set before initializeInstance, which reads it to choose the design.
		btn_design_id = BtnDesign;
		initializeInstance(context);
	}
	
	public HorizontalBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeInstance(context);
	}
    
	public HorizontalBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeInstance(context);
	}

    private void initializeInstance(Context context) {
		final Resources r = getContext().getResources();
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setPadding(10, 0, 0, 0);
		// Any positive design id selects the alternate pair, while the other constructors leave it
		// at 0 and get the default pair.
		if(btn_design_id > 0) {
			setTextColor(r.getColorStateList(R.color.sectionbtn_text_color_selector_2));
			setBackgroundResource(R.drawable.sectionbtn_selector_2);
		} else {
			setTextColor(r.getColorStateList(R.color.sectionbtn_text_color_selector));
			setBackgroundResource(R.drawable.sectionbtn_selector);
		}
    }
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float viewWidth = getWidth();
		float viewHeight = getHeight();

		final Resources r = getContext().getResources();
		float arrowWidth = r.getDimension(R.dimen.common_proceed_arrow_width);
		float arrowHeight = r.getDimension(R.dimen.common_proceed_arrow_height);
		float arrowMarginRight = r.getDimension(R.dimen.common_proceed_arrow_margin_right);
		RectF arrowRect = new RectF();
		// Example: view 300 by 48, margin 8, arrow 12 by 20 gives left 280 and top 14, so the
		// arrow is vertically centered.
		arrowRect.left = viewWidth - arrowMarginRight - arrowWidth;
		arrowRect.top = (viewHeight - arrowHeight) / 2.0f;
		arrowRect.right = arrowRect.left + arrowWidth;
		arrowRect.bottom = arrowRect.top + arrowHeight;
	
		int arrowBmpId = R.drawable.common_proceed_arrow_right;
		if(isFocused() || isPressed()) {
			arrowBmpId = R.drawable.common_proceed_arrow_right_focused;
		}
		Bitmap bmp = mBitmaps.get(arrowBmpId);
		if(bmp == null) {
			// The cast requires these arrow drawables to be BitmapDrawables.
			BitmapDrawable drawable = (BitmapDrawable)r.getDrawable(arrowBmpId);
			bmp = drawable.getBitmap();
			mBitmaps.put(arrowBmpId, bmp);
		}
		canvas.drawBitmap(bmp, null, arrowRect, new Paint());
	}
}
