/*
 * Relays results that services send back through a parcelable ResultReceiver to a single screen
 * callback, which can be swapped or cleared at any time.
 */
package com.telvedex.myasics.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver handed to the services in the EXTRA_RESULT_RECEIVER extra. Results are passed on
 * to the receiver set with setReceiver; while no receiver is set (null), results are dropped.
 */
public class DefaultResultReceiver extends ResultReceiver {

	private Callbacks mReceiver;

	/**
	 * Results are delivered on the handler's thread.
	 */
	public DefaultResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Callbacks receiver) {
		// Only one receiver is kept. Setting null stops delivery, and results that arrive
		// meanwhile are lost, not queued.
		mReceiver = receiver;
	}

	/**
	 * Implemented by the screens that start service calls.
	 */
	public interface Callbacks {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
