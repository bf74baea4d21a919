/*
 * Fills one PageScrollView1 page from a fetched block list. Each block's content becomes text in
 * an even slot. Each image URL starts a download whose PageScrollView1ProBitmapRenderer later
 * fills the odd slot that follows. Nothing is set unless the page is still LOADING. After filling,
 * the page becomes LOADED and the opened-page listener fires if it is the current page. An empty
 * block list marks the page UNLOADED.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.text.Layout;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;

/**
 * 取得した頁情報のブロックを頁に設定するオブジェクト。
 */
class PageScrollView1ProEssayNovelPageInfoRenderer implements EstarAPI.GetProEssayNovelPageInfo.Renderer {
  final PageScrollView1 pageScrollView;

  /**
   * 設定対象の頁のワークセット内の位置。
   */
  private int mPageInWorkset;

  public PageScrollView1ProEssayNovelPageInfoRenderer(PageScrollView1 _pageScrollView,
    int pageInWorkset) {
    pageScrollView = _pageScrollView;
    mPageInWorkset = pageInWorkset;
  }

  @Override
  public void render(Object param, int workId, int pageIndexLocal, StringMapArray blockList,
    StringMap pageInfo) {
    // Called before any mPages.get on this position, so every lookup below uses the page ensured
    // here.
    pageScrollView.ensurePage(mPageInWorkset);
    
    // The viewable type is stored even when the block list is empty or the page is not LOADING.
    int pageViewableType = MyUtil.parseInt(pageInfo.get("page_viewable_type"));
    pageScrollView.mPages.get(mPageInWorkset).setPageViewableType(pageViewableType);
    
    if (blockList.size() > 0) {
      // A page in any state other than LOADING is left as it is, so a response arriving in another
      // state changes only the viewable type.
      if (pageScrollView.mPages.get(mPageInWorkset).getLoadStatus()
        == PageScrollView1.PageLoadStatus.LOADING) {

        {
          //テキスト設定！
          int blockIndex = 0;
          // A negative local page index centres each block between blank lines and starts no image
          // downloads.
          if (pageIndexLocal < 0) {
            for (StringMap p
             : blockList) {
              if (p.containsKey("content") && p.get("content").length() > 0) {
                pageScrollView.mPages.get(mPageInWorkset).setText(blockIndex * 2, "\n" + p.get("content") + "\n", 
                  true, Layout.Alignment.ALIGN_CENTER, true);
              }
              // blockIndex advances for every block, even one without content, so slots stay
              // paired with block positions; the third block always owns slots 4 and 5.
              ++blockIndex;
            }
          } else {
            for (StringMap p
             : blockList) {
              if (p.containsKey("content") && p.get("content").length() > 0) {
                pageScrollView.mPages.get(mPageInWorkset).setText(blockIndex * 2, p.get("content"), 
                  false, Layout.Alignment.ALIGN_NORMAL, true);
              }
              if (p.containsKey("original_image_url") && p.get("original_image_url").length() > 0) {
              // The caption travels as the download's extra object, and blockIndex lets the bitmap
              // renderer compute the image slot.
              EstarAPI.DownloadBitmap.execute("",
                  p.get("caption"),
                  p.get("original_image_url"),
                  mPageInWorkset,
                  blockIndex, new PageScrollView1ProBitmapRenderer(pageScrollView));
              }
              ++blockIndex;
            }
          }
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
          // LOADED is set after the downloads are started; the bitmap renderer accepts LOADING or
          // LOADED, so images that arrive after this still get placed.
          pageScrollView.mPages.get(mPageInWorkset).setLoadStatus(PageScrollView1.PageLoadStatus.LOADED);
          // The listener fires only when this page is the view's current page index.
          if (mPageInWorkset == pageScrollView.mPageIndex
            && pageScrollView.mPageOpenedListener != null) {
            pageScrollView.mPageOpenedListener.onPageOpened(pageScrollView.mPageIndex, pageScrollView.mViewerMode);
          }
        }

      }
    } else {
      // An empty block list leaves the page with no text and resets its status.
      pageScrollView.mPages.get(mPageInWorkset).setLoadStatus(PageScrollView1.PageLoadStatus.UNLOADED);
    }
  }
}
