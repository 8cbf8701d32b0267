/*
 * Waits for the first connectivity broadcast that finds an active, connected network, then
 * unregisters itself and calls initialize again with the context, key, properties and callback
 * saved by the earlier call.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReadyReceiver extends BroadcastReceiver {

	public static final String TAG = NetworkReadyReceiver.class
			.getSimpleName();
	
	
	private final IxmelorSdk sdk;
	public NetworkReadyReceiver(IxmelorSdk sdk_) {
		sdk = sdk_;
	}

	public void onReceive(final Context context, final Intent intent) {
		try {
			// Broadcasts without extras are ignored.
			if (intent.getExtras() != null) {
				ConnectivityManager conn =
						(ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo net = conn.getActiveNetworkInfo();
				if (net != null && net.isConnected()) {
					// Unregistering before initialize keeps a later broadcast from starting
					// initialization a second time through this receiver.
					context.unregisterReceiver(this);
					sdk.initialize(sdk.context, sdk.clientKey,
							sdk.configJson, sdk.pendingRunnable);
				}
			}
		} catch (Exception e) {
			IxmelorSdk.getInstance().reportError(NetworkReadyReceiver.class, e);
		}
	}


}
