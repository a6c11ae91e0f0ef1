/*
 * Holds a single helper that starts an AsyncTask on the shared pool executor.
 */
package com.telvedex.myasics.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Calls that need API 11 (Honeycomb), kept in their own class so older platforms never load them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SDK11 {

	/**
	 * Runs the task on the shared thread pool, so several tasks run side by side instead of one
	 * after another as execute() does from API 11 on.
	 */
	public static <P> void executeOnThreadPool(AsyncTask<P, ?, ?> task, P... params) {
		// THREAD_POOL_EXECUTOR is shared across the process, so these tasks compete with all other
		// pooled tasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
