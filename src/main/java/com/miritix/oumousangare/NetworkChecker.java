/*
 * Turns connectivity broadcasts into a static flag that any code can read through isAvailable.
 */
package com.miritix.oumousangare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps whether a connection is up, from the system's connectivity broadcast. Until the first
 * broadcast it counts the network as available.
 */
public class NetworkChecker extends BroadcastReceiver {

	/**
	 * Volatile because onReceive writes it on the main thread while readers may run on other
	 * threads.
	 */
	private static volatile boolean available = true;

	public static boolean isAvailable() {
		return available;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the extra reads as false, which counts as connected.
		available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}

}
