/*
 * Holds process-wide static settings and builds the server URLs and app key from them. The key is
 * the workset key, app number and app version joined as key + no + "_" + ver. This means
 * setProWorksetKey, setAppNo and setAppVer must run before any getter, or the initial defaults end
 * up in the result. The host comes from a system property when one is set, and otherwise from the
 * static service type.
 */
package jp.brabemex.android.estarap1.base.config;

import jp.brabemex.android.estarap1.base.paid.model.EstarServiceType;

public class AppConfig {
	private static String ProWorksetKey = "";
	private static boolean OpenTocFirst = false;
	private static int AppNo = 0;
	private static int AppVer = 0;
	private static EstarServiceType ServiceType = EstarServiceType.PROCUCT;

	public static String getWorkTocUrl() {
		// Example: key "ab", number 3 and version 7 give key=ab3_7 on the host from getEstarHost,
		// with the values inserted as they are and no URL encoding.
		return String.format("http://%s/_app_comic_book_toc?key=%s", getEstarHost(), ProWorksetKey + AppNo + "_" + AppVer);
	}

	public static String getWorkTocUrlNoDomain() {
		return String.format("_app_comic_book_toc?key=%s", ProWorksetKey + AppNo + "_" + AppVer);
	}

	public static String getAppFirstBootURL() {
		return getWorkTocUrl() + "&new=1";
	}

	public static String getWorksetKey() {
		return ProWorksetKey;
	}

	public static String getAppKey() {
		return ProWorksetKey + AppNo + "_" + AppVer;
	}

	public static String getEstarHost() {
		// When set, the estar.host system property overrides the service type in every case, DEV
		// and STAGE included.
		if (System.getProperty("estar.host") != null) return System.getProperty("estar.host");
		String estar_host = "service.example";
		// PROCUCT, and any type other than DEV or STAGE, keeps the production host.
		if (ServiceType == EstarServiceType.DEV) {
			estar_host = "stage.dev.service.example";
		} else if (ServiceType == EstarServiceType.STAGE) {
			estar_host = "stage.service.example";
		}
		return estar_host;
	}

	public static void setAppNo(int no) {
		AppNo = no;
	}

	public static void setAppVer(int ver) {
		AppVer = ver;
	}

	public static void setProWorksetKey(String key) {
		ProWorksetKey = key;
	}

	public static void setOpenTocFirst(boolean toc) {
		OpenTocFirst = toc;
	}

	public static boolean OpenTocFirst() {
		return OpenTocFirst;
	}
}
