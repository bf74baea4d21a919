/*
 * Shows a work's pages in a scroll view and handles launching it. The static startActivity
 * overloads either fetch work info through EstarAPI or take it ready-made, decide the page
 * viewable type, pass the access check, record history in BookshelfData and start this activity
 * with extras. On creation, parseIntent copies those extras into fields, setScrollView picks and
 * wires the views, and refreshContent loads the content and registers listeners that record
 * history and drive the page number, scroll bars and menu. onUpdateScreen advances the timed menu,
 * arrow and star animations and hides the page number overlay once scrolling has stopped.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.model.ViewerMode;
import jp.brabemex.android.estarap1.base.paid.util.AccsessControlRedirector;
import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.ResourceLoader;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView1;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView2;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView3;
import jp.brabemex.android.estarap1.paid.base.R;

/**
 * 作品の閲覧画面です。
 */
public class PageScrollActivity extends EstarActivity {

	private static final String CLASSTAG = "estarap1."
			+ PageScrollActivity.class.getSimpleName();
	
	private boolean mIsProWork = false; // プロ作品かどうか
	private int mWorkId = 0; // 作品id
	/**
	 * Read from the "workset_id" extra; the UGC launch paths always pass 0, and for a pro work 0
	 * means no workset info is fetched in refreshContent.
	 */
	private int mWorksetId = 0; // ugc作品の場合は常にゼロ。

	/**
	 * True when the intent carried "image_url", switching to single-image display, which
	 * suppresses the page counter, the arrow animation and the page number overlay.
	 */
	private boolean mIsImageView = false;
	
	/**
	 * Page index handed to the scroll view's setContent calls; reset to 0 when the viewer mode is
	 * switched.
	 */
	protected int mStartPageIndex = 0; // 開始時表示したいページ
	private String mWorkTypeName = ""; // work_type_name
	private String mWorkGenreName = ""; // work_genre_name
	
	/**
	 * Work info from the latest info callback; while null or empty, onPageOpened records no
	 * history and arms no arrow animation.
	 */
	private StringMap mCurrentWorkInfo = null;
	
	// 画像表示の場合
	private String mImageURL;
	
	// 表紙画像表示
	private String mCoverImageURL;
	
	// req_viewer_mode が 2 のとき false
	private boolean mReqFpViewerMode = true;

	/**
	 * Not read or written anywhere else in this class.
	 */
	private int mViewerMode = 0; 
	/**
	 * Counts onUpdateScreen calls that showed the help overlay on the first page; after 50 such
	 * calls it stays hidden.
	 */
	private int mShowHelpDialog = 0;

	private Button mAddStarButton;
	
	// 閲覧中の作品が自分の作品かどうか
	private boolean mIsSelfWork = false;
	
	/**
	 * Set when a scroll begins and cleared by onUpdateScreen once no scroll event has arrived for
	 * 200 ms.
	 */
	private boolean mPageNumVScrollLayerVisible = false;
	/**
	 * Timestamp of the latest scroll begin, scroll or scroll end event; the overlay-hiding check
	 * in onUpdateScreen measures from it.
	 */
	private long mLastScrollFinishedTime = 0;
	private boolean mTouchIsDown = false;
	/**
	 * True when the current horizontal-bar touch started on the page bar itself, so MOVE events
	 * drag it; otherwise the touch is treated as a tap on the track.
	 */
	private boolean mTouchDragHBar = false;
	/**
	 * Offset of the touch from the bar's left edge at ACTION_DOWN, subtracted on MOVE so the bar
	 * does not jump to put its edge under the finger.
	 */
	private int mTouchHBarDx = 0;
	private int mTouchHBarDy = 0;
	/**
	 * Time of the last page change made while dragging; MOVE events change the page at most once
	 * every 500 ms.
	 */
	private long mTouchHBarScrollTime = 0;
	
	// メニュー表示のアニメーション
	private boolean mMenuAnimRunning = false;
	/**
	 * Counts 50 ms ticks from 0 up to 7 while the menu animation runs; nothing else in this class
	 * reads the step.
	 */
	private int mMenuAnimStep = 0;
	private long mMenuAnimTime = 0;
	
	// 矢印アニメーション
	private boolean mArrowToRight = false;
	/**
	 * Set once the arrow animation has been started, so it runs at most once per activity
	 * instance.
	 */
	private boolean mArrowAnimDone = false;
	/**
	 * Armed by onPageOpened; onUpdateScreen starts the arrow 500 ms after
	 * mShouldStartArrowAnimTime and then clears it.
	 */
	private boolean mShouldStartArrowAnim = false;
	private long mShouldStartArrowAnimTime = 0;
	
	private View mHeaderView;
	private View mMenuView;
	private View mPageNumVScrollLayer;
	private TextView mPageNumVScrollLayerPageNumText;
	private TextView mSubjectText;
	private TextView mMenuPageNumText;
	private View mVScrollLayout;
	private View mVScrollSpacer;
	private View mVScrollPageBar;
	private View mHScrollLayout;
	private View mHScrollSpacer;
	private View mHScrollPageBar;
	protected LinearLayout mHelpDialogView;
	protected PageScrollView mScrollView;
	
	private Button mWorkTocButton;
	
	/**
	 * Star animation state: mStarAnimStep indexes sStarAnimRes and advances by one per
	 * onUpdateScreen call while mStarAnimRunning is set.
	 */
	private boolean mStarAnimRunning = false;
	private int mStarAnimStep = 0;
	private ImageView mStarAnimImage = null;
	private View mStarAnimBgView = null;
	
	/**
	 * The eight frames of the star animation, shown in order; their count also sets the number of
	 * animation steps.
	 */
	private static int[] sStarAnimRes = {
		R.drawable.star_anim_1,
		R.drawable.star_anim_2,
		R.drawable.star_anim_3,
		R.drawable.star_anim_4,
		R.drawable.star_anim_5,
		R.drawable.star_anim_6,
		R.drawable.star_anim_7,
		R.drawable.star_anim_8
	};

