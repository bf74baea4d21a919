/*
 * Draws decorated text parsed by MyUtil. The constructor reads text, color, size, style, line
 * limit and alignment from XML attributes. onMeasure builds a StaticLayout from the parsed plain
 * text, passes it with the parsed string to MyUtil.layoutDecoratedString, and cuts the text with
 * "..." past the line limit. onDraw paints the layout, then overlays emoji and gaiji bitmaps and
 * blue underlined link text using each decoration's bounds and offsets. setText and setTextSize
 * clear the measure cache and request layout, color changes only repaint, and hitTest maps a
 * screen point onto the same layout.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import jp.brabemex.android.estarap1.base.paid.util.EmojiDownloader;
import jp.brabemex.android.estarap1.base.paid.util.GaijiDownloader;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil.TextDecorationItem;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil.TextDecorationItemType;
import jp.brabemex.android.estarap1.paid.base.R;

public class EmojiTextView extends View
{
	private final static String CLASSTAG = "estarap1." + EmojiTextView.class.getSimpleName();
	
	private String           mRenderText   = null;
	private ColorStateList   mTextColorSelector = null;
	/**
	 * Size in pixels, as getDimension returns; 21 is the fallback when the attribute is absent.
	 */
	private float            mTextSize     = 21;
	private boolean          mTextBold     = false;
	private String           mTextAlignString = null;
	private Alignment        mTextAlign    = Alignment.ALIGN_NORMAL;
	/**
	 * Zero means no limit, because onMeasure truncates only when this is non-zero.
	 */
	private int              mMaxLineNum   = 0;
	
	/**
	 * Measure cache: onMeasure reuses the stored size while mMeasured is set and both specs match
	 * the previous call; setText and setTextSize clear mMeasured to force a rebuild.
	 */
	private boolean          mMeasured     = false;
	private int              mPrevWidthMeasureSpec = 0;
	private int              mPrevHeightMeasureSpec = 0;
	private int              mMeasuredWidth = 0;
	private int              mMeasuredHeight = 0;
	
	/**
	 * onMeasure copies this text into mRenderText, so the XML text and setText are what set the
	 * drawn content.
	 */
	private MyUtil.DecoratedString mOrgString = new MyUtil.DecoratedString();
	
	/**
	 * Number of characters of mRenderText kept before any appended "..."; onDraw stops at the
	 * first decoration starting at or after it, and hitTest passes it on.
	 */
	private int			mEllipsizeOffset = 0;
	
	private TextPaint	mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private int 		mCurTextColor = 0;
	/**
	 * Built in onMeasure, so it stays null until the first measure pass.
	 */
	private Layout 		mLayout = null;
	
    public EmojiTextView(Context context) {
        this(context, null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // define the drawing properties from the XML tag attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EmojiTextView);
        
        if(array != null){
            // When no text attribute is given, mOrgString keeps the empty DecoratedString from its
            // initializer.
            final CharSequence s = array.getText(R.styleable.EmojiTextView_text);
            if(s != null){
                mRenderText = s.toString();
                mOrgString = MyUtil.parseDecoratedString(mRenderText, false);
            }
        }
        
        if(mRenderText == null){
            mRenderText = "";
        }
        
        if(array != null){
            mTextColorSelector = array.getColorStateList(R.styleable.EmojiTextView_textColor);
        }
        if(mTextColorSelector == null){
            mTextColorSelector = ColorStateList.valueOf(Color.BLACK); 
        }
        // Starting color is the selector's default; drawableStateChanged later picks the
        // state-specific one.
        mCurTextColor = mTextColorSelector.getDefaultColor();
        
        if(array != null){
            mTextSize = array.getDimension(R.styleable.EmojiTextView_textSize, 21);
        }else{
            mTextSize = 21;
        }
        
        if(array != null){
            // Only 1 and 3 turn on fake bold; every other value, including the default 0, leaves
            // it off.
            final int style = array.getInt(R.styleable.EmojiTextView_textStyle, 0);
			switch (style) {
			case 1:
			case 3:
	            mTextBold = true;
				break;
			default:
	            mTextBold = false;
				break;
			}
        }else{
            mTextBold = false;
        }
        
        if(array != null){
            mMaxLineNum = array.getInt(R.styleable.EmojiTextView_maxLines, 0);
        }else{
            mMaxLineNum = 0;
        }
        
        if(array != null){
        	mTextAlignString = array.getString(R.styleable.EmojiTextView_textAlign);
        }
        // Only the exact string "center" centers the text; any other value or none gives normal
        // alignment.
        if(mTextAlignString != null && mTextAlignString.equals("center")){
        	mTextAlign = Alignment.ALIGN_CENTER;
		}else{
            mTextAlign = Alignment.ALIGN_NORMAL;
        }
        
        if(array != null){
            // Recycled only after every attribute has been read, since the array can't be used
            // afterwards.
            array.recycle();
        }
    }
    
    /*
     * onMeasure - get the measured width and height of the text
     */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mMeasured && mPrevWidthMeasureSpec == widthMeasureSpec && mPrevHeightMeasureSpec == heightMeasureSpec){
			setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
			return;
		}
		mMeasured = true;
		mPrevWidthMeasureSpec = widthMeasureSpec;
		mPrevHeightMeasureSpec = heightMeasureSpec;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		mMeasuredWidth = 0;
		mMeasuredHeight = 0;

		// Restored from the parsed text on every measure, so an earlier "..." cut does not carry
		// over.
		mRenderText = mOrgString.text;
		mEllipsizeOffset = mRenderText.length();
		
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setFakeBoldText(mTextBold);
		mTextPaint.setColor(mCurTextColor);
		
		// Layout.getWidth returns the width passed in, here 16384, so with AT_MOST the measured
		// width becomes the offered size and with UNSPECIFIED it stays 16384.
		mLayout = new StaticLayout(mRenderText, mTextPaint, 16384, mTextAlign, 1, 0, false);
		
		// calculate mMeasuredWidth.
		if(widthMode == MeasureSpec.EXACTLY){
			mMeasuredWidth = widthSize;
		}else{
			mMeasuredWidth = mLayout.getWidth();
			mMeasuredWidth = Math.max(mMeasuredWidth, getSuggestedMinimumWidth());
			if(widthMode == MeasureSpec.AT_MOST){
				mMeasuredWidth = Math.min(widthSize, mMeasuredWidth);
			}
		}
		
		// Rewraps at the measured width, e.g. an AT_MOST spec of 300 gives 300 < 16384 and lines
		// break at 300 pixels.
		if(mMeasuredWidth < mLayout.getWidth()){
			mLayout = new StaticLayout(mRenderText, mTextPaint, mMeasuredWidth, mTextAlign, 1, 0, false);
		}
		
		// Decorations are laid out against this layout, before any truncation below.
		MyUtil.layoutDecoratedString(mOrgString, mLayout);
		
		if((mMaxLineNum != 0) && (mLayout.getLineCount() > mMaxLineNum)) {
			int o1 = mLayout.getLineStart(Math.max(0, mMaxLineNum - 1));
			int o2 = mLayout.getLineStart(mMaxLineNum);
			// Example with a limit of 2 and lines starting at 0, 10, 20, 30: o1 = 10, o2 = 20, so
			// the cut is max(10, 18) = 18; backing off two characters from the next line's start
			// leaves space for "..." on the last kept line.
			mEllipsizeOffset = Math.max(o1, o2 - 2);
			mRenderText = mRenderText.substring( 0, mEllipsizeOffset );
			mRenderText += "...";
			mLayout = new StaticLayout(mRenderText, mTextPaint, mMeasuredWidth, mTextAlign, 1, 0, false);
		}

		// calculate mMeasuredHeight.
		if(heightMode == MeasureSpec.EXACTLY){
			mMeasuredHeight = heightSize;
		}else{
			mMeasuredHeight = mLayout.getHeight();
			if((mMaxLineNum != 0) && (mLayout.getLineCount() > mMaxLineNum) ) {
				// The rebuilt text can still wrap past the limit, so the height is clipped to the
				// bottom of the last allowed line.
				mMeasuredHeight = mLayout.getLineBottom(mMaxLineNum - 1);
			}
			if(heightMode == MeasureSpec.AT_MOST){
				mMeasuredHeight = Math.min(heightSize, mMeasuredHeight);
			}
		}
		
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
	}
    
	/*
	 * onDraw - draw the text
	 */
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        canvas.save();
        
        if(mTextPaint != null){
			// The layout holds this same paint object, so setting the color here recolors its text
			// without rebuilding the layout.
			mTextPaint.setColor(mCurTextColor);
		}
				
		if(this.mLayout != null) {
			this.mLayout.draw(canvas);
		}
		
        if(mOrgString != null){
			for(TextDecorationItem e : mOrgString.decos) {
				// Relies on decorations being ordered by offsetStart; the first one at or past the
				// cut ends the loop.
				if (mEllipsizeOffset <= e.offsetStart) {
					/// [draw decorations] - (only before mEllipsizeOffset, emoji, gaiji & link)
					break;
				}
				if(e.type == TextDecorationItemType.EMOJI) {
					int width = (int)(e.right - e.left);
					int height = (int)(e.bottom - e.top);
					Bitmap bmp = EmojiDownloader.getEmojiBitmap(e.code, width);
					if(bmp != null){
						// Centers the bitmap in the decoration box, e.g. box width 20 and bitmap
						// width 16 give a 2-pixel left offset.
						canvas.drawBitmap(bmp, e.left + (width - bmp.getWidth()) / 2, e.top + (height - bmp.getHeight()) / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
					} else {
						// When the bitmap is not yet available, a download starts and its callback
						// invalidates the view so a later onDraw can find it.
						EmojiDownloader.startDownload(e.code, width, new EmojiDownloader.Renderer(){
							@Override
							public void render(String emojiCode, int size, Bitmap bitmap) {
								invalidate();
							}});
					}
				} else if(e.type == TextDecorationItemType.GAIJI) {
					int width = (int)(e.right - e.left);
					int height = (int)(e.bottom - e.top);
					Bitmap bmp = GaijiDownloader.getGaijiBitmap(e.code, width);
					if(bmp != null){
						canvas.drawBitmap(bmp, e.left + (width - bmp.getWidth()) / 2, e.top + (height - bmp.getHeight()) / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
					} else {
						GaijiDownloader.startDownload(e.code, width, new GaijiDownloader.Renderer(){
							@Override
							public void render(String gaijiCode, int size, Bitmap bitmap) {
								invalidate();
							}});
					}
				} else if(e.type == TextDecorationItemType.PAGE_LINK) {
					// A copy keeps the layout paint's size and boldness while the blue color and
					// underline stay off the shared paint.
					TextPaint tp = new TextPaint(this.mLayout.getPaint());
					tp.setColor(0xff0000ff);
					tp.setUnderlineText(true);
					int line1 = this.mLayout.getLineForOffset(e.offsetStart);
					int line2 = this.mLayout.getLineForOffset(e.offsetEnd);
					Rect lineRect = new Rect();
					// Draws the link span one line at a time, clamping each line's range to the
					// span so multi-line links are underlined only over their own characters.
					for(int line = line1; line <= line2; line++) {
						int startOffset = Math.max(this.mLayout.getLineStart(line), e.offsetStart);
						int endOffset = Math.min(this.mLayout.getLineEnd(line), e.offsetEnd);
						this.mLayout.getLineBounds(line, lineRect);
						float ulLeft = this.mLayout.getPrimaryHorizontal(startOffset);
						// The baseline is the line top minus the negative ascent, and the link
						// text is drawn over the text the layout already painted.
						canvas.drawText(this.mRenderText, startOffset, endOffset, ulLeft, lineRect.top + (-tp.ascent()), tp);
					}
				}
			}
		}
		canvas.restore();
    }

    public TextDecorationItem hitTest(int screenX, int screenY) {
    	TextDecorationItem item = null;
    	
		// get screen position of the upperleft corner of the view
		final int[] loc = new int[2];
	    getLocationOnScreen(loc);
	    // Converts the screen point to view-local coordinates using the view's on-screen origin.
	    int localX = screenX - loc[0];
	    int localY = screenY - loc[1];
	    // Points outside the layout's box return null without consulting the decorations.
	    if((0 <= localX) && (localX < this.mLayout.getWidth()) && (0 <= localY) && (localY < this.mLayout.getHeight())) {
			return MyUtil.hitTestDecoratedString(mOrgString, this.mLayout, mEllipsizeOffset, localX, localY);
	    }
	    
	    return item;
    }

    protected int getSuggestedMinimumWidth() {
        // Used by onMeasure as the lowest width when the width spec is not EXACTLY.
        return 10;
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Picks the color for the new pressed or focused state, with black when the selector has
        // no match.
        mCurTextColor = mTextColorSelector.getColorForState(getDrawableState(), Color.BLACK);
        invalidate();
    }
    
    public void setText(String text) {
        // Clearing the flag makes the next onMeasure rebuild even if the specs are unchanged.
        mMeasured = false;
        mOrgString = MyUtil.parseDecoratedString(text, false);
        requestLayout();
        invalidate();
    }
    
    public void setTextColor(int color) {
        mTextColorSelector = ColorStateList.valueOf(color);
        mCurTextColor = mTextColorSelector.getColorForState(getDrawableState(), Color.BLACK);
        // Color does not change size, so only a redraw is requested, with no relayout.
        invalidate();
    }
    
    public void setTextColor(ColorStateList colorStateList) {
        mTextColorSelector = colorStateList;
        mCurTextColor = mTextColorSelector.getColorForState(getDrawableState(), Color.BLACK);
        invalidate();
    }
    
    public void setTextSize(float textSize) {
        mMeasured = false;
        mTextSize = textSize;
        requestLayout();
        invalidate();
    }
}
