package jp.brabemex.android.estarap1.base.paid.util;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;

/**
 * VersionDependentAPI - it manages interface difference between Android SDKs.
 */
public class VersionDependentAPI {
	private VersionDependentAPI(){}

	/**
	 * Keeps every Invoker default: zero pointers, zero coordinates and no local storage.
	 */
	private static class Sdk4Invoker extends Invoker {
	}
	
	private static class Sdk5Invoker extends Invoker {
		public int motionEventGetPointerCount(MotionEvent motionEvent) {
			return motionEvent.getPointerCount();
		}
		public float motionEventGetX(MotionEvent motionEvent, int pointerIndex) {
			return motionEvent.getX(pointerIndex);
		}
		public float motionEventGetY(MotionEvent motionEvent, int pointerIndex) {
			return motionEvent.getY(pointerIndex);
		}
		public void enableLocalStorage(Context context, WebSettings settings) {
			// enable local storage
			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);
			// Database files go in the app-private "database" directory, which getDir creates if
			// it is absent.
			String databasePath = context.getDir("database", Context.MODE_PRIVATE).getPath();
			settings.setDatabasePath(databasePath);
		}
	}
	
	/**
	 * Invoker
	 */
	public abstract static class Invoker {
		
		/**
		 * motionEvent - the final result of MotionEvent.getPointerCount()
		 */
		public int motionEventGetPointerCount(MotionEvent motionEvent) {
			// The defaults report zero pointers, so callers must not pass a pointer index to getX
			// or getY when this returns 0.
			return 0;
		}
		
		/**
		 * motionEvent - the final result of MotionEvent.getX()
		 */
		public float motionEventGetX(MotionEvent motionEvent, int pointerIndex) {
			return 0;
		}
		
		/**
		 * motionEvent - the final result of MotionEvent.getY()
		 */
		public float motionEventGetY(MotionEvent motionEvent, int pointerIndex) {
			return 0;
		}
		
		/**
		 * enableLocalStorage - the final result of WebSettings.setDomStorageEnabled() and setDatabaseEnabled()
		 */
		public void enableLocalStorage(Context context, WebSettings settings) {
		}
	}
	
	/**
	 * verify if the Version of the current SDK is compatible to VersionDependentAPI's SDK 5.
	 * @return boolean - compatible
	 */	
	static public boolean isSdk5OrNewer() {
		// Uses the same threshold as getInstance. Keep the two in step.
		return (android.os.Build.VERSION.SDK_INT >= 5);
	}

	
	/**
	 * Builds a new invoker on every call. Nothing is cached.
	 */
	static public Invoker getInstance() {
		Invoker invoker = null;
		
		// Obtain an instance of Invoker
		if (android.os.Build.VERSION.SDK_INT >= 5) {
			invoker = new Sdk5Invoker();
		} else {
			invoker = new Sdk4Invoker();
		}
		return invoker;
		
	}
}
