/*
 * PageScrollActivity variant that uses the page_scroll_activity_l layout. On a configuration
 * change it saves the current page index into mStartPageIndex, then rebuilds the scroll view,
 * removes its pages and starts the view again.
 */
package jp.brabemex.android.estarap1.base.paid.activity;

import android.content.res.Configuration;

import jp.brabemex.android.estarap1.paid.base.R;

public class PageScrollActivityL extends PageScrollActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.page_scroll_activity_l);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 開始ページ取得
        mStartPageIndex = mScrollView.getCurrentPageIndex();
        
        setScrollView();
        mScrollView.removePages();
        mScrollView.startView(true);
    }
}
