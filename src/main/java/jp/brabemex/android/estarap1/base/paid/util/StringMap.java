package jp.brabemex.android.estarap1.base.paid.util;

import java.util.concurrent.ConcurrentHashMap;

public class StringMap extends ConcurrentHashMap<String, String> {

	/**
	 * 
	 * get value. return zero string if the key is not found
	 * @param key 
	 * @return value 
	 */
	public String get(Object key) {
		// Missing keys return "" instead of null, so callers can use the result without a null
		// check.
		String ret = super.get(key);
		if (ret == null) {
			ret = "";
		}
		return	ret;
	}
	
	/**
	 * 
	 * get value as integer. return 0 if the key is not found or the value is invalid
	 * @param key 
	 * @return value 
	 */
	public int getInt(String key) {
		String ret = get(key);
		int retInt = 0;
		try {
			// A missing key parses "", which throws, so absent, empty and non-numeric values all
			// give 0, the same as a stored "0".
			retInt = Integer.parseInt(ret);
		} catch (NumberFormatException nfe) {
		}
		return retInt;
	}
}