	/**
	 * Launches from a work-info map the caller already holds. When readFromContinue is set and a
	 * history entry exists, its stored page index and viewer mode are used; otherwise it starts at
	 * page 0 with viewer mode 2.
	 */
	public static void startActivity(
			Context 		context,
			StringMap 		workInfo, 
			int				workId, 
			boolean 		isProWork, 
			int 			worksetId, 
			String 			workTypeName,
			String 			workGenreName,
			boolean			readFromContinue // 「最後に読んだページ」から閲覧する場合
			) {
		
		int startPageIndex = 0;
		int startViewerMode = 2;
		if (readFromContinue) {
			StringMap historyMap = BookshelfData.getHistoryInfo(context, isProWork, worksetId, workId);
			if (historyMap != null) {
				startPageIndex = historyMap.getInt("read_page_idx");
				// 最後に保存した ViewerMode を取得
				startViewerMode = historyMap.getInt("last_viewer_mode");
			}
		}
		
		int pageViewType = MyUtil.parseInt( workInfo.get("page_viewable_type") );
		int pageCount = MyUtil.parseInt( workInfo.get("viewable_page_no") );
		
		// A start page below the viewable page count forces viewable type 0 before the access
		// check, e.g. viewable_page_no 5 with start page 3 gives 0, while start page 7 keeps the
		// map's own type.
		if (pageCount > startPageIndex) {
			pageViewType = 0;
		}
		
		startActivity(context, workInfo, workId, isProWork, worksetId, workTypeName, workGenreName,
				startPageIndex, pageViewType, startViewerMode);
	}
	
	
	
	/**
	 * 閲覧が許可されていれば閲覧画面を開始する
	 * @param context 
	 * @param workInfo 作品情報
	 * @param workId 作品id
	 * @param isProwork
	 * @param worksetId
	 * @param workTypeName
	 * @param workGenreName
	 * @param pageIndex 開始ページのインデックス
	 * @param pageType page_viewable_type
	 * @param reqViewMode 依頼するビューワーモード
	 */
	public static void startActivity(
			Context context, 
			StringMap workInfo, 
			int workId, 
			boolean isProwork, 
			int worksetId,
			String workTypeName,
			String workGenreName,
			int pageIndex,
			int pageType,
			int reqViewMode
			) {
		
		// The redirector decides whether viewing may go on; on false nothing is recorded and no
		// activity is started.
		if (!AccsessControlRedirector.onViewWorkContent(context, pageType, "pageview", isProwork, 
				worksetId, workId, pageIndex)) {
			return;
		}
		
		int readPageIndex = pageIndex;
		// Negative page indexes are clamped to 0 for the intent extra only; the history call below
		// receives the unclamped pageIndex.
		if (readPageIndex <= 0) {
			readPageIndex = 0;
		}
		
		BookshelfData.addHistoryWork(context, workInfo, pageIndex); 
		
		// Built on the application context, so the intent is not tied to the calling activity.
		Intent intent = new Intent(context.getApplicationContext(), PageScrollActivity.class);
        intent.putExtra("is_prowork", (isProwork ? 1 : 0));
        intent.putExtra("work_id", workId);
        intent.putExtra("workset_id", worksetId);
        intent.putExtra("page_idx", readPageIndex);
        intent.putExtra("work_type_name", workTypeName);
        intent.putExtra("work_genre_name", workGenreName);
        intent.putExtra("req_viewer_mode", reqViewMode);
        // 表紙画像
        intent.putExtra("thumb_url", workInfo.get("thumb_url_large"));
        
		context.startActivity(intent);
	}
	
	
	/**
	 * 作品情報を取得してから閲覧画面を開始する。
	 * @param currentActivity 現在のActivity
	 * @param isProwork true : プロ作品の場合
	 * @param worksetId workset_id
	 * @param workId 作品id
	 * @param readPageIndex 開始PageIndex
	 * @param fromContinue true : 履歴の読んだページから始める場合。
	 */
	public static void startActivity(final EstarActivity currentActivity, boolean isProwork, final int worksetId, final int workId,
			final int readPageIndex, boolean fromContinue) {
		// The start page is fixed before the asynchronous request so both callbacks below can
		// capture it as a final value.
		final int __pageIndex;
		final EstarActivity currentActivity_ = currentActivity;
		if (fromContinue) {
			StringMap historyInfo = BookshelfData.getHistoryInfo(currentActivity, isProwork, worksetId, workId);
			__pageIndex = (historyInfo != null ? historyInfo.getInt("read_page_idx") : readPageIndex); 
		} else {
			__pageIndex = readPageIndex;
		}
		
		int viewerMode = MyUtil.getLastViewerMode(currentActivity); // 最後に表示したViewerMode取得
		final int __viewerMode = viewerMode;
		final int __workId = workId;
		
		if (isProwork) {
			// For a pro work with worksetId 0 nothing happens: no progress indicator, no request,
			// no launch.
			if (worksetId != 0) {
				currentActivity.showProgressAnimation(true);
				EstarAPI.GetProWorksetInfo.execute("", null, worksetId, 
					new EstarAPI.GetProWorksetInfo.Renderer() {
						@Override
						public void render(Object errorCode, int worksetId, StringMap workInfo,
							StringMapArray availableList, StringMapArray availableList2,
							StringMapArray availableList3) {
							currentActivity_.showProgressAnimation(false);
							// A non-blank "error_msg" in the pro response shows a dialog instead
							// of launching; UGC responses use the key "err_msg".
							if (workInfo.get("error_msg").trim().length() > 0) {
								String errorMsg = workInfo.get("error_msg").trim();
								MyUtil.showMessageDialog(currentActivity_, null, errorMsg, null);
							} else {
								int viewType = MyUtil.parseInt(workInfo.get("page_viewable_type"));
								int viewableCount = MyUtil.parseInt(workInfo.get("viewable_page_no"));
								if (__pageIndex < viewableCount) viewType = 0;
								// When no work id was given, the first entry of the workset's
								// available list supplies it.
								int realWId = workId > 0 ? workId : MyUtil.parseInt( availableList.get(0).get("work_id") );
								// Pro works launched through this overload always request viewer
								// mode 2.
								PageScrollActivity.startActivity(currentActivity_, workInfo, __workId > 0 ? __workId : realWId, 
										true, worksetId, workInfo.get("work_type_name"), 
										workInfo.get("work_genre_name"), __pageIndex, viewType, 2);
							}
						}
				});
			}
		} else {
			currentActivity.showProgressAnimation(true);
			final int viewerMode_ = __viewerMode;
			EstarAPI.GetUgcWorkInfo.execute("", null, workId, 
					 new EstarAPI.GetUgcWorkInfo.Renderer() {
						@Override
						public void render(Object errorCode, int workId, StringMap workInfo,
									  	   StringMapArray availableList, StringMapArray availableList2) {
							currentActivity_.showProgressAnimation(false);
							if (workInfo.get("err_msg").trim().length() > 0) {
								MyUtil.showMessageDialog(currentActivity_, null, workInfo.get("err_msg"), null);
							} else {
								// ページ表示できるか判定
								int viewType = MyUtil.parseInt(workInfo.get("page_viewable_type"));
								int viewableCount = MyUtil.parseInt(workInfo.get("viewable_page_no"));
								if (__pageIndex < viewableCount) viewType = 0;

								PageScrollActivity.startActivity(currentActivity_, workInfo, workId, 
										false, 0, workInfo.get("work_type_name"), 
										workInfo.get("work_genre_name"),  __pageIndex, viewType, viewerMode_);
							}
						}
			});
		}
	}

