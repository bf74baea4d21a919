/*
 * Shared download executor whose life is tied to a reference count. Services call startLoop when
 * they start and quitLoop when they end, and the pool is shut down and discarded when the count
 * returns to zero. getExecutor builds a new pool lazily, so work submitted later gets a fresh one.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.util.Log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpDownloader {
	private static final String CLASSTAG = "estarap1" + "." + HttpDownloader.class.getSimpleName();

	// 同時接続数の上限数
	private static final int CORE_POOL_SIZE = 5;
	private static final int MAX_POOL_SIZE = 10;
	private static final int KEEP_ALIVE_TIME = 10; // sec
	private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

	private static HttpDownloader sInstance = null;
	private static ThreadPoolExecutor sExecutor = null;
	private int mLoopRefCount = 0;

	private HttpDownloader() {
	}

	public static HttpDownloader getInstance() {
		if (sInstance == null) {
			sInstance = new HttpDownloader();
		}
		return sInstance;
	}

	/**
	 * The queue is unbounded, so tasks beyond the five core threads wait in it instead of growing
	 * the pool. The abort policy rejects tasks only once the pool is shut down.
	 */
	public static ThreadPoolExecutor getExecutor() {
		if (sExecutor == null) {
			sExecutor = new ThreadPoolExecutor(
				CORE_POOL_SIZE,
				MAX_POOL_SIZE,
				KEEP_ALIVE_TIME,
				KEEP_ALIVE_UNIT,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadPoolExecutor.AbortPolicy()
			);
		}
		return sExecutor;
	}
	
	public void startLoop() {
		++mLoopRefCount;
	}

	public void quitLoop() {
		--mLoopRefCount;
		// Two starts make the count 2. The first quit leaves 1 and keeps the pool; the second
		// reaches 0 and shuts it down.
		if (mLoopRefCount == 0 && sExecutor != null) {
			//すべてのスレッドを終了する
			Log.d(CLASSTAG, "Shutting down thread executor.");
			// shutdownNow interrupts running downloads and drops queued ones. Clearing the field
			// lets getExecutor build a new pool.
			sExecutor.shutdownNow();
			sExecutor = null;
		}
	}
	
	//ダウンロードタスク
	public static class Task extends FutureTask<Void> {
		//ダウンロードグループ
		public Task(String groupName, Runnable r) {
			// The task's result is null, and groupName is not stored.
			super(r, null);
		}
		
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return super.cancel(mayInterruptIfRunning);
		}
	}
}
