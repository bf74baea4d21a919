/*
 * Wraps each server API call the app makes in a small nested class that splits the work across two
 * threads. A public execute method wraps a DownloadRunnable in an HttpDownloader.Task tagged with
 * the caller's task group and hands it to the executor from HttpDownloader.getExecutor(). The
 * DownloadRunnable builds the request, fetches the response through MyUtil, parses it into
 * StringMap or StringMapArray values, and posts a RenderRunnable to the shared main-looper
 * handler. The RenderRunnable then calls the caller's Renderer on the main thread. It passes back
 * the caller's opaque object and the request arguments together with the parsed results.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.model.ViewerMode;

public class EstarAPI {
	/**
	 * Log tag built from a fixed prefix and the simple class name, giving "estarap1.EstarAPI".
	 */
	final private static String CLASSTAG = "estarap1." + EstarAPI.class.getSimpleName();
	/**
	 * Bound to the main looper, so every RenderRunnable posted here runs Renderer.render on the
	 * Android main thread; this one static instance is shared by all the nested API classes.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	// Google Play課金完了処理 API
	public static class CompletePurchase {

		/**
		 * Executed by the HttpDownloader executor: URL-encodes the purchase JSON and signature,
		 * POSTs them, and forwards the parsed reply to the main thread.
		 */
		private static class DownloadRunnable implements Runnable {
			private Renderer mRenderer;
			private String mJson;
			private String mSignature;

			public DownloadRunnable(String json, String signature, Renderer renderer) {
				mJson = json;
				mSignature = signature;
				mRenderer = renderer;
			}

			@Override
			public void run() {
				// Unlike the command-style calls that go through MyUtil.getAPIUrl, this one POSTs
				// over HTTPS to a fixed path on the host returned by MyUtil.getWebHostName().
				String url = "https://" + MyUtil.getWebHostName() + "/_api_payment_iab_complete";
				ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
				// Fallback values if encoding throws. Both encode calls share one try block, so if
				// the first throws (for example on a null json) the second is skipped and both
				// parameters are sent as empty strings.
				String urlencoded_json = "";
				String urlencoded_signature = "";
				try {
					urlencoded_json = URLEncoder.encode(mJson, "UTF-8");
					urlencoded_signature = URLEncoder.encode(mSignature, "UTF-8");
				} catch (Exception e) {
				}
				// Both values are stored already percent-encoded as UTF-8, under the keys
				// purchase_data and signature.
				param.put("purchase_data", urlencoded_json);
				param.put("signature", urlencoded_signature);
				String s = MyUtil.getStringFromHttpPost(url, param);
				// The whole reply is parsed as one flat StringMap; unlike the list APIs, no named
				// array is extracted.
				StringMap result = MyUtil.getStringMapFromString(s);
				// Posting, rather than calling the renderer directly, moves the render call onto
				// the main thread, where UI changes must happen.
				EstarAPI.mHandler.post(new RenderRunnable(mRenderer, result));
			}
		}

		/**
		 * Carries the parsed result from the download step to the main-thread handler; it holds no
		 * logic beyond the single render call.
		 */
		private static class RenderRunnable implements Runnable {
			private Renderer mRenderer;
			private StringMap mResult;

			public RenderRunnable(Renderer renderer, StringMap result) {
				mRenderer = renderer;
				mResult = result;
			}

			@Override
			public void run() {
				mRenderer.render(mResult);
			}
		}

		/**
		 * Queues the request with the HttpDownloader executor and returns nothing; the outcome
		 * reaches the caller only through renderer.render. taskGroup is passed unchanged to the
		 * HttpDownloader.Task.
		 */
		public static void execute(String taskGroup, String json, String signature, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(json, signature, renderer)));
		}

		/**
		 * Callback the caller implements; it receives the server's reply map for the purchase
		 * completion.
		 */
		public interface Renderer {
			public void render(StringMap result);
		}
	}

	// ユーザー作品一覧取得 API
	public static class GetUgcCreatorWorkList {

		/**
		 * Fetches one slice of a user's work list, selected by user id, start index and length.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mUserId;
			private int mStartIndex;
			private int mLength;
			private Renderer mRenderer;

			public DownloadRunnable(Object object, int userId, int startIdx, int length, Renderer renderer) {
				mObject = object;
				mUserId = userId;
				mStartIndex = startIdx;
				mLength = length;
				mRenderer = renderer;
			}

			@Override
			public void run() {
				// Built by concatenation rather than String.format; for example userId 5, startIdx
				// 20 and length 10 append u=5&start_idx=20&len=10 after the timed device key.
				String url = MyUtil.getAPIUrl("cmd=get_ugc_creator_work_list&key=" + MyUtil.getTimedDeviceKey(null)
						+ "&u=" + String.valueOf(mUserId)
						+ "&start_idx=" + String.valueOf(mStartIndex)
						+ "&len=" + String.valueOf(mLength));
				String s = MyUtil.getStringFromHttpGet(url);
				// Only the array under the list key is kept; other top-level fields of the reply
				// are not passed on.
				StringMapArray workList = MyUtil.getStringMapArrayFromString(s, "list");
				// The request's user id, start index and length are echoed back, so the renderer
				// can tell which slice of which user's list a result belongs to when several
				// requests are in flight.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mUserId, mStartIndex, mLength, mRenderer, workList));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mUserId;
			private int mStartIndex;
			private int mLength;
			private Renderer mRenderer;
			private StringMapArray mWorkList;

			public RenderRunnable(Object object, int userId, int startIdx, int length, Renderer renderer, StringMapArray workList) {
				mObject = object;
				mUserId = userId;
				mStartIndex = startIdx;
				mLength = length;
				mRenderer = renderer;
				mWorkList = workList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mUserId, mStartIndex, mLength, mWorkList);
			}
		}

		/**
		 * object is never read here; it is only carried through to render, so a caller can tag the
		 * request with whatever context it needs when the reply arrives.
		 */
		public static void execute(String taskGroup, Object object, int userId, int startIdx, int length, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, userId, startIdx, length, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int userId, int startIdx, int length, StringMapArray worksList);
		}
	}

	// ユーザー漫画作品ページ一覧取得 API
	public static class GetUgcComicPageList {

		/**
		 * Requests a user comic's page list and, from the same reply, the viewer mode and whether
		 * the reader may switch it.
		 */
		private static class DownloadRunnable implements Runnable {
			/**
			 * Selects the req_view value sent with the request; the constructor always replaces
			 * the false initializer.
			 */
			private boolean mFpViewMode = false;
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private String mCallClass;

			public DownloadRunnable(Object object, int workId, String callClass, boolean fpViewMode, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mCallClass = callClass;
				mFpViewMode = fpViewMode;
			}

			@Override
			public void run() {
				boolean canChangeViewerMode = false; // viewer_mode変更フラグ

				// req_view is 1 when fpViewMode is set and 2 otherwise; for example workId 42 with
				// fpViewMode false yields w=42 and req_view=2.
				String url = MyUtil.getAPIUrl(String.format("cmd=get_ugc_comic_page_list&key=%s&w=%d&class=%s&req_view=%d",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						mCallClass,
						mFpViewMode ? 1 : 2 // fp = 1, otherwise 2
						));
				String str = MyUtil.getStringFromHttpGet(url);
				// The same reply text is parsed twice: once for the list array and once as a
				// top-level map for the viewer fields.
				StringMapArray pageList = MyUtil.getStringMapArrayFromString(str, "list");
				StringMap result_map = MyUtil.getStringMapFromString(str);
				// The integer viewer_mode field is turned into a ViewerMode value by
				// BookshelfData.getViewerModeFromInt.
				ViewerMode viewerMode = BookshelfData.getViewerModeFromInt(result_map.getInt("viewer_mode"));

				// Only an exact value of 1 sets the flag; 0 or any other number leaves it false.
				if (result_map.getInt("can_change_viewer") == 1) {
					canChangeViewerMode = true;
				}

				// The work id is echoed back, but the callClass and fpViewMode inputs are not
				// passed to the renderer.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mRenderer, pageList, viewerMode, canChangeViewerMode));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private StringMapArray mPageList;
			private ViewerMode mViewerMode;
			private boolean mCanChangeViewer;

			public RenderRunnable(Object object, int workId, Renderer renderer, StringMapArray pageList, ViewerMode viewerMode, boolean canChangeViewer) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mPageList = pageList;
				mViewerMode = viewerMode;
				mCanChangeViewer = canChangeViewer;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mPageList, mViewerMode, mCanChangeViewer);
			}
		}

		/**
		 * fpViewerMode picks req_view 1 or 2 in the request, and callClass is inserted into the
		 * URL's class parameter as given.
		 */
		public static void execute(String taskGroup, Object object, int workId, String callClass, boolean fpViewerMode, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, callClass, fpViewerMode, renderer)));
		}

		public interface Renderer {
			/**
			 * Called on the main thread with the page list, the converted viewer mode and the
			 * switch flag; object and workId are the values given to execute.
			 */
			public void render(Object object, int workId, StringMapArray pageList, ViewerMode viewerMode, boolean canChangeViewer);
		}
	}

	// ユーザー作品ワークセットのページ一覧取得 API
	public static class GetUgcWorkSetPageList {

		/**
		 * Requests the page list of a user work set by workset id and call class.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorksetId;
			private Renderer mRenderer;
			private String mCallClass;

			public DownloadRunnable(Object object, int worksetId, String callClass, Renderer renderer) {
				mObject = object;
				mWorksetId = worksetId;
				mRenderer = renderer;
				mCallClass = callClass;
			}

			@Override
			public void run() {
				// ws carries the workset id and class carries the caller's class string; unlike
				// the comic variant, no view-mode parameter is sent.
				String url = MyUtil.getAPIUrl(String.format("cmd=get_ugc_workset_page_list&key=%s&ws=%d&class=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorksetId,
						mCallClass));
				String s = MyUtil.getStringFromHttpGet(url);
				StringMapArray pageList = MyUtil.getStringMapArrayFromString(s, "list");
				// Only the list array reaches the renderer, together with the echoed workset id.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorksetId, mRenderer, pageList));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkSetId;
			private Renderer mRenderer;
			private StringMapArray mPageList;

			public RenderRunnable(Object object, int worksetId, Renderer renderer, StringMapArray pageList) {
				mObject = object;
				mWorkSetId = worksetId;
				mRenderer = renderer;
				mPageList = pageList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkSetId, mPageList);
			}
		}

		/**
		 * Same queue-then-callback flow as the other calls; the callClass string is not echoed to
		 * the renderer.
		 */
		public static void execute(String taskGroup, Object object, int worksetId, String callClass, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, worksetId, callClass, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int worksetId, StringMapArray pageList);
		}
	}

	// プロ漫画作品ページ一覧取得 API
	public static class GetProComicPageList {

		/**
		 * Requests a professional comic's page list; every request sends both a work id and a
		 * workset id.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private int mWorkSetId;
			private String mCallClass;

			public DownloadRunnable(Object object, int workId, int worksetId, String callClass, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mWorkSetId = worksetId;
				mCallClass = callClass;
			}

			@Override
			public void run() {
				// Sends w and ws together; for example workId 3 and worksetId 8 give w=3&ws=8.
				String url = MyUtil.getAPIUrl(String.format("cmd=get_pro_comic_page_list&key=%s&w=%d&ws=%d&class=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						mWorkSetId,
						mCallClass));
				String s = MyUtil.getStringFromHttpGet(url);
				StringMapArray pageList = MyUtil.getStringMapArrayFromString(s, "list");
				// Only the work id is echoed back; the workset id is used in the request alone.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mRenderer, pageList));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private StringMapArray mPageList;

			public RenderRunnable(Object object, int workId, Renderer renderer, StringMapArray pageList) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mPageList = pageList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mPageList);
			}
		}

		public static void execute(String taskGroup, Object object, int workId, int worksetId, String callClass, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, worksetId, callClass, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int workId, StringMapArray pageList);
		}
	}

	// ユーザー小説作品ページ情報取得 API
	public static class GetUgcEssayNovelPageInfo {

		/**
		 * Fetches the info for one page of a user novel, addressed by work id and page index.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private int mPageIndex;
			private Renderer mRenderer;

			public DownloadRunnable(Object object, int workId, int pageIdx, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mPageIndex = pageIdx;
				mRenderer = renderer;
			}

			@Override
			public void run() {
				// page_idx carries the caller's page index unchanged; no bounds are checked before
				// the request is sent.
				String url = MyUtil.getAPIUrl(String.format("cmd=get_ugc_essaynovel_page_info&key=%s&w=%d&page_idx=%d",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						mPageIndex
						));
				String s = MyUtil.getStringFromHttpGet(url);
				// The whole reply becomes one StringMap; no list array is extracted for this call.
				StringMap pageInfo = MyUtil.getStringMapFromString(s);
				// Work id and page index are echoed back, so a renderer receiving several page
				// replies can place each one.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mPageIndex, mRenderer, pageInfo));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private int mPageIndex;
			private Renderer mRenderer;
			private StringMap mPageInfo;

			public RenderRunnable(Object object, int workId, int pageIdx, Renderer renderer, StringMap pageInfo) {
				mObject = object;
				mWorkId = workId;
				mPageIndex = pageIdx;
				mRenderer = renderer;
				mPageInfo = pageInfo;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mPageIndex, mPageInfo);
			}
		}

		public static void execute(String taskGroup, Object object, int workId, int pageIdx, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, pageIdx, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int workId, int pageIdx, StringMap pageInfo);
		}
	}

	// ユーザー小説作品ページ一覧取得 API
	public static class GetUgcEssayNovelPageList {

		/**
		 * Requests summary fields for a user novel's pages rather than a full page list.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private String mCallClass;

			public DownloadRunnable(Object object, int workId, String callClass, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mCallClass = callClass;
			}

			@Override
			public void run() {
				// Also sends the app's version code as v, taken from MyUtil.getVersionCode().
				String url = MyUtil.getAPIUrl(String.format("cmd=get_ugc_essaynovel_page_list&key=%s&w=%d&v=%d&class=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						MyUtil.getVersionCode(),
						mCallClass));
				String s = MyUtil.getStringFromHttpGet(url);
				StringMap result_map = MyUtil.getStringMapFromString(s);
				// Four fields are read from the top-level reply map before posting, and they go to
				// the renderer as plain values instead of the map.
				String work_subject = result_map.get("subject");
				int page_num_all = result_map.getInt("page_num_all");
				int viewable_page_no = result_map.getInt("viewable_page_no");
				int page_viewable_type_next = result_map.getInt("page_viewable_type");
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mRenderer, work_subject, page_num_all, viewable_page_no, page_viewable_type_next));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private String mSubject;
			private int mPageNumAll;
			private int mViewablePageNo;
			private int mPageViewableType;

			public RenderRunnable(Object object, int workId, Renderer renderer, String subject, int pageNumAll, int viewablePageNo, int pageViewableType) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mSubject = subject;
				mPageNumAll = pageNumAll;
				mViewablePageNo = viewablePageNo;
				mPageViewableType = pageViewableType;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mSubject, mPageNumAll, mViewablePageNo, mPageViewableType);
			}
		}

		public static void execute(String taskGroup, Object object, int workId, String callClass, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, callClass, renderer)));
		}

		public interface Renderer {
			/**
			 * pageNumAll, viewablePageNo and pageViewableType carry the reply's page_num_all,
			 * viewable_page_no and page_viewable_type fields, and subject carries its subject
			 * field.
			 */
			public void render(Object object, int workId, String subject, int pageNumAll, int viewablePageNo, int pageViewableType);
		}
	}

	// 画像取得 API
	public static class DownloadBitmap {

		/**
		 * Downloads raw bytes from a full URL supplied by the caller and decodes them into a
		 * Bitmap before switching to the main thread.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private String mUrl;
			/**
			 * arg1 and arg2 are not read here; they only travel through to render alongside object
			 * and url.
			 */
			private int mArg1;
			private int mArg2;
			private Renderer mRenderer;

			public DownloadRunnable(Object object, String url, int arg1, int arg2, Renderer renderer) {
				mObject = object;
				mUrl = url;
				mArg1 = arg1;
				mArg2 = arg2;
				mRenderer = renderer;
			}

			@Override
			public void run() {
				// Unlike the other calls, mUrl is fetched exactly as given, without
				// MyUtil.getAPIUrl or a device key.
				byte[] b = MyUtil.getBytesFromHttpGet(mUrl);
				// bmp is null when no bytes came back, and BitmapFactory.decodeByteArray also
				// returns null when the bytes cannot be decoded, so render must accept a null
				// bitmap.
				Bitmap bmp = (b != null) ? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
				// Decoding happens before posting, so the main thread receives a ready Bitmap and
				// does no decode work itself.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mUrl, mArg1, mArg2, mRenderer, bmp));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private String mUrl;
			private int mArg1;
			private int mArg2;
			private Renderer mRenderer;
			private Bitmap mBitmap;

			public RenderRunnable(Object object, String url, int arg1, int arg2, Renderer renderer, Bitmap bmp) {
				mObject = object;
				mUrl = url;
				mArg1 = arg1;
				mArg2 = arg2;
				mRenderer = renderer;
				mBitmap = bmp;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mUrl, mArg1, mArg2, mBitmap);
			}
		}

		/**
		 * The url is echoed back to render, so one Renderer can serve many concurrent image
		 * requests and match each bitmap to its source.
		 */
		public static void execute(String taskGroup, Object object, String url, int arg1, int arg2, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, url, arg1, arg2, renderer)));
		}

		public interface Renderer {
			/**
			 * bmp may be null; the download step explains when.
			 */
			public void render(Object object, String url, int arg1, int arg2, Bitmap bmp);
		}
	}

	// プロ小説作品ページ情報取得 API
	public static class GetProEssayNovelPageInfo {

		/**
		 * Fetches one page of a professional novel and returns both its block list and the
		 * page-level fields.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private int mPageIndex;
			private Renderer mRenderer;

			public DownloadRunnable(Object object, int workId, int pageIdx, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mPageIndex = pageIdx;
				mRenderer = renderer;
			}

			@Override
			public void run() {
				String url = MyUtil.getAPIUrl(String.format("cmd=get_pro_essaynovel_page_info&key=%s&w=%d&page_idx=%d",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						mPageIndex
						));
				String s = MyUtil.getStringFromHttpGet(url);
				// Blocks come from the list array, and the same text is parsed again as a map so
				// the top-level page fields are also available.
				StringMapArray blockList = MyUtil.getStringMapArrayFromString(s, "list");
				StringMap pageInfo = MyUtil.getStringMapFromString(s);
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mPageIndex, mRenderer, blockList, pageInfo));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private int mPageIndex;
			private Renderer mRenderer;
			private StringMapArray mBlockList;
			private StringMap mPageInfo;

			public RenderRunnable(Object object, int workId, int pageIdx, Renderer renderer, StringMapArray blockList, StringMap pageInfo) {
				mObject = object;
				mWorkId = workId;
				mPageIndex = pageIdx;
				mRenderer = renderer;
				mBlockList = blockList;
				mPageInfo = pageInfo;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mPageIndex, mBlockList, mPageInfo);
			}
		}

		public static void execute(String taskGroup, Object object, int workId, int pageIdx, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, pageIdx, renderer)));
		}

		public interface Renderer {
			/**
			 * Receives both parsed forms of the same reply, with the work id and page index from
			 * execute echoed back.
			 */
			public void render(Object object, int workId, int pageIdx, StringMapArray blockList, StringMap pageInfo);
		}
	}

	// プロ小説作品ページ一覧取得 API
	public static class GetProEssayNovelPageList {

		/**
		 * Requests a professional novel's page list using both work id and workset id, like
		 * GetProComicPageList but with a different command.
		 */
		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private int mWorkSetId;
			private String mCallClass;

			public DownloadRunnable(Object object, int workId, int worksetId, String callClass, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mWorkSetId = worksetId;
				mCallClass = callClass;
			}

			@Override
			public void run() {
				String url = MyUtil.getAPIUrl(String.format("cmd=get_pro_essaynovel_page_list&key=%s&w=%d&ws=%d&class=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						mWorkSetId,
						mCallClass));
				String s = MyUtil.getStringFromHttpGet(url);
				StringMapArray pageList = MyUtil.getStringMapArrayFromString(s, "list");
				// As with the pro comic list, only the work id is echoed to the renderer.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mRenderer, pageList));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private StringMapArray mPageList;

			public RenderRunnable(Object object, int workId, Renderer renderer, StringMapArray pageList) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mPageList = pageList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mPageList);
			}
		}

		public static void execute(String taskGroup, Object object, int workId, int worksetId, String callClass, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, worksetId, callClass, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int workId, StringMapArray pageList);
		}
	}

	/**
	 * Loads a professional work set's details: the top-level fields plus three named arrays, all
	 * parsed from one reply.
	 */
	public static class GetProWorksetInfo {

		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorksetId;
			private Renderer mRenderer;
			/**
			 * Sent as the from parameter; the shorter execute overload passes an empty string.
			 */
			private String mClickFrom;

			/**
			 * This constructor takes renderer before clickFrom, unlike the execute signature, so
			 * execute reorders the two arguments when building this object.
			 */
			public DownloadRunnable(Object object, int worksetId, Renderer renderer, String clickFrom) {
				mObject = object;
				mWorksetId = worksetId;
				mRenderer = renderer;
				mClickFrom = clickFrom;
			}

			@Override
			public void run() {
				String url = MyUtil.getAPIUrl(String.format("cmd=get_pro_workset_info&key=%s&ws=%d&from=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorksetId,
						mClickFrom));
				String s = MyUtil.getStringFromHttpGet(url);
				// One reply is parsed four times: as a map, and for each of the arrays under
				// worklist, relwork and infolist.
				StringMap workset_info = MyUtil.getStringMapFromString(s);
				StringMapArray work_info_list = MyUtil.getStringMapArrayFromString(s, "worklist");
				StringMapArray relwork_info_list = MyUtil.getStringMapArrayFromString(s, "relwork");
				StringMapArray info_list = MyUtil.getStringMapArrayFromString(s, "infolist");
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorksetId, mRenderer, workset_info, work_info_list, relwork_info_list, info_list));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorksetId;
			private Renderer mRenderer;
			private StringMap mWorksetInfo;
			private StringMapArray mWorkInfoList;
			private StringMapArray mRelWorkList;
			private StringMapArray mInfoList;

			public RenderRunnable(Object object, int worksetId, Renderer renderer, StringMap worksetInfo, StringMapArray workInfoList, StringMapArray relWorkList, StringMapArray infoList) {
				mObject = object;
				mWorksetId = worksetId;
				mRenderer = renderer;
				mWorksetInfo = worksetInfo;
				mWorkInfoList = workInfoList;
				mRelWorkList = relWorkList;
				mInfoList = infoList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorksetId, mWorksetInfo, mWorkInfoList, mRelWorkList, mInfoList);
			}
		}

		public static void execute(String taskGroup, Object object, int worksetId, String clickFrom, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, worksetId, renderer, clickFrom)));
		}

		/**
		 * Convenience overload that sends an empty from value, so the URL ends in from= with
		 * nothing after it.
		 */
		public static void execute(String taskGroup, Object object, int worksetId, Renderer renderer) {
			execute(taskGroup, object, worksetId, "", renderer);
		}

		public interface Renderer {
			/**
			 * Called on the main thread with the top-level map and the worklist, relwork and
			 * infolist arrays, in that order.
			 */
			public void render(Object object, int worksetId, StringMap worksetInfo, StringMapArray work_info_list, StringMapArray relwork_info_list, StringMapArray info_list);
		}
	}

	/**
	 * Loads a user work set's details: its top-level fields plus the chaplist and relwork arrays.
	 */
	public static class GetUgcWorkSetInfo {

		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorksetId;
			private Renderer mRenderer;
			private String mClickFrom;

			public DownloadRunnable(Object object, int worksetId, String clickFrom, Renderer renderer) {
				mObject = object;
				mWorksetId = worksetId;
				mRenderer = renderer;
				mClickFrom = clickFrom;
			}

			@Override
			public void run() {
				String url = MyUtil.getAPIUrl(String.format("cmd=get_ugc_workset_info&key=%s&ws=%d&from=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorksetId,
						mClickFrom));
				String s = MyUtil.getStringFromHttpGet(url);
				// Holds the workset's top-level reply fields; the renderer receives them as
				// workInfo.
				StringMap work_info = MyUtil.getStringMapFromString(s);
				StringMapArray chapInfoList = MyUtil.getStringMapArrayFromString(s, "chaplist");
				StringMapArray relwork_info_list = MyUtil.getStringMapArrayFromString(s, "relwork");
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorksetId, mRenderer, work_info, chapInfoList, relwork_info_list));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorksetId;
			private Renderer mRenderer;
			private StringMap mWorkInfo;
			private StringMapArray mChapInfoList;
			private StringMapArray mRelWorkList;

			public RenderRunnable(Object object, int worksetId, Renderer renderer, StringMap workInfo, StringMapArray chapInfoList, StringMapArray relWorkList) {
				mObject = object;
				mWorksetId = worksetId;
				mRenderer = renderer;
				mWorkInfo = workInfo;
				mChapInfoList = chapInfoList;
				mRelWorkList = relWorkList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorksetId, mWorkInfo, mChapInfoList, mRelWorkList);
			}
		}

		/**
		 * Defaults clickFrom to an empty string and delegates to the full overload below.
		 */
		public static void execute(String taskGroup, Object object, int worksetId, Renderer renderer) {
			execute(taskGroup, object, worksetId, "", renderer);
		}

		public static void execute(String taskGroup, Object object, int worksetId, String clickFrom, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, worksetId, clickFrom, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int worksetId, StringMap workInfo, StringMapArray chapInfoList, StringMapArray relWorkList);
		}
	}

	/**
	 * Loads a single user work's details, with the same chapter and related-work arrays as
	 * GetUgcWorkSetInfo.
	 */
	public static class GetUgcWorkInfo {

		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private String mClickFrom;

			public DownloadRunnable(Object object, int workId, String clickFrom, Renderer renderer) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mClickFrom = clickFrom;
			}

			@Override
			public void run() {
				String url = MyUtil.getAPIUrl(String.format("cmd=get_ugc_work_info&key=%s&w=%d&from=%s",
						MyUtil.getTimedDeviceKey(null),
						mWorkId,
						mClickFrom));
				String s = MyUtil.getStringFromHttpGet(url);
				StringMap work_info = MyUtil.getStringMapFromString(s);
				// Stores the requested id in the map as a string under work_id; for example workId
				// 42 adds work_id "42", so the renderer can read the id from the map itself.
				work_info.put("work_id", String.valueOf(mWorkId));
				StringMapArray chapInfoList = MyUtil.getStringMapArrayFromString(s, "chaplist");
				StringMapArray relwork_info_list = MyUtil.getStringMapArrayFromString(s, "relwork");
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mWorkId, mRenderer, work_info, chapInfoList, relwork_info_list));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mWorkId;
			private Renderer mRenderer;
			private StringMap mWorkInfo;
			private StringMapArray mChapInfoList;
			private StringMapArray mRelWorkList;

			public RenderRunnable(Object object, int workId, Renderer renderer, StringMap workInfo, StringMapArray chapInfoList, StringMapArray relWorkList) {
				mObject = object;
				mWorkId = workId;
				mRenderer = renderer;
				mWorkInfo = workInfo;
				mChapInfoList = chapInfoList;
				mRelWorkList = relWorkList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkId, mWorkInfo, mChapInfoList, mRelWorkList);
			}
		}

		/**
		 * Defaults clickFrom to an empty string and delegates to the full overload below.
		 */
		public static void execute(String taskGroup, Object object, int workId, Renderer renderer) {
			execute(taskGroup, object, workId, "", renderer);
		}

		public static void execute(String taskGroup, Object object, int workId, String clickFrom, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, workId, clickFrom, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int workId, StringMap workInfo, StringMapArray chapInfoList, StringMapArray relWorkList);
		}
	}

	/**
	 * Fetches details for a caller-supplied set of works and work sets in one request, returned in
	 * the given order.
	 */
	public static class GetWorkListFromIdList {

		private static class DownloadRunnable implements Runnable {
			private Object mObject;
			private Renderer mRenderer;
			private String mOrder;
			/**
			 * Each entry must hold a numeric work_id; entries whose work_id is zero or negative
			 * are sent by their workset_id instead.
			 */
			private StringMapArray mWorks;

			public DownloadRunnable(Object object, StringMapArray works, String order, Renderer renderer) {
				mObject = object;
				mRenderer = renderer;
				mOrder = order;
				mWorks = works;
			}

			@Override
			public void run() {
				String url;

				String wids = "", wsids = "";
				// Sorts the entries into two comma-separated id lists. For example, entries with
				// work_id 12, then work_id 0 with workset_id 7, then work_id 30 give wids "12,30,"
				// and wsids "7,"; the trailing comma is kept, and an empty input sends both lists
				// empty.
				for(int i = 0; i < mWorks.size(); i++){
					if(Integer.parseInt(mWorks.get(i).get("work_id")) > 0){
						wids += (mWorks.get(i).get("work_id")+",");
					}else{
						wsids += (mWorks.get(i).get("workset_id")+",");
					}
				}
				// Adds a fixed character encoded with MyUtil.urlEncodeSjis as _CODE, then appends
				// the order string and both id lists as built above.
				url = MyUtil.getAPIUrl("cmd=get_work_list_from_id_list&key=" + MyUtil.getTimedDeviceKey(null) + "&_CODE=" + MyUtil.urlEncodeSjis("あ") + "&o=" + mOrder + "&wids=" + wids + "&wsids=" + wsids);

				String s = MyUtil.getStringFromHttpGet(url);
				StringMapArray workList = MyUtil.getStringMapArrayFromString(s, "list");
				// Only the resulting list reaches the renderer; the input works array is not
				// echoed back.
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mRenderer, workList));
			}
		}

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private Renderer mRenderer;
			private StringMapArray mWorkList;

			public RenderRunnable(Object object, Renderer renderer, StringMapArray workList) {
				mObject = object;
				mRenderer = renderer;
				mWorkList = workList;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mWorkList);
			}
		}

		public static void execute(String taskGroup, Object object, StringMapArray works, String order, Renderer renderer) {
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, works, order, renderer)));
		}

		public interface Renderer {
			public void render(Object object, StringMapArray workList);
		}
	}

	// ping API
	public static class Ping {
		// =========================
		// 非同期でHTTPサーバーにアクセス
		// =========================

		private static class DownloadRunnable implements Runnable {
			/**
			 * Request inputs; the timeout bounds the HTTP GET and is also echoed to the renderer.
			 */
			private Object mObject;
			private int mTimeoutMilli;
			private Renderer mRenderer;

			public DownloadRunnable(Object object, int timeoutMilli, Renderer renderer) {
				mObject = object;
				mTimeoutMilli = timeoutMilli;
				mRenderer = renderer;
			}

			@Override
			public void run() {
				// Identifies the app to the server by package name and version code, in addition
				// to the timed device key.
				String url = MyUtil.getAPIUrl(String.format("cmd=ping&pkg=%s&v=%d&key=%s",
						MyUtil.getPackageName(),
						MyUtil.getVersionCode(),
						MyUtil.getTimedDeviceKey(null)
						));
				// The only call here that passes a timeout to MyUtil.getStringFromHttpGet; the
				// other calls use the single-argument form.
				String s = MyUtil.getStringFromHttpGet(url, mTimeoutMilli);
				StringMap ping_result = MyUtil.getStringMapFromString(s);
				EstarAPI.mHandler.post(new RenderRunnable(mObject, mTimeoutMilli, mRenderer, ping_result));
			}
		}

		// =========================
		// メインスレッドで結果を描画
		// =========================

		private static class RenderRunnable implements Runnable {
			private Object mObject;
			private int mTimeoutMilli;
			private Renderer mRenderer;
			private StringMap mResult;

			public RenderRunnable(Object object, int timeoutMilli, Renderer renderer, StringMap result) {
				mObject = object;
				mTimeoutMilli = timeoutMilli;
				mRenderer = renderer;
				mResult = result;
			}

			@Override
			public void run() {
				mRenderer.render(mObject, mTimeoutMilli, mResult);
			}
		}

		// =========================
		//	execute
		// =========================
		public static void execute(String taskGroup, Object object, int timeoutMilli, Renderer renderer) {
			// Like the other APIs, the result is delivered asynchronously, and the ping reply
			// arrives as a flat StringMap.
			HttpDownloader.getExecutor().execute(new HttpDownloader.Task(taskGroup, new DownloadRunnable(object, timeoutMilli, renderer)));
		}

		public interface Renderer {
			public void render(Object object, int timeoutMilli, StringMap result);
		}
	}

}