	/**
	 * 履歴の読んだページから閲覧画面を開始する。
	 * @param currentActivity 現在のActivity
	 * @param isProWork プロ作品の場合
	 * @param worksetId workset_id
	 * @param workId 作品id
	 */
	public static void startActivityContinue(EstarActivity currentActivity, boolean isProWork, int worksetId, int workId) {
		// Delegates to the five-argument overload with the history's read page, or page 0 when
		// there is no history entry.
		StringMap currentHistroyInfo = BookshelfData.getHistoryInfo(currentActivity, isProWork, 
				worksetId, workId);
		int pageIndex = 0;
		int continueIndex = (currentHistroyInfo == null ? pageIndex : currentHistroyInfo.getInt("read_page_idx"));
		PageScrollActivity.startActivity(currentActivity, isProWork, worksetId, workId, continueIndex);
	}
	
	/**
	 * Fetches work info, then launches through the core overload. Pro works need a non-zero
	 * worksetId and request viewer mode 1; UGC works request the last viewer mode saved by MyUtil.
	 */
	public static void startActivity(
			final EstarActivity currentActivity, 
			final boolean isProwork, 
			final int worksetId, 
			final int workId, 
			final int pageIndex
			) {
		
		final EstarActivity activity = currentActivity;

		if (isProwork) {
			if (worksetId != 0) {
				currentActivity.showProgressAnimation(true);
				EstarAPI.GetProWorksetInfo.execute("", null, worksetId,
						new EstarAPI.GetProWorksetInfo.Renderer() {
					@Override
					public void render(Object errorCode, int worksetId,
							StringMap workInfo, StringMapArray availableList,
							StringMapArray availableList2,
							StringMapArray availableList3) {
						currentActivity.showProgressAnimation(false);
						if (workInfo.get("error_msg").trim().length() > 0) {
							String errorMsg = workInfo.get("error_msg").trim();
							MyUtil.showMessageDialog(currentActivity, null, errorMsg, null);
						} else {
							int viewType = MyUtil.parseInt( workInfo.get("page_viewable_type") );
							int viewableCount = MyUtil.parseInt( workInfo.get("viewable_page_no") );
							if (pageIndex < viewableCount) viewType = 0;
							// As in the other fetching overload, workId 0 or less falls back to
							// the first available work in the workset.
							int realWarkId = workId > 0 ? workId : MyUtil.parseInt( availableList.get(0).get("work_id") ); 
							PageScrollActivity.startActivity(activity, workInfo, realWarkId, 
									true, worksetId, workInfo.get("work_type_name"), 
									workInfo.get("work_genre_name"), pageIndex, viewType, 1);
						}
					}

				});
			}
		} else {
			currentActivity.showProgressAnimation(true);
			EstarAPI.GetUgcWorkInfo.execute("", null, workId,
					new EstarAPI.GetUgcWorkInfo.Renderer() {
				@Override
				public void render(Object errorCode, int workId,
						StringMap workInfo, StringMapArray availableList,
						StringMapArray availableList2) {
					currentActivity.showProgressAnimation(false);
					if (workInfo.get("err_msg").trim().length() > 0) {
						MyUtil.showMessageDialog(currentActivity, null, workInfo.get("err_msg"), null);
					} else {
						int viewType = MyUtil.parseInt( workInfo.get("page_viewable_type") );
						int viewableCount = MyUtil.parseInt( workInfo.get("viewable_page_no") );
						if (pageIndex < viewableCount) viewType = 0;
						PageScrollActivity.startActivity(activity, workInfo, workId, false, 
								0, workInfo.get("work_type_name"), 
								workInfo.get("work_genre_name"), pageIndex, viewType, 
								MyUtil.getLastViewerMode(activity));
					}
				}
			});
		}
	}
	
