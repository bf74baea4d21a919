/*
 * Fills a PageScrollView1 page from a user-content page info map. Slots are laid out in order: a
 * centred subject, the body text, up to three images downloaded into reserved slots, then a
 * trailing blank text block. Only a LOADING page is filled. It then becomes LOADED and the
 * opened-page listener fires for the current page. An empty map marks the page UNLOADED.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.text.Layout;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;

class PageScrollView1UgcEssayNovelPageInfoRenderer implements EstarAPI.GetUgcEssayNovelPageInfo.Renderer {
  final PageScrollView1 pageScrollView;
  PageScrollView1UgcEssayNovelPageInfoRenderer(PageScrollView1 _pageScrollView) {
    pageScrollView = _pageScrollView;
  }

  @Override
  public void render(Object param, int workId, int pageIndex, StringMap pageInfo) {
    pageScrollView.ensurePage(pageIndex);

    // An empty map means no page data, handled by the UNLOADED branch below.
    if (pageInfo.size() > 0) {
      if (pageScrollView.mPages.get(pageIndex).getLoadStatus()
        == PageScrollView1.PageLoadStatus.LOADING) {
        {
          // Slots are numbered consecutively. For example, with subject, content, image_url1 and
          // image_url3 set, the images take slots 2 and 3 and the padding takes slot 4.
          int blockIndex = 0;

          pageScrollView.mPages.get(pageIndex).setPageViewableType(MyUtil.parseInt(pageInfo.get("page_viewable_type")));
          pageScrollView.mPages.get(pageIndex).setNovelPageId(MyUtil.parseInt(pageInfo.get("novel_page_id")));
          
          if (pageInfo.containsKey("subject") && pageInfo.get("subject").length() > 0) {
            String s = pageInfo.get("subject");
            pageScrollView.mPages.get(pageIndex).setText(blockIndex, "\n\n" + s + "\n\n", true,
              Layout.Alignment.ALIGN_CENTER, false);
            ++blockIndex;
            // Having a subject marks the page as a capture page; without one the flag is cleared,
            // so reloaded pages do not keep a stale value.
            pageScrollView.mPages.get(pageIndex).setIsCapturePage(true);
          } else {
            pageScrollView.mPages.get(pageIndex).setIsCapturePage(false);
          }
          if (pageInfo.containsKey("content") && pageInfo.get("content").length() > 0) {
            String s = pageInfo.get("content");
            pageScrollView.mPages.get(pageIndex).setText(blockIndex, s + "\n\n", 
              false, Layout.Alignment.ALIGN_NORMAL, false);
            ++blockIndex;
          }
          // Keys image_url1 to image_url3 are checked in order; a missing or empty key uses no
          // slot.
          for (int i = 1; i <= 3; ++i) {
            if (pageInfo.containsKey("image_url" + String.valueOf(i))
              && pageInfo.get("image_url" + String.valueOf(i)).length() > 0) {
              EstarAPI.DownloadBitmap.execute("",
                  null,
                  pageInfo.get("image_url" + String.valueOf(i)),
                  pageIndex, 
                  blockIndex, new PageScrollView1UgcBitmapRenderer(pageScrollView));
              // The slot is reserved before the bitmap arrives, so the padding block placed after
              // it does not take the image's position.
              ++blockIndex;
            }
          }
          //頁末尾の余白
          {
              // This padding block is always added, even when the map has no subject, content or
              // images.
              pageScrollView.mPages.get(pageIndex).setText(blockIndex, " \n \n \n", 
                false, Layout.Alignment.ALIGN_NORMAL, false);
          }
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
          // Set after the downloads start, so the bitmap renderer still accepts images that arrive
          // later.
          pageScrollView.mPages.get(pageIndex).setLoadStatus(PageScrollView1.PageLoadStatus.LOADED);
          if (pageIndex == pageScrollView.mPageIndex
            && pageScrollView.mPageOpenedListener != null) {
            pageScrollView.mPageOpenedListener.onPageOpened(pageScrollView.mPageIndex, pageScrollView.mViewerMode);
          }
        }

      }
    } else {
      pageScrollView.mPages.get(pageIndex).setLoadStatus(PageScrollView1.PageLoadStatus.UNLOADED);
    }
  }
}
