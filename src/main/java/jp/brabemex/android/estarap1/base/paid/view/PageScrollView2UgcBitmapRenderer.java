/*
 * Scales a downloaded user-content image to the width of a PageScrollView2, capped at four times,
 * and stores it without a caption in the given slot with a vertical centring offset, then redraws.
 * On an exact PageScrollView3 the width is halved and the zoom is also limited by the view height.
 * Pages neither LOADING nor LOADED get the bitmap recycled.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.graphics.Bitmap;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;

class PageScrollView2UgcBitmapRenderer implements EstarAPI.DownloadBitmap.Renderer {
  final PageScrollView2 pageScrollView;

  PageScrollView2UgcBitmapRenderer(PageScrollView2 _pageScrollView) {
    pageScrollView = _pageScrollView;
  }

  @Override
  public void render(Object object,
      String imageURL, 
      int pageIndex, int blockIndex, Bitmap bmp) {
      pageScrollView.ensurePage(pageIndex);
      if (bmp != null) {
        if (pageScrollView.mPages.get(pageIndex).getLoadStatus() == PageScrollView2.PageLoadStatus.LOADING
          || pageScrollView.mPages.get(pageIndex).getLoadStatus() == PageScrollView2.PageLoadStatus.LOADED) {
          float y = 0;
          float virtualWides = pageScrollView.getWidthC();
          if (pageScrollView.getClass() == PageScrollView3.class) {
            virtualWides = pageScrollView.getWidthC() * 0.5f;
          }
          //幅に合わせた倍率（最大4倍）、縦に余る分は上下中央寄せ
          float zoom = virtualWides / bmp.getWidth();
          // Only PageScrollView3 fits the whole image on screen; other views fit the width alone
          // and may produce images taller than the view.
          if (pageScrollView.getClass() == PageScrollView3.class) {
            float virtualHeight = pageScrollView.getHeight();
            float z = virtualHeight / bmp.getHeight();
            zoom = Math.min(zoom, z);
          }
          // Example: width 720 and a 100 by 50 bitmap give zoom 7.2, capped to 4, so the drawn
          // height is 200.
          zoom = Math.min(zoom, 4.0f);
          // With the example above and a view height of 1000, y = (1000 - 200) / 2 = 400; an image
          // taller than the view keeps y = 0.
          if (bmp.getHeight() * zoom < pageScrollView.getHeight())  {
            y = (int)((pageScrollView.getHeight() - bmp.getHeight() * zoom) / 2);
          }
          pageScrollView.mPages.get(pageIndex).setBitmap(blockIndex, bmp, zoom, null, y);
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
        } else {
          //読み込み対象外になった頁の画像は解放
          bmp.recycle();
         }
      }
  }
}
