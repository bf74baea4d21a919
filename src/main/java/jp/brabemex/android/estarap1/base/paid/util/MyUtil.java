/*
 * Holds static helpers shared by the whole app. Cached startup state (package info, device id,
 * display width and the two user agents) is filled in by the initialize* calls and read back
 * through getters. initializeHttpUserAgentForWebView and initializePackageInfo must run before
 * initializeHttpUserAgentForApi, because the API user agent is built from their results. Settings
 * live in one SharedPreferences file. HTTP GET and POST go through HttpURLConnection and share
 * cookies with the WebView's CookieManager. JSON replies are flattened into StringMap objects.
 * Marked-up text goes through parseDecoratedString, then layoutDecoratedString, then
 * hitTestDecoratedString, in that order.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.http.HttpResponseCache;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.brabemex.android.estarap1.base.config.AppConfig;
import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.model.WorkType;
import jp.brabemex.android.estarap1.paid.base.R;

/**
 * アプリ共通の設定・通信・解析処理
 */
public class MyUtil {
	private static final String PREF_NAME = "estarap1";
	private static final String API_PATH = "api/android_p";
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int HTTP_TIMEOUT = 20000;
	private static final Random sRandom = new Random();

	public enum PushNoticeSetting { ON, OFF }

	public enum NovelFontSizeSetting { SMALL, MEDIUM, LARGE }

	public enum ViewerType { ViewerType1, ViewerType2 }

	public enum TextDecorationItemType { EMOJI, GAIJI, PAGE_LINK, DOT_SPAN }

	/**
	 * 装飾文字列の装飾。offset は DecoratedString.text 上の [offsetStart, offsetEnd)、
	 * left/top/right/bottom は layoutDecoratedString に渡した Layout の座標(px)
	 */
	public static class TextDecorationItem {
		public TextDecorationItemType type;
		public String code;
		public int offsetStart;
		public int offsetEnd;
		public float left;
		public float top;
		public float right;
		public float bottom;
	}

	/**
	 * マークアップを解いた表示用文字列と、その装飾(offset順)
	 */
	public static class DecoratedString {
		public String text = "";
		public ArrayList<TextDecorationItem> decos = new ArrayList<TextDecorationItem>();
	}

	/**
	 * Each match takes one of three shapes: groups 1 and 2 for emoji or gaiji, groups 3 and 4 for
	 * a link target and its label, and group 5 for dot text. The lazy .*? ends a span at the first
	 * closing tag, and DOTALL lets a span cross line breaks.
	 */
	private static final Pattern DECORATION = Pattern.compile(
			"\\[(emoji|gaiji):([^\\]]+)\\]|\\[link:([^\\]]+)\\](.*?)\\[/link\\]|\\[dot\\](.*?)\\[/dot\\]", Pattern.DOTALL);

	/**
	 * These hold their defaults until the matching initialize or load call runs. A null sDeviceId
	 * means the device id has not been cached yet.
	 */
	private static String sPackageName = "";
	private static int sVersionCode = 0;
	private static boolean sAndroidMarketBuild = false;
	private static String sDeviceId = null;
	private static int sDisplayWidth = 0;
	private static boolean sRealPayingUser = false;
	private static String sUserAgentForApi = null;
	private static String sUserAgentForWebView = null;

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 設定値(文字列リソース)をメモリにキャッシュする
	 */
	public static void loadConfig(Context context) {
		AppConfig.setProWorksetKey(context.getString(R.string.workset_key));
		// A resource that is not numeric becomes 0.
		AppConfig.setAppNo(parseInt(context.getString(R.string.app_no)));
		AppConfig.setAppVer(parseInt(context.getString(R.string.app_ver)));
		// Only the text true in any case, after trimming, gives true. Any other text gives false.
		AppConfig.setOpenTocFirst(Boolean.parseBoolean(context.getString(R.string.open_toc).trim()));
	}

