package jp.brabemex.android.estarap1.base.paid.activity;

import android.content.res.Configuration;

public class PageScrollActivityL extends PageScrollActivity {
    @Override
    protected void setContentView() {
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