	@Override
	protected void onUpdateScreen() {
		super.onUpdateScreen();
		if (mMenuAnimRunning && mHeaderView != null && mMenuView != null) {
			// Advances one menu animation step per 50 ms elapsed; after step 7 the animation
			// stops.
			if (mMenuAnimTime + 50 < System.currentTimeMillis()) {
				mMenuAnimStep ++;
				if (mMenuAnimStep >= 7) {
					mMenuAnimRunning = false;
				}
				mMenuAnimTime = System.currentTimeMillis();
			}
		}
		
		// Hides the page number overlay once at least 200 ms have passed since the last scroll
		// event; each new event pushes mLastScrollFinishedTime forward and keeps it visible.
		if ( mPageNumVScrollLayerVisible && mPageNumVScrollLayer != null && 
				mLastScrollFinishedTime + 100 < System.currentTimeMillis() &&
				System.currentTimeMillis() >= mLastScrollFinishedTime + 200) {
			mPageNumVScrollLayerVisible = false;
			showPageNumVScrollLayer(false);
		}
		
		// Starts the arrow 500 ms after a page opened, along the right edge for left-to-right
		// works or the left edge for comics; the y argument is (height - 120) / 2, e.g. a 920 px
		// view gives 400.
		if (mShouldStartArrowAnim && mShouldStartArrowAnimTime + 500 < System.currentTimeMillis() && 
				mScrollView != null) { 
			if (mArrowToRight) {
				startArrowAnimation(mArrowToRight, mScrollView.getWidth() - 60, (mScrollView.getHeight() - 120) / 2, 60);
			} else {
				startArrowAnimation(mArrowToRight, 0, (mScrollView.getHeight() - 120) / 2, 60);
			}
			mShouldStartArrowAnim = false;
			mArrowAnimDone = true;
		}
		
		if (mStarAnimRunning) {
			if (mStarAnimImage != null) {
				// Each call draws one frame, moving the star from the add-star button's centre
				// toward the scroll view's centre; after the last frame the button and background
				// are restored.
				if (mStarAnimStep < sStarAnimRes.length) {
					mAddStarButton.setBackgroundDrawable(ResourceLoader.getDrawable(this, R.drawable.common_yellowbtn));
					
					int[] xy = new int[2];
					mAddStarButton.getLocationInWindow(xy);
					float fromX = (float) xy[0] + (mAddStarButton.getWidth() / 2);
					float fromY = (float) xy[1] + (mAddStarButton.getHeight() / 2);
					mScrollView.getLocationInWindow(xy);
					float toX = (float) xy[0] + (mScrollView.getWidth() / 2);
					float toY = (float) xy[1] + (mScrollView.getHeight() / 2);
					
					// Interpolation factor runs from 0.1 at step 0 to 0.9 at step 7 in equal steps
					// of 0.8 / 7, so the star never sits exactly on either centre.
					float per = 0.1f + ((float) mStarAnimStep / (sStarAnimRes.length - 1)) * 0.8f;
					float x = fromX * (1 - per) + toX * per;
					float y = fromY * (1 - per) + toY * per;
					
					BitmapDrawable d = (BitmapDrawable) ResourceLoader.getDrawable(this, sStarAnimRes[mStarAnimStep]);
					// Margins place the frame bitmap so its centre lands on the interpolated
					// point.
					int spaceLeft = (int)(x - d.getBitmap().getWidth() / 2);
					int spacerTop = (int)(y - d.getBitmap().getHeight() / 2);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(spaceLeft, spacerTop, 0, 0);
					mStarAnimImage.setLayoutParams(params);
					mStarAnimImage.setImageDrawable(d);
					int alpha;
					// Background dimming: below per 0.2 alpha rises linearly toward 128, e.g. step
					// 0 (per 0.1) gives 64; between 0.2 and 0.8 it holds 128; above 0.8 it uses (1
					// - per) / 0.8, so the last step (per 0.9) gives 16.
					if (per < 0.2) {
						float per2 = per / 0.2f;
						alpha = (int)((1 - per2) * 0 + per2 * 128);
					}
					else if (per < 0.8) {
						alpha = 128;
					}
					else {
						float per2 = (1 - per) / 0.8f;
						alpha = (int)((1 - per2) * 0 + per2 * 128);
					}
					mStarAnimBgView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
					mStarAnimStep ++;
				}
				else {
					// Final state: the button gets its selector drawable back and the star and dim
					// background are cleared.
					mAddStarButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_yellowbtn_selector));
					mStarAnimImage.setImageDrawable(null);
					mStarAnimBgView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					mStarAnimRunning = false;
				}
			}
		}
		
		int pageIndex = mScrollView.getCurrentPageIndex();
		int pageCount = mScrollView.getCurrentPageCount();
		// The page counter is refreshed only while the menu is not visible and only for paged
		// content, not single-image mode.
		if (pageCount > 0 && mMenuView.getVisibility() != View.VISIBLE && mIsImageView == false) {
			String text = String.format("%d/%d", pageIndex + 1, pageCount);
			if (mScrollView.getClass() == PageScrollView3.class) {
				// PageScrollView3 では改行する
				text = String.format("%d\n/%d", pageIndex + 1, pageCount);
			}
			
			// The help overlay shows while on the first page, for at most 50 update calls; moving
			// off page 0 or exceeding the count hides it.
			if (pageIndex == 0 && mShowHelpDialog < 50) {
				mShowHelpDialog ++;
				mHelpDialogView.setVisibility(View.VISIBLE);
			}
			else {
				mHelpDialogView.setVisibility(View.GONE);
			}
			
			setPageNumText(text);
		}
	}
	
	/**
	 * Protected so a subclass can inflate a different layout, as long as it provides the view ids
	 * looked up in setScrollView.
	 */
	protected void setContentView() {
		setContentView(R.layout.page_scroll_activity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseIntent(getIntent());
		setScrollView();
	}
	
	/**
	 * Inflates the layout, picks PageScrollView2 or PageScrollView1 from the viewer type setting
	 * and hides the other, caches every view used later, wires touch handling, then loads content.
	 * mMenuView must be cached before showMenu runs.
	 */
	protected void setScrollView() {
		setContentView();
		findViewById(R.id.page_scroll_view3);
		if (MyUtil.getViewerType(this) == MyUtil.ViewerType.ViewerType2) {
			mScrollView = (PageScrollView2) findViewById(R.id.page_scroll_view2);
			mScrollView.setVisibility(View.VISIBLE);
			findViewById(R.id.page_scroll_view1).setVisibility(View.GONE);
		}
		else {
			mScrollView = (PageScrollView1) findViewById(R.id.page_scroll_view1);
			mScrollView.setVisibility(View.VISIBLE);
			findViewById(R.id.page_scroll_view2).setVisibility(View.GONE);
		}
		
		mAddStarButton = (Button) findViewById(R.id.page_scroll_star_btn);
		mStarAnimImage = (ImageView) findViewById(R.id.page_scroll_star_anim_image);
		mSubjectText = (TextView) findViewById(R.id.page_scroll_activity_subject_text);
		mStarAnimBgView = findViewById(R.id.page_scroll_star_anim_bg);
		mHeaderView = findViewById(R.id.page_scroll_activity_header);
		mMenuView = findViewById(R.id.page_scroll_activity_menu);
		
		mPageNumVScrollLayer = findViewById(R.id.page_scroll_activity_pagenum_vscroll_layer);
		mPageNumVScrollLayerPageNumText = (TextView) findViewById(R.id.page_scroll_activity_pagenum_vscroll_layer_page_num_text);
		mVScrollLayout = findViewById(R.id.page_scroll_activity_vscroll_layout);
		mVScrollSpacer = findViewById(R.id.page_scroll_activity_vscroll_spacer);
		mVScrollPageBar = findViewById(R.id.page_scroll_activity_vscroll_pagebar);
		mHScrollLayout = findViewById(R.id.page_scroll_activity_hscroll_layout);
		mHScrollSpacer = findViewById(R.id.page_scroll_activity_hscroll_spacer);
		mHScrollPageBar = findViewById(R.id.page_scroll_activity_hscroll_pagebar);
		mMenuPageNumText = (TextView) findViewById(R.id.page_scroll_activity_menu_pagenum_text);
		mWorkTocButton = (Button) findViewById(R.id.page_scroll_work_toc);
		mHelpDialogView = (LinearLayout) findViewById(R.id.page_scroll_activity_help_text_layout);
		
		// Consumes every touch on the menu so it is not handled as a touch on the page view
		// beneath.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				return true;
			}
		});
		
		// Start with the header and menu hidden; this also sets the viewer-change button for the
		// current work type.
		showMenu(false);
		
		// Horizontal page bar: dragging the bar moves it and pages live, a tap on the track
		// centres the bar at the tap on release, and release maps the bar position to a page.
		mHScrollLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				int code = action & MotionEvent.ACTION_MASK;
				int x = (int) ev.getRawX();
				int y = (int) ev.getRawY();
				
				if (code == MotionEvent.ACTION_DOWN) {
					mTouchIsDown = true;
					if (mHScrollPageBar != null) {
						int[] xy = new int[2];
						mHScrollPageBar.getLocationOnScreen(xy);
						// The touch counts as a drag only if it lands inside the bar's on-screen
						// rectangle.
						if (xy[0] <= x && x < xy[0] + mHScrollPageBar.getWidth() 
								&& xy[1] <= y && y < xy[1] + mHScrollPageBar.getHeight()) {
							mTouchDragHBar = true;
							mTouchHBarDx = x - xy[0];
							mTouchHBarDy = y - xy[1];
						}
						else {
							mTouchDragHBar = false;
							mTouchHBarDx = 0;
							mTouchHBarDy = 0;
						}
					}
				}
				else if (code == MotionEvent.ACTION_UP) {
					if (mTouchIsDown && mHScrollPageBar != null && mHScrollLayout != null && 
							mHScrollSpacer != null) {
						
						int pagebarWidth = mHScrollPageBar.getWidth();
						int allWidth = mHScrollLayout.getWidth();
						int spacerWidth = 0;
						
						if (mTouchDragHBar) {
							// ドラッグ中はスペーサーの幅をそのまま使う
							spacerWidth = mHScrollSpacer.getWidth();
						}
						else {
							int[] xy = new int[2];
							mHScrollLayout.getLocationOnScreen(xy);
							// Centres the bar on the tap, clamped to 0..(track width - bar width);
							// e.g. track 500, bar 100, tap 330 px right of the track start gives a
							// spacer of 280.
							spacerWidth = x - mHScrollPageBar.getWidth() / 2 - xy[0];
							if (spacerWidth < 0) {
								spacerWidth = 0;
							}
							else if (allWidth - pagebarWidth < spacerWidth) {
								spacerWidth = allWidth - pagebarWidth;
							}
							
							mHScrollSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacerWidth, mHScrollSpacer.getHeight()));
							mHScrollLayout.requestLayout();
							mHScrollLayout.invalidate();
						}
						if (mScrollView != null && mScrollView.getCurrentPageCount() > 0) {
							// Spacer position to page: with track 500 and bar 100 a spacer of 100
							// gives 0.25, so 41 pages land on index round(40 * 0.25) = 10; for
							// comics (mArrowToRight false) the ratio is reversed to 0.75, giving
							// index 30.
							float per = Math.min(1, (float)spacerWidth / (allWidth - pagebarWidth));
							if (! mArrowToRight) {
								per = 1 - per;
							}
							int pageIndex = Math.round((mScrollView.getCurrentPageCount() - 1) * per);
							mScrollView.setCurrentPageIndex(pageIndex, true);
						}
						
						updateMenuPageNumText();
					}
					// Cleared after the page jump so that onEndScroll, which skips bar
					// repositioning while a touch is down, can reposition the bar again.
					mTouchIsDown = false;
				}
				else if (code == MotionEvent.ACTION_CANCEL) {
					mTouchIsDown = false;
				}
				else if (code == MotionEvent.ACTION_OUTSIDE) {
					mTouchIsDown = false;
				}
				else if (code == MotionEvent.ACTION_MOVE) {
					if (mTouchIsDown) {
						if (mTouchDragHBar && mHScrollLayout != null && mHScrollPageBar != null 
								&& mHScrollLayout != null && 
								mHScrollSpacer != null && mScrollView != null) {
							int[] xy = new int[2];
							mHScrollLayout.getLocationOnScreen(xy);
							
							int pagebarWidth = mHScrollPageBar.getWidth();
							int allWidth = mHScrollLayout.getWidth();
							// Keeps the grab offset from ACTION_DOWN so the bar follows the finger
							// at the point where it was grabbed.
							int spacerWidth = x - mTouchHBarDx - xy[0];
							
							if (spacerWidth < 0) {
								spacerWidth = 0;
							}
							else if (allWidth - pagebarWidth < spacerWidth) {
								spacerWidth = allWidth - pagebarWidth;
							}
							
							mHScrollSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacerWidth, mHScrollSpacer.getHeight()));
							mHScrollLayout.requestLayout();
							mHScrollLayout.invalidate();
							
							// ページをスクロール移動させる
							if (mScrollView != null && mScrollView.getCurrentPageCount() > 0 &&
									mTouchHBarScrollTime + 500 < System.currentTimeMillis()) {
								float per = Math.min(1, (float)spacerWidth / (allWidth - pagebarWidth));
								if (! mArrowToRight) {
									per = 1 - per;
								}
								int pageIndex = Math.round((mScrollView.getCurrentPageCount() - 1) * per);
								mScrollView.setCurrentPageIndex(pageIndex);
								mTouchHBarScrollTime = System.currentTimeMillis();
							}
							
							updateMenuPageNumText();
						}
					}
				}
				// Always consumes the event so the layout keeps receiving MOVE and UP for the
				// gesture.
				return true;
			}
		});
		
		// Clears any previous content before refreshContent attaches listeners and loads the work.
		mScrollView.clearContent();
		refreshContent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showMenu(false);
		parseIntent(intent);
		mScrollView.clearContent();
		refreshContent();
	}
	
	/**
	 * Left empty, so the base activity's reload hook does nothing on this screen.
	 */
	@Override
	protected void onReloadContent() {
		
	}
	
	/**
	 * True when the chosen scroll view exists and is visible; nothing in this class calls it.
	 */
	private boolean useScrollView2() {
		return mScrollView != null && mScrollView.getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onDestroy() {
		// Content is cleared before the base class tears down.
		if (mScrollView != null) {
			mScrollView.clearContent();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu(! isMenuVisible());
			handled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMenuVisible()) {
				showMenu(false);
				handled = true;
			}
			
			if (!handled)
				handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private void parseIntent(Intent intent) {
		// Resets per-work state before reading extras, so fields absent from the new intent do not
		// carry over, except the type and genre names, which keep their old values when their
		// extras are missing.
		mWorkId = 0;
		mReqFpViewerMode = true;
		mIsProWork = false;
		if (mScrollView != null) {
			mScrollView.clearContent();
		}
		
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mIsProWork = (bundle.getInt("is_prowork") != 0);
			mWorkId = bundle.getInt("work_id");
			mWorksetId = bundle.getInt("workset_id");
			mStartPageIndex = bundle.getInt("page_idx");
			
			if (bundle.containsKey("work_type_name")) {
				mWorkTypeName = bundle.getString("work_type_name");
			}
			
			if (bundle.containsKey("work_genre_name")) {
				mWorkGenreName = bundle.getString("work_genre_name");
			}
			
			// Only an explicit requested viewer mode of 2 turns mReqFpViewerMode off; any other
			// value or a missing key keeps it on.
			if (bundle.containsKey("req_viewer_mode") && bundle.getInt("req_viewer_mode") == 2) {
				mReqFpViewerMode = false;
			}
			
			mImageURL = null;
			mIsImageView = false;
			// An "image_url" extra switches the screen to single-image mode.
			if (bundle.containsKey("image_url")) {
				mIsImageView = true;
				mImageURL = bundle.getString("image_url");
			}
			mCoverImageURL = null;
			if (bundle.containsKey("thumb_url")) {
				mCoverImageURL = bundle.getString("thumb_url");
			}
			// Dropped so that history is not recorded until the new work's info has been fetched.
			mCurrentWorkInfo = null;
		}
	}
	
	private void saveCurrentScreenState() {
		// 最後に表示していた画面の情報を保存する
		
		StringMap data = new StringMap();
		data.put("screen", "page_scroll");
		data.put("is_prowork", ( mIsProWork ? "1" : "0" ));
		data.put("work_id", String.valueOf(mWorkId));
		data.put("workset_id", String.valueOf(mWorksetId));
		// Uses the scroll view's live page when the view exists, else the start page from the
		// intent.
		data.put("page_idx", String.valueOf(mScrollView != null ? mScrollView.getCurrentPageIndex() : mStartPageIndex));
		data.put("work_type_name", mWorkTypeName);
		data.put("work_genre_name", mWorkGenreName);
		MyUtil.setLastScreenInfo(this, data);
	}
	
	/**
	 * Fills the menu's page counter as 1-based index over total, e.g. index 4 of 12 shows "5/12".
	 */
	private void updateMenuPageNumText() {
		// ページ数を下のメニューに表示する
		if (mScrollView != null && mMenuPageNumText != null) {
			int pageIndex = mScrollView.getCurrentPageIndex();
			int pageCount = mScrollView.getCurrentPageCount();
			String text = String.format("%d/%d", pageIndex + 1, pageCount);
			mMenuPageNumText.setText(text);
		}
	}
	
	/**
	 * Inverse of the touch mapping: index 10 of 41 pages gives ratio 0.25, so a spacer of 100 on a
	 * 500 track with a 100 bar; for comics it becomes 400 - 100 = 300. With one page or none the
	 * ratio stays 0.
	 */
	private void updateHScrollBarLayoutByCurrentPageIndex() {
		// 現在のページから横バーの位置を計算して表示する
		if (mHScrollPageBar != null && mHScrollLayout != null && mScrollView != null && mHScrollSpacer != null) {
			int pagebarWidth = mHScrollPageBar.getWidth();
			int allWidth = mHScrollLayout.getWidth();
			float per = 0;
			if (mScrollView != null && mScrollView.getCurrentPageCount() - 1 > 0) {
				per = (float) mScrollView.getCurrentPageIndex() / (mScrollView.getCurrentPageCount() - 1);
			}
			int spacerWidth = Math.round((allWidth - pagebarWidth) * per);
			if (! mArrowToRight) {
				spacerWidth = allWidth - pagebarWidth - spacerWidth;
			}
			
			mHScrollSpacer.setLayoutParams(new LinearLayout.LayoutParams(
					spacerWidth, mHScrollSpacer.getHeight()));
			mHScrollLayout.requestLayout();
			mHScrollLayout.invalidate();
		}
	}
	
	private boolean isMenuVisible() {
		return mMenuView != null && mMenuView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Shows or hides the menu's viewer-change button.
	 */
	private void showChangeViewerButton(boolean flag) {
		if (flag) {
			findViewById(R.id.menu_button_viewer_change).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.menu_button_viewer_change).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides both the header and the menu together; hidden uses INVISIBLE, which keeps
	 * their space in the layout.
	 */
	private void showMenu(boolean flag) {
		// The viewer-change button appears only for UGC comics.
		showChangeViewerButton((mWorkTypeName.equals("comic")) && ! mIsProWork);
		
		mMenuView.setVisibility(View.GONE);
		
		View view = mMenuView;
		// Opening the menu restarts its animation and refreshes the page counter and bar position
		// so they match the current page.
		if (flag) {
			mHeaderView.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			mMenuAnimRunning = true;
			mMenuAnimStep = 0;
			mMenuAnimTime = 0;
			updateMenuPageNumText();
			updateHScrollBarLayoutByCurrentPageIndex();
		}
		else {
			mHeaderView.setVisibility(View.INVISIBLE);
			view.setVisibility(View.INVISIBLE);
			mMenuAnimRunning = false;
		}
	}
	
	/**
	 * Attaches the scroll view's listeners, then loads content by work kind: pro comic or
	 * essay/novel, UGC comic, UGC image, or UGC essay/novel. Illustrations outside image mode get
	 * listeners only. Also sets mArrowToRight, which the bar mapping and arrow animation read.
	 */
	private void refreshContent() {
		// 作品を表示する処理
		mIsSelfWork = false;
		
		mScrollView.setLastPageComment(null);
		mScrollView.setShowMenuListener(new PageScrollView.ShowMenuListener() {
			@Override
			public boolean isMenuVisible() {
				return PageScrollActivity.this.isMenuVisible();
			}
			@Override
			public void onShowMenu(boolean visible) {
				showMenu(visible);
			}
		});
		mScrollView.setPageOpenedListener(new PageScrollView.PageOpenedListener() {
			@Override
			public void onPageOpened(int pageIndex, ViewerMode viewerMode) {
				// ページを読み込んだら履歴追加
				final int pageIndex_ = pageIndex;
				final ViewerMode __viewerMode = viewerMode;
				
				// History is written only after the work info callback has filled
				// mCurrentWorkInfo; the last screen state is saved on every page open.
				if (mCurrentWorkInfo != null &&
						mCurrentWorkInfo.size() > 0) {
					if (mArrowAnimDone == false && mIsImageView == false) {
						mShouldStartArrowAnim = true;
						mShouldStartArrowAnimTime = System.currentTimeMillis();
					}
					BookshelfData.addHistoryWork(
							PageScrollActivity.this, 
							mCurrentWorkInfo, 
							pageIndex_, 
							__viewerMode);
				}
				
				saveCurrentScreenState();
			}
		});
		mScrollView.setOnShowPingErrMsgListener(new PageScrollView.ShowPingErrMsgListener() {
			@Override
			public void onShowPingErrMsg(boolean visible) {
				setShowPingErrMsg(visible);
			}
		});
		mScrollView.setScrollEventListener(new PageScrollView.ScrollEventListener() {
			@Override
			public void onBeginScroll() {
				// Each scroll start shows the page number overlay; onUpdateScreen hides it once
				// scroll events stop.
				mPageNumVScrollLayerVisible = true;
				showPageNumVScrollLayer(true);
				mLastScrollFinishedTime = System.currentTimeMillis();
			}
			
			@Override
			public void onEndScroll() {
				mLastScrollFinishedTime = System.currentTimeMillis();
				// While a finger is on the horizontal bar the bar is left where the touch put it.
				if (! mTouchIsDown) {
					updateHScrollBarLayoutByCurrentPageIndex();
				}
			}
			
			@Override
			public void onScroll() {
				mLastScrollFinishedTime = System.currentTimeMillis();
				int pageIndex = mScrollView.getCurrentPageIndex();
				int pageCount = mScrollView.getCurrentPageCount();
				String text = String.format("%d/%d", pageIndex + 1, pageCount);
				if (mScrollView.getClass() == PageScrollView3.class) {
					// PageScrollView3 では改行する
					text = String.format("%d\n/%d", pageIndex + 1, pageCount);
				}
				setPageNumText(text);
				updateMenuPageNumText();
				int[] xy = new int[2];
				int[] bcx = new int[4];
				int vScrollLayerHeight = mVScrollLayout.getHeight();
				int scrollViewHeight = mScrollView.getHeight();
				// Fills xy and bcx and returns the scale; bcx[3] - bcx[1] is taken as the content
				// height and xy[1] as the vertical position.
				float scale = mScrollView.getCurrentScrollCoords(xy, bcx);
				int h;
				int sp;
				if (bcx[3] - bcx[1] > 0) {
					// Vertical bar sizing: with layer 400, view 800 and content 2000 at scale 1
					// the ratio is 0.4, so the bar is 160; a position of 1000 gives a spacer of
					// 400, capped to 240 so the bar stays inside the layer. Zero or negative
					// content height fills the layer.
					float per = Math.min(1, (float)scrollViewHeight / ((bcx[3] - bcx[1]) * scale));
					h = (int) ( vScrollLayerHeight * per);
					sp = Math.min( (int) (xy[1] * per), vScrollLayerHeight - h);
				}
				else {
					h = vScrollLayerHeight;
					sp = 0;
				}
				
				mVScrollSpacer.setLayoutParams(new LinearLayout.LayoutParams(
						mVScrollSpacer.getWidth(), sp));
				mVScrollPageBar.setLayoutParams(new LinearLayout.LayoutParams(
						mVScrollPageBar.getWidth(), h));
				
				mVScrollLayout.requestLayout();
				mVScrollLayout.invalidate();
			}
		});

		// Only illustrations outside image mode skip loading.
		if (mWorkTypeName.equals("illust") == false || mIsImageView == true) {
			if (mIsProWork) {
				// プロ作品の場合
				if (mWorksetId != 0) {
					EstarAPI.GetProWorksetInfo.execute("", null, mWorksetId, 
					 		new EstarAPI.GetProWorksetInfo.Renderer() {
								@Override
								public void render(
											Object errorCode,
											int worksetId,
											StringMap params,
											StringMapArray availableList,
											StringMapArray availableList2,
											StringMapArray availableList3
											) {
									
									mCurrentWorkInfo = params;
									
									mSubjectText.setText(mCurrentWorkInfo.get("subject"));
									mScrollView.setWorkSubject(mCurrentWorkInfo.get("subject"));
									mScrollView.setLastPageComment(mCurrentWorkInfo.get("last_next_comment"));
									mScrollView.setIsCompletedWork( mCurrentWorkInfo.getInt("complete_flg") == 1 );
									
									mScrollView.setCoverImageURL(mCurrentWorkInfo.get("thumb_url"));
								}
							});
				}
				
				// Comics set mArrowToRight false, which reverses the horizontal bar mapping and
				// puts the arrow on the left.
				if (mWorkTypeName.equals("comic")) {
					mArrowToRight = false;
					mScrollView.setContentProComic(mWorkId, mStartPageIndex, mWorksetId);
				}
				else { // essay novel
					mArrowToRight = true;
					mScrollView.setContentProEssayNovel(mWorkId, mStartPageIndex, mWorksetId);
				}
				mScrollView.setCoverImageURL(mCoverImageURL);
			}
			else {
				// UGC作品の場合
				EstarAPI.GetUgcWorkInfo.execute("", null, mWorkId,
						new EstarAPI.GetUgcWorkInfo.Renderer() {
							@Override
							public void render(
										Object errorCode,
										int work_id,
										StringMap params,
										StringMapArray availableList,
										StringMapArray availableList2
										) {

								mCurrentWorkInfo = params;
								mScrollView.setWorkSubject(mCurrentWorkInfo.get("subject"));
								mSubjectText.setText(mCurrentWorkInfo.get("subject"));
								mScrollView.setIsCompletedWork( mCurrentWorkInfo.getInt("complete_flg") == 1 );
								
								// The UGC cover is set only when "is_user_image" is 1; otherwise
								// this callback passes null to setCoverImageURL, replacing the
								// intent's cover set below.
								String coverImageURL = null;
								if (mCurrentWorkInfo.getInt("is_user_image") == 1) {
									coverImageURL = mCurrentWorkInfo.get("thumb_url_large");
								}
								mScrollView.setCoverImageURL(coverImageURL);
								mIsSelfWork = params.getInt("is_self_work") == 1;
							}
						});
				// Set straight away from the intent extra; when the UGC info callback runs it sets
				// the cover again.
				mScrollView.setCoverImageURL(mCoverImageURL);
				
				if (mWorkTypeName.equals("comic")) {
					mArrowToRight = false;
					// mReqFpViewerMode is passed only here, so the viewer mode toggle affects UGC
					// comics only.
					mScrollView.setContentUgcComic(mWorkId, mStartPageIndex, mReqFpViewerMode);
				}
				else {
					// UGC画像表示
					if( mIsImageView == true ) {
						mScrollView.setContentImage(mImageURL, MyUtil.getWorkType(mWorkTypeName));
					} else {
						mArrowToRight = true;
						mScrollView.setContentUgcEssayNovel(mWorkId, mStartPageIndex);
					}
				}
			}
		}
		mWorkTocButton.setText("目次");
	}

	/**
	 * Click handlers for the header and menu buttons.
	 */
	public void onClickBack(View view) {
		finish();
	}
	
	public void onClickToc(View view) {
		HomeActivity.startUrl(this, AppConfig.getWorkTocUrlNoDomain());
	}
	
	public void onClickChangeViewerMode(View view) {
		// Switching viewer mode restarts the work from the first page, so the user confirms first;
		// views that cannot switch get a message instead.
		if (mScrollView.canChangeViewerMode()) {
			AlertDialog d = new AlertDialog.Builder(this)
				.setMessage("1ページ目から読み直しになりますがよろしいですか？")
				.setPositiveButton("はい", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Toggles the requested mode and resets to page 0 before reloading through
						// refreshContent.
						mReqFpViewerMode = !mReqFpViewerMode;
						mStartPageIndex = 0;
						
						// 最初から読み込み
						showMenu(false);
						
						mScrollView.clearContent();
						mScrollView.setCurrentPageIndex(0);
						refreshContent();
					}
				})
				.setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 何もしません
					}
				})
				.create();
			d.show();
		} else {
			MyUtil.showMessageDialog(this, null, "この作品は全体表示に対応していません", null);
		}
	}
	
	/**
	 * The overlay is shown only for paged content in views other than PageScrollView3; hiding uses
	 * INVISIBLE on the layer alone.
	 */
	private void showPageNumVScrollLayer(boolean flag) {
		if (flag && mIsImageView == false && 
				mScrollView.getClass() != PageScrollView3.class) {
			mPageNumVScrollLayer.setVisibility(View.VISIBLE);
			mPageNumVScrollLayerPageNumText.setVisibility(View.VISIBLE);
		}
		else {
			mPageNumVScrollLayer.setVisibility(View.INVISIBLE);
		}
	}

	private void setPageNumText(String page_num_text) {
		mPageNumVScrollLayerPageNumText.setText(page_num_text);
	}
}
