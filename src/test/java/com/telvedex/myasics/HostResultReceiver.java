package com.telvedex.myasics;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's ResultReceiver as Android has it. Robolectric's own shadow calls onReceiveResult
 * at once on the sending thread (a service's worker thread); Android posts the result to the
 * receiver's Handler, which the app's screens give for the main thread. This shadow implements
 * nothing, so the platform's own send runs.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