	public static void initializePackageInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sPackageName = info.packageName;
			sVersionCode = info.versionCode;
		} catch (Exception e) {
			// The package name still gets set, and the version code stays 0.
			sPackageName = context.getPackageName();
		}
	}

	public static void initializeAndroidMarketBuildFlag(Context context) {
		try {
			// The flag is true only when the installer name equals the string checked here. A null
			// installer or an exception gives false.
			sAndroidMarketBuild = "com.android.vending".equals(
					context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		} catch (Exception e) {
			sAndroidMarketBuild = false;
		}
	}

	/**
	 * 端末IDをキャッシュする。電話のIDが取れなければ ANDROID_ID を使う
	 */
	public static void initializeDeviceIdAndSimIdCache(Context context) {
		// The id is computed once per process. Later calls return here without doing anything.
		if (sDeviceId != null) {
			return;
		}
		String id = null;
		try {
			// Any exception here, for example a missing permission, falls through to ANDROID_ID.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		try {
			// URLに直接付けるので、キャッシュ時にエンコードしておく
			sDeviceId = (id == null) ? "" : URLEncoder.encode(id, "UTF-8");
		} catch (Exception e) {
			sDeviceId = "";
		}
	}

	public static void initializeDisplayMetricsCache(Context context) {
		sDisplayWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void initializeCookieManager(Context context) {
		try {
			CookieSyncManager.createInstance(context);
			CookieManager.getInstance().setAcceptCookie(true);
		} catch (Exception e) {
		}
	}

	/**
	 * 保存されたクライアント情報(会員・課金状態)をメモリに読み込む
	 */
	public static void loadClientVariables(Context context) {
		sRealPayingUser = getPreferences(context).getBoolean("is_real_paying_user", false);
	}

	public static void initializeHttpUserAgentForApi(Context context) {
		// Uses the WebView user agent if it is already cached, otherwise the system http.agent.
		// The result looks like "<base> estarap1/<package>/<versionCode>".
		String base = (sUserAgentForWebView != null) ? sUserAgentForWebView : System.getProperty("http.agent");
		sUserAgentForApi = base + " estarap1/" + sPackageName + "/" + sVersionCode;
	}

	public static void initializeHttpUserAgentForWebView(Context context) {
		// Fetched only once. If the call fails, the value stays null and the API user agent falls
		// back to http.agent.
		if (sUserAgentForWebView == null) {
			try {
				sUserAgentForWebView = WebSettings.getDefaultUserAgent(context);
			} catch (Exception e) {
			}
		}
	}

	public static void disableCacheManager() {
		try {
			// Deletes any installed response cache. openHttp also turns caching off for each
			// connection.
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				cache.delete();
			}
		} catch (Exception e) {
		}
	}

	public static void setIsTablet(Context context, boolean isTablet) {
		getPreferences(context).edit().putBoolean("is_tablet", isTablet).commit();
	}

	/**
	 * PUSH通知設定が未保存のときだけ初期値(ON)を書き込む
	 */
	public static void setPushNoticeSettingDefault(Context context) {
		if (!getPreferences(context).contains("push_notice")) {
			setPreferenceString(context, "push_notice", PushNoticeSetting.ON.name());
		}
	}

	public static PushNoticeSetting getPushNoticeSetting(Context context) {
		return getEnumSetting(context, "push_notice", PushNoticeSetting.ON);
	}

	/**
	 * 閲覧履歴の最大の work_id(履歴が無ければ 0)
	 */
	public static int getMaxReadWorkId(Context context) {
		int max = 0;
		for (StringMap m : BookshelfData.getHistoryWorkList(context, 0, 300)) {
			max = Math.max(max, m.getInt("work_id"));
		}
		return max;
	}

	/**
	 * PCの最終更新日の方が新しければ true
	 */
	public static boolean usePcComicInfo(StringMap work, StringMap history) {
		// The comparison is strict, so equal dates give false.
		return work.getInt("mod_date_pc") > work.getInt("mod_date_to_push_notice");
	}

	public static NovelFontSizeSetting getNovelFontSizeSetting(Context context) {
		return getEnumSetting(context, "novel_font_size", NovelFontSizeSetting.MEDIUM);
	}

	public static ViewerType getViewerType(Context context) {
		return getEnumSetting(context, "viewer_type", ViewerType.ViewerType1);
	}

	/**
	 * 保存された設定値(定数名)。未保存・不正なら defaultValue
	 */
	private static <E extends Enum<E>> E getEnumSetting(Context context, String key, E defaultValue) {
		try {
			// getDeclaringClass yields the enum type of defaultValue. A stored name that is empty
			// or differs in case, such as "large" compared with LARGE, throws
			// IllegalArgumentException and gives the default.
			return Enum.valueOf(defaultValue.getDeclaringClass(), getPreferences(context).getString(key, ""));
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * @return 1 = FP, 2 = SP (setLastViewerMode で保存した値、既定は 1)
	 */
	public static int getLastViewerMode(Context context) {
		// Any stored value other than 2, including an empty one, reads as 1.
		return parseInt(getPreferenceString(context, "last_viewer_mode")) == 2 ? 2 : 1;
	}

	/**
	 * 最後に表示した画面の情報を保存する
	 */
	public static void setLastScreenInfo(Context context, StringMap info) {
		// Each entry is stored under "last_screen_" plus its key, and all of them are written by
		// one commit. Keys saved earlier that are not in info are kept.
		SharedPreferences.Editor e = getPreferences(context).edit();
		for (Map.Entry<String, String> entry : info.entrySet()) {
			e.putString("last_screen_" + entry.getKey(), entry.getValue());
		}
		e.commit();
	}

	public static String getPackageName() {
		return sPackageName;
	}

	public static int getVersionCode() {
		return sVersionCode;
	}

	public static int getDisplayWidth() {
		return sDisplayWidth;
	}

	public static boolean isRealPayingUser() {
		return sRealPayingUser;
	}

	public static String getWebHostName() {
		return AppConfig.getEstarHost();
	}

	public static String getPreferenceString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void setPreferenceString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void setLastViewerMode(Context context, String mode) {
		setPreferenceString(context, "last_viewer_mode", mode);
	}

	public static boolean finishNextAppInfo(Context context) {
		return getPreferences(context).getBoolean("finish_next_app_info", false);
	}

	public static void setFinishNextAppInfo(Context context) {
		getPreferences(context).edit().putBoolean("finish_next_app_info", true).commit();
	}

	public static boolean finishFirstAppInfo(Context context) {
		return getPreferences(context).getBoolean("finish_first_app_info", false);
	}

	public static void setFinishFirstAppInfo(Context context) {
		getPreferences(context).edit().putBoolean("finish_first_app_info", true).commit();
	}

	/**
	 * @param query URLエンコード済みのクエリ(そのまま付ける)
	 */
	public static String getAPIUrl(String query) {
		return "http://" + getWebHostName() + "/" + API_PATH + "?" + query;
	}

	/**
	 * 端末IDと現在時刻(UNIX秒)からなるキー
	 * @param context 未使用(null可)。キャッシュ済みの端末IDを使う
	 */
	public static String getTimedDeviceKey(Context context) {
		// The key has the form <encodedDeviceId>_<seconds>. It is only "_<seconds>" if
		// initializeDeviceIdAndSimIdCache has not run.
		return (sDeviceId == null ? "" : sDeviceId) + "_" + getUnixtime();
	}

	public static String getStringFromHttpGet(String url) {
		return getStringFromHttpGet(url, HTTP_TIMEOUT);
	}

	public static String getStringFromHttpGet(String url, int timeoutMillis) {
		return httpRequestString(url, null, timeoutMillis);
	}

	/**
	 * @param params 値はエンコード済み。そのまま k=v&k=v で送る
	 */
	public static String getStringFromHttpPost(String url, Map<String, String> params) {
		// Joins the pairs in the map's iteration order. An empty map gives an empty body, which is
		// still non-null, so the request is still sent as a POST.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(e.getKey()).append('=').append(e.getValue());
		}
		return httpRequestString(url, body.toString(), HTTP_TIMEOUT);
	}

	public static byte[] getBytesFromHttpGet(String url) {
		HttpURLConnection conn = openHttp(url, null, HTTP_TIMEOUT);
		return (conn == null) ? null : readBody(conn);
	}

	private static String httpRequestString(String url, String postBody, int timeoutMillis) {
		HttpURLConnection conn = openHttp(url, postBody, timeoutMillis);
		if (conn == null) {
			return null;
		}
		byte[] b = readBody(conn);
		if (b == null) {
			return null;
		}
		// For Content-Type "text/html; charset=Shift_JIS; x" this reads Shift_JIS. If no charset
		// is given, UTF-8 is used. A charset name the platform does not support falls back to the
		// platform default.
		String charset = "UTF-8";
		String type = conn.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
		}
		try {
			return new String(b, charset);
		} catch (Exception e) {
			return new String(b);
		}
	}

	/**
	 * 接続して応答コードまで受け取る。Cookie は WebView と共有する。失敗時は null
	 */
	private static HttpURLConnection openHttp(String url, String postBody, int timeoutMillis) {
		try {
			// Headers are set before the body is written, and getResponseCode is what actually
			// sends the request. Any failure, or any status of 400 or above, gives null, so
			// callers cannot tell an HTTP error from a network error.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setUseCaches(false);
			if (sUserAgentForApi != null) {
				conn.setRequestProperty("User-Agent", sUserAgentForApi);
			}
			String cookie = getCookie(url);
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (postBody != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() >= 400) {
				conn.disconnect();
				return null;
			}
			// Cookies the server sets are copied into CookieManager, so later requests here and
			// pages in the WebView both send them.
			List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String c : setCookies) {
					CookieManager.getInstance().setCookie(url, c);
				}
			}
			return conn;
		} catch (Throwable e) {
			return null;
		}
	}

	private static String getCookie(String url) {
		try {
			return CookieManager.getInstance().getCookie(url);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Always disconnects in finally, so each connection from openHttp serves exactly one read. A
	 * failure partway through gives null, not partial data.
	 */
	private static byte[] readBody(HttpURLConnection conn) {
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Throwable e) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * JSONオブジェクトの最上位のスカラー値を StringMap にする。不正な入力は空のマップ
	 */
	public static StringMap getStringMapFromString(String body) {
		try {
			// A null, malformed or non-object body gives an empty map.
			return toStringMap(new JSONObject(body));
		} catch (Exception e) {
			return new StringMap();
		}
	}

	/**
	 * 最上位の key の配列をフラットな StringMap の並びにする。無ければ空の配列
	 */
	public static StringMapArray getStringMapArrayFromString(String body, String key) {
		StringMapArray ret = new StringMapArray();
		try {
			// A missing key or a value that is not an array gives an empty result. Array elements
			// that are not objects are skipped.
			JSONArray list = new JSONObject(body).getJSONArray(key);
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.optJSONObject(i);
				if (o != null) {
					ret.add(toStringMap(o));
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	private static StringMap toStringMap(JSONObject o) {
		StringMap map = new StringMap();
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			Object v = o.opt(k);
			// Nested objects, arrays and JSON null are dropped. Numbers and booleans are
			// stringified, so 12 becomes "12" and true becomes "true".
			if (v != null && v != JSONObject.NULL && !(v instanceof JSONObject) && !(v instanceof JSONArray)) {
				map.put(k, String.valueOf(v));
			}
		}
		return map;
	}

	public static String urlEncodeSjis(String s) {
		try {
			return URLEncoder.encode(s, "Shift_JIS");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Surrounding spaces are trimmed, so " 42 " gives 42. Null, "4.2" and values beyond the int
	 * range all give 0.
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static WorkType getWorkType(String workTypeName) {
		for (WorkType t : WorkType.values()) {
			// Matching ignores case, so names produced by getWorkTypeName map back to their
			// constant. Null or an unknown name gives UNKNOWN.
			if (t.name().equalsIgnoreCase(workTypeName)) {
				return t;
			}
		}
		return WorkType.UNKNOWN;
	}

	public static String getWorkTypeName(WorkType workType) {
		return workType.name().toLowerCase(Locale.US);
	}

	public static void showMessageDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", onOk).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * @return atan2(y, x) の角度(度)
	 */
	public static float TanToDegree(float y, float x) {
		// Takes y first, like atan2. For example, (1, 1) gives 45.
		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	/**
	 * 拡大縮小した新しいBitmap(元と同じ大きさでも複製する)。scale が 0 以下なら null
	 */
	public static Bitmap makeZoomedBitmap(Bitmap src, float scale) {
		// The new size is the rounded product, so 100x60 at 0.5 becomes 50x30. drawBitmap keeps
		// each side at least 1.
		if (scale <= 0) {
			return null;
		}
		return drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
				Math.round(src.getWidth() * scale), Math.round(src.getHeight() * scale));
	}

	/**
	 * (x, y) から幅 w 高さ h を切り抜いた新しいBitmap。元の範囲に収まるよう詰める
	 */
	public static Bitmap makeCroppedBitmap(Bitmap src, int x, int y, int w, int h) {
		// The rectangle is clamped into the source and is never smaller than 1x1. For a 100x100
		// source with x=-10, y=90, w=50, h=50, this gives left 0, top 90 and a size of 50x10.
		int left = Math.max(0, Math.min(x, src.getWidth() - 1));
		int top = Math.max(0, Math.min(y, src.getHeight() - 1));
		int width = Math.max(1, Math.min(w, src.getWidth() - left));
		int height = Math.max(1, Math.min(h, src.getHeight() - top));
		return drawBitmap(src, new Rect(left, top, left + width, top + height), width, height);
	}

	/**
	 * UGCサムネイル画像に加工: 幅 width、高さはその 1.5 倍(表紙の比率)に中央で切り抜く
	 */
	public static Bitmap makeUgcThumbnailBitmap(Context context, Bitmap src, int width) {
		// For example, width 100 gives height 150. With a 400x300 source, scale = max(0.25, 0.5) =
		// 0.5, so the crop is 200x300 starting at (100, 0), centred, and is drawn at 100x150.
		int height = width * 3 / 2;
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int w = Math.round(width / scale);
		int h = Math.round(height / scale);
		int left = (src.getWidth() - w) / 2;
		int top = (src.getHeight() - h) / 2;
		return drawBitmap(src, new Rect(left, top, left + w, top + h), width, height);
	}

	/**
	 * 小さいタイトル画像に加工: 広告画像の幅(リソース)に縮小拡大する
	 */
	public static Bitmap makeSmallTitleBitmap(Context context, Bitmap src) {
		// Scales by the target width over the source width, which keeps the aspect ratio.
		int width = context.getResources().getDimensionPixelSize(R.dimen.horiz_workadlist_view_item_adimage_width);
		return makeZoomedBitmap(src, (float) width / src.getWidth());
	}

	private static Bitmap drawBitmap(Bitmap src, Rect from, int width, int height) {
		try {
			// Bitmap filtering smooths the scaling. Running out of memory gives null rather than
			// an error.
			Bitmap dst = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
			new Canvas(dst).drawBitmap(src, from, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
					new Paint(Paint.FILTER_BITMAP_FLAG));
			return dst;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * @return 0 以上 n 未満の乱数
	 */
	public static int rand(int n) {
		// n must be positive, because nextInt throws otherwise.
		return sRandom.nextInt(n);
	}

	/**
	 * [emoji:CODE] [gaiji:CODE] は全角空白1文字に、[link:TARGET]label[/link] は label に、
	 * [dot]text[/dot] は text になる(processDecoSpan が false なら傍点は付けない)。
	 * 閉じていないタグや他の書式はそのまま残す
	 */
	public static DecoratedString parseDecoratedString(String text, boolean processDecoSpan) {
		DecoratedString ret = new DecoratedString();
		if (text == null) {
			return ret;
		}
		StringBuilder b = new StringBuilder();
		Matcher m = DECORATION.matcher(text);
		int last = 0;
		while (m.find()) {
			// Offsets are taken from the output builder, not the source text, so they index into
			// ret.text. Items are added in match order, so decos are sorted by offsetStart.
			// hitTestDecoratedString depends on that order.
			b.append(text, last, m.start());
			last = m.end();
			TextDecorationItem item = new TextDecorationItem();
			item.offsetStart = b.length();
			if (m.group(1) != null) {
				item.type = m.group(1).equals("emoji") ? TextDecorationItemType.EMOJI : TextDecorationItemType.GAIJI;
				item.code = m.group(2);
				b.append('\u3000');
			} else if (m.group(3) != null) {
				item.type = TextDecorationItemType.PAGE_LINK;
				item.code = m.group(3);
				b.append(m.group(4));
			} else {
				item.type = TextDecorationItemType.DOT_SPAN;
				b.append(m.group(5));
			}
			item.offsetEnd = b.length();
			// Dot text is always kept in the output. Only its item is dropped when processDecoSpan
			// is false.
			if (item.type != TextDecorationItemType.DOT_SPAN || processDecoSpan) {
				ret.decos.add(item);
			}
		}
		// The rest of the text after the last match, including an unclosed tag such as [dot]open,
		// is copied verbatim.
		b.append(text, last, text.length());
		ret.text = b.toString();
		return ret;
	}

	/**
	 * 絵文字・外字の枠(文字の大きさの正方形、字形の高さ)を layout の座標で求める
	 */
	public static void layoutDecoratedString(DecoratedString str, Layout layout) {
		Paint.FontMetrics fm = layout.getPaint().getFontMetrics();
		// The box side is the text size rounded, and at least 1. Emoji and gaiji take this width
		// instead of the placeholder space's width. Links end at offsetEnd or at the end of their
		// line, whichever comes first, so a wrapped link gets only its first-line part. Top and
		// bottom come from the font's ascent and descent around the baseline. Items that start
		// past the layout's text are skipped and keep their earlier coordinates.
		int box = Math.max(1, Math.round(layout.getPaint().getTextSize()));
		for (TextDecorationItem e : str.decos) {
			if (e.offsetStart >= layout.getText().length()) {
				continue;
			}
			int line = layout.getLineForOffset(e.offsetStart);
			int baseline = layout.getLineBaseline(line);
			e.left = layout.getPrimaryHorizontal(e.offsetStart);
			e.right = (e.type == TextDecorationItemType.EMOJI || e.type == TextDecorationItemType.GAIJI)
					? e.left + box : layout.getPrimaryHorizontal(Math.min(e.offsetEnd, layout.getLineEnd(line)));
			e.top = baseline + fm.ascent;
			e.bottom = baseline + fm.descent;
		}
	}

	/**
	 * (x, y) にある装飾(limitOffset より前のもの)。リンクは文字位置、絵文字・外字は枠で判定する
	 */
	public static TextDecorationItem hitTestDecoratedString(DecoratedString str, Layout layout, int limitOffset, int x, int y) {
		// Links are matched by the character offset under (x, y), while emoji and gaiji are
		// matched by their boxes. Dot spans never match. The loop breaks at the first item at or
		// past limitOffset, which is correct only because decos are sorted by offset.
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		for (TextDecorationItem e : str.decos) {
			if (e.offsetStart >= limitOffset) {
				break;
			}
			if (e.type == TextDecorationItemType.PAGE_LINK ? (e.offsetStart <= offset && offset < e.offsetEnd)
					: (e.type != TextDecorationItemType.DOT_SPAN && e.left <= x && x < e.right && e.top <= y && y < e.bottom)) {
				return e;
			}
		}
		return null;
	}

	public static int getUnixtime() {
		// Seconds since the epoch, narrowed to int.
		return (int) (System.currentTimeMillis() / 1000);
	}
}
