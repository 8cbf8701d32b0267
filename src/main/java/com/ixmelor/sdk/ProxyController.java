/*
 * Sets the four http and https proxy system properties to host and the native proxy's port, or
 * clears them, and broadcasts PROXY_CHANGE after each change. prepare does the same as stop, and
 * activate reads the port anew on each call.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.Intent;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * The local proxy: points the system proxy settings at the native proxy on host, and tells the
 * app's WebViews to read them again.
 */
public class ProxyController {
	private final Context context;
	private final CProxyJNI cproxy;
	private final String host;

	public ProxyController(Context context, CProxyJNI cproxy, String host) {
		this.context = context;
		this.cproxy = cproxy;
		this.host = host;
	}

	/**
	 * Activates only while the native proxy is active and has a port.
	 */
	public final boolean start() {
		// Returns false without touching the properties when the native proxy is inactive or
		// reports a port of 0 or less.
		if (!cproxy.active || CProxyJNI.queryPort() <= 0) {
			return false;
		}
		activate();
		return true;
	}

	public final void activate() {
		String port = Integer.toString(CProxyJNI.queryPort());
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port);
		changed();
	}

	public final void prepare() {
		stop();
	}

	public final void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		changed();
	}

	private void changed() {
		context.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
	}
}
