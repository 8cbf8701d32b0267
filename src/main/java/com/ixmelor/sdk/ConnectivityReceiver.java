/*
 * Reacts to Wi-Fi state and connectivity broadcasts by tracking the current network identity in
 * lastSsid: the Wi-Fi SSID, or the marker NM_MOBILE for a connected mobile network. Whenever that
 * identity changes, it asks the session manager to refresh its network state. After either branch
 * it checks overall connectivity and starts or stops the health checker, the proxy selector and
 * the local proxy together, so all three follow the connection. A failure while toggling them
 * reports the error and shuts the whole SDK down; any other failure is only reported.
 */
package com.ixmelor.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixmelor.cproxy.CProxyJNI;

@SuppressLint("NewApi")
public class ConnectivityReceiver extends BroadcastReceiver {

	public static final String TAG = ConnectivityReceiver.class
			.getSimpleName();

	private NetworkSessionManager configFetcher;
	private CProxyJNI proxy;

	private String lastSsid;
	private ProxyController localProxy;
	private ProxyHealthChecker healthChecker;
	private IxmelorProxySelector proxySelector;

	public ConnectivityReceiver(CProxyJNI proxy_,
			NetworkSessionManager configFetcher_,
			ProxyHealthChecker healthChecker_,
			IxmelorProxySelector proxySelector_, ProxyController localProxy_) {
		proxy = proxy_;
		configFetcher = configFetcher_;
		healthChecker = healthChecker_;
		proxySelector = proxySelector_;
		localProxy = localProxy_;
	}

	public void onReceive(Context context, Intent intent) {
		try {
			CProxyJNI.applyDefaults();
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String ssid = wifiInfo.getSSID();

					// The first identity seen is only recorded and never counts as a change, so
					// the first broadcast triggers no refresh. After that, an "<unknown ssid>"
					// report is skipped and leaves lastSsid as it was, and SSIDs are compared
					// ignoring case.
					if (lastSsid == null) {
						lastSsid = ssid;
					} else if (!ssid.equalsIgnoreCase("<unknown ssid>")) {
						if (!ssid.equalsIgnoreCase(lastSsid)) {
							lastSsid = ssid;
							configFetcher.refreshNetworkState();
						}
					}
				}
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				int type = -1;
				// Before API 17 the network type is read from the NetworkInfo extra; from API 17
				// on it comes from the EXTRA_NETWORK_TYPE int extra.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
					NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					type = info.getType();
				} else {
					type = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
				}
				boolean onMobile = (type == ConnectivityManager.TYPE_MOBILE);

				NetworkInfo netInfo = cm.getNetworkInfo(type);
				if (onMobile) {
					if (netInfo.isConnected()) {
						// here, we're using mobile's network.
						if (lastSsid == null) {
							// Mobile uses the fixed marker NM_MOBILE in lastSsid, so moving from
							// Wi-Fi to mobile, or back, counts as an identity change and triggers
							// a refresh.
							lastSsid = "NM_MOBILE";
						} else {
							if (!lastSsid.equalsIgnoreCase("NM_MOBILE")) {
								lastSsid = "NM_MOBILE";
								configFetcher.refreshNetworkState();
							}
						}
					}
				}
			}

			try {
				// Runs on every broadcast that got this far, including ones where nothing changed,
				// so start and stop may be called repeatedly on already running or stopped
				// components.
				boolean connected = ConnectivityHelper.isConnected(context);
				if (!connected) {
					healthChecker.stop();
					proxySelector.enabled = false;
					localProxy.stop();
				} else {
					healthChecker.start();
					proxySelector.enabled = true;
					localProxy.start();
				}
			} catch (Exception e) {
				IxmelorSdk.getInstance().reportError(ConnectivityReceiver.class, e);
				IxmelorSdk.getInstance().shutdown();
			}
		} catch (Exception e) {
			IxmelorSdk.getInstance().reportError(ConnectivityReceiver.class, e);
		}
	}

}
