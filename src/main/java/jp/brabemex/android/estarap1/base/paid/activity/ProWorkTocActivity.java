/*
 * Shows the table of contents for one workset and opens the chosen work. onCreate and onNewIntent
 * read the workset id from the intent, then refreshContent clears the screen and asks
 * EstarAPI.GetProWorksetInfo for the workset's works. The render callback only stores the result
 * and resets the counters. The buttons are added later, one per onUpdateScreen pass, with at least
 * 100 ms between additions. A tapped button finds its index in mButtonIndexMap and passes that
 * work, with the stored workset map, to PageScrollActivity.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.ConcurrentHashMap;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;
import jp.brabemex.android.estarap1.paid.base.R;

public class ProWorkTocActivity extends EstarActivity {

	private static final String CLASSTAG = "estarap1." + ProWorkTocActivity.class.getSimpleName();
	
	/**
	 * Zero means no workset, and refreshContent then only clears the screen without calling the
	 * API.
	 */
	private int mWorksetId = 0;
	private LinearLayout mLayout;
	/**
	 * Maps each button to the index of its work in mWorkInfoList. The click listener reads the
	 * index from here, and refreshContent clears the map along with the views.
	 */
	private ConcurrentHashMap<Button,Integer> mButtonIndexMap = new ConcurrentHashMap<Button,Integer>();

	private StringMapArray mWorkInfoList = new StringMapArray();
	/**
	 * Number of works already turned into buttons, which is also the index of the next one to add.
	 * The render callback resets it to zero.
	 */
	private int mWorkInfoRendered = 0;
	/**
	 * Time in milliseconds of the last onUpdateScreen pass that acted. Resetting it to zero makes
	 * the next pass add a button at once.
	 */
	private long mWorkInfoRenderedTime = 0;
	/**
	 * Workset map from the last API response, or null before the first one arrives. Buttons exist
	 * only after it is set, so clicks can read its work_type_name and work_genre_name.
	 */
	private StringMap mCurrentWorkInfo = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_work_toc_activity);
		// Must run before refreshContent, which decides from mWorksetId whether to load anything.
		parseIntent(getIntent());
		// Must be assigned before refreshContent, which removes every view from this layout.
		mLayout = (LinearLayout)findViewById(R.id.pro_work_toc_list);
		refreshContent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent without workset_id sets the id back to zero, so the refresh that follows
		// leaves an empty list.
		parseIntent(intent);
		refreshContent();
	}
	
	@Override
	protected void onReloadContent() {
		// 既存の内容をクリアして、内容を読み込み直す
		refreshContent();
	}
	
    private void parseIntent(Intent intent) {
    	// Resetting first means a missing extra gives zero instead of keeping the previous
    	// workset.
    	mWorksetId = 0;
    	
    	Bundle bundle = intent.getExtras();
    	if(bundle != null){
    		if(bundle.containsKey("workset_id")){
    			mWorksetId = bundle.getInt("workset_id");
    		}
    	}
	}
	
	private void saveCurrentScreenState() {
		StringMap map = new StringMap();
		map.put("screen", "prowork_toc");
		map.put("workset_id", String.valueOf(mWorksetId));
		
		// 最後に表示した画面の情報を保存しておく
		MyUtil.setLastScreenInfo(this, map);
	}
	
	@Override
	protected void onUpdateScreen() {
		super.onUpdateScreen();
		
		// For example, with the last time at 1000 a pass at 1050 does nothing and a pass at 1101
		// adds one button. Five works therefore need at least five passes. The time is updated
		// even when every button is already shown.
		if(mWorkInfoRenderedTime + 100 < System.currentTimeMillis()) {
			if(mWorkInfoRendered < mWorkInfoList.size()) {
				addWorkInfoItem(mWorkInfoRendered);
				mWorkInfoRendered++;
			}
			mWorkInfoRenderedTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Builds a full-width button titled with the work's subject and records index i for it.
	 * Callers pass only i below mWorkInfoList.size().
	 */
	private void addWorkInfoItem(int i)
	{
		final StringMap info = mWorkInfoList.get(i);
		
		Button btn = new Button(mLayout.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				getResources().getDimensionPixelSize(R.dimen.pro_work_toc_item_height));
		btn.setLayoutParams(lp);
		// If get returns null, %s formats it as the text null.
		btn.setText(String.format("%s", info.get("subject")));
		btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		btn.setBackgroundResource(R.drawable.common_greybtn_selector);
		btn.setTextColor(getResources().getColorStateList(R.color.common_greybtn_text_color_selector));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.common_button_text_size));
		btn.setPadding(getResources().getDimensionPixelSize(R.dimen.pro_work_toc_item_padding_left), 0, getResources().getDimensionPixelSize(R.dimen.pro_work_toc_item_padding_right), 0);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The list's size is checked again because refreshContent or a later response can
				// replace mWorkInfoList after this button was made.
				Button btn = (Button)v;
				if(mButtonIndexMap.containsKey(btn)) {
					int buttonIndex = mButtonIndexMap.get(btn);
					if(buttonIndex >= 0 && buttonIndex < mWorkInfoList.size()){
						StringMap workInfo = mWorkInfoList.get(buttonIndex);
						
						// PageScrollActivityを起動して作品を表示
						PageScrollActivity.startActivity(v.getContext(), 
								mCurrentWorkInfo, workInfo.getInt("work_id"), true, mWorksetId, 
								mCurrentWorkInfo.get("work_type_name"), mCurrentWorkInfo.get("work_genre_name"), 0,
								MyUtil.parseInt(workInfo.get("non_viewable_type")),
								2);
					}
				}
			}
		});
		
		mLayout.addView(btn);
		// The mapping is what lets the shared listener find this button's work.
		mButtonIndexMap.put(btn, i);
	}
	
	private void refreshContent() {
		// レイアウトをクリア
		mLayout.removeAllViews();
		// An empty list stops onUpdateScreen from adding more buttons until the response arrives.
		// A stale mWorkInfoRendered larger than zero only fails the size test.
		mWorkInfoList = new StringMapArray();
		mButtonIndexMap.clear();
		
		// 作品情報を取得して表示更新
		if(mWorksetId != 0){
			// 作品の目次情報を取得
			this.showProgressAnimation(true);
			// The first two arguments are passed as an empty string and null. The callback hides
			// the progress animation and swaps in the new data, and buttons then appear over later
			// onUpdateScreen passes.
			EstarAPI.GetProWorksetInfo.execute("", null, mWorksetId, new EstarAPI.GetProWorksetInfo.Renderer(){
				public void render(Object object, int worksetId, StringMap workSetMap, StringMapArray workListArray, StringMapArray relListArray, StringMapArray infoListArray) {
					showProgressAnimation(false);
					mCurrentWorkInfo = workSetMap;
					mWorkInfoList = workListArray;
					// Starting from index zero again rebuilds the list from the first work.
					mWorkInfoRendered  = 0;
					mWorkInfoRenderedTime = 0;
				}
			});
		}
	}
}
