/*
 * Stores a downloaded user-content image in the given block slot of a PageScrollView1 page at
 * scale 1 with no caption, then redraws. If the page is neither LOADING nor LOADED when the image
 * arrives, the bitmap is recycled.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.graphics.Bitmap;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;

class PageScrollView1UgcBitmapRenderer implements EstarAPI.DownloadBitmap.Renderer {
  final PageScrollView1 pageScrollView;

  PageScrollView1UgcBitmapRenderer(PageScrollView1 _pageScrollView) {
    pageScrollView = _pageScrollView;
  }

  @Override
  public void render(Object object,
      String imageURL, 
      int pageIndex, int blockIndex, Bitmap bmp) {
      pageScrollView.ensurePage(pageIndex);
      if (bmp != null) {
        if (pageScrollView.mPages.get(pageIndex).getLoadStatus() == PageScrollView1.PageLoadStatus.LOADING
          || pageScrollView.mPages.get(pageIndex).getLoadStatus() == PageScrollView1.PageLoadStatus.LOADED) {
          // blockIndex is the slot itself here, matching the consecutive numbering of the UGC page
          // info renderer, not the paired slots of the pro layout.
          pageScrollView.mPages.get(pageIndex).setBitmap(blockIndex, bmp, 1.0f , null, 0.0f);
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
        } else {
          //読み込み対象外になった頁の画像は解放
          bmp.recycle();
        }
      }
  }
}
