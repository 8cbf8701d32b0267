/*
 * Chooses, for each URI, between a direct connection and one configured proxy, acting as the
 * JVM-wide ProxySelector. The constructor compiles the wildcard host rules once. setProxy supplies
 * the proxy, and enabled must be true before select will ever return it. select runs a fixed chain
 * of checks, then the mode-specific host rules, then bypass rules picked by the shared
 * NetworkSessionManager's current network type.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Proxy Selector used to detect whether we should pass through a proxy.
 */
public class IxmelorProxySelector extends ProxySelector {
	private static final String TAG = IxmelorProxySelector.class.getSimpleName();
	/**
	 * Starts false, so select routes every URI direct until a caller sets it to true.
	 */
	public boolean enabled = false;
	private NetworkSessionManager settings;
	private int mode;
	private List<Pattern> hostRules = new ArrayList<>();
	private List<Pattern> cellularBypass = new ArrayList<>();
	private List<Pattern> wifiBypass = new ArrayList<>();
	private List<Proxy> activeProxies = new ArrayList<>();
	private List<Proxy> directProxies = new ArrayList<>();

	public IxmelorProxySelector(NetworkSessionManager settings, int mode, List<String> hostRules, List<String> cellRules, List<String> wifiRules) {
		super();

		this.settings = settings;
		this.mode = mode;

		// ALL_HOSTS mode never consults host rules, so they are not compiled in that mode.
		if (this.mode != ProxyMode.ALL_HOSTS) {
			for (String rule : hostRules) {
				this.hostRules.add(toHostPattern(rule));
			}
		}

		for (String rule : cellRules) {
			this.cellularBypass.add(toHostPattern(rule));
		}

		for (String rule : wifiRules) {
			this.wifiBypass.add(toHostPattern(rule));
		}

		directProxies.add(Proxy.NO_PROXY);
	}

	public final boolean hasProxy() {
		if (this.activeProxies.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * A null proxy just empties the list, so hasProxy turns false and every request routes direct.
	 */
	public final void setProxy(Proxy proxy) {
		this.activeProxies.clear();
		if (proxy != null) {
			this.activeProxies.add(proxy);
		}
	}

	@Override
	public List<Proxy> select(URI uri) {
		try {
			if (uri == null) {
				return directProxies;
			}
			String url = uri.toString();

			if (!enabled) {
				return directProxies;
			}
			if (!hasProxy()) {
				return directProxies;
			}
			// Ixmelor's own hosts go direct unless they are probe or test endpoints
			if (url != null && (url.toLowerCase().contains("ixmelor.com") || url.toLowerCase().contains("ixmelor.net")) && !url.toLowerCase().contains("probe") && !url.toLowerCase().contains("test")) {
				return directProxies;
			}
			// Plain-http loopback URLs with an explicit port go to the proxy and skip the host and
			// bypass rules.
			if (url.contains("http://127.0.0.1:")) {
				return activeProxies;
			}
			String host = uri.getHost();
			boolean match = false;
			// Example with the rule api.example.com: EXCLUDED_HOSTS sends API.example.com direct,
			// because hosts are lowercased before matching, while SELECTED_HOSTS sends
			// cdn.example.com direct because it does not match.
			if (mode != ProxyMode.ALL_HOSTS) {
				for (Pattern pattern : this.hostRules) {
					if (pattern.matcher(host.toLowerCase()).matches()) {
						match = true;
						break;
					}
				}
			}
			if (mode == ProxyMode.EXCLUDED_HOSTS && match) {
				return directProxies;
			}
			if (mode == ProxyMode.SELECTED_HOSTS && !match) {
				return directProxies;
			}
			List<Pattern> bypassRules;
			if (settings.networkType == NetworkType.WIFI) {
				bypassRules = wifiBypass;
			} else {
				bypassRules = cellularBypass;
			}
			for (Pattern pattern : bypassRules) {
				if (pattern.matcher(host.toLowerCase()).matches()) {
					return directProxies;
				}
			}
			return activeProxies;
		} catch (Exception e) {
			IxmelorLog.logWarning(TAG, "Error routing request", e);
			IxmelorSdk.getInstance().reportError(ProxySelector.class, e);
			return directProxies;
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException ex) {
	}

	/**
	 * Returns true only when the JVM default selector is an IxmelorProxySelector whose first
	 * choice for this URL is an HTTP proxy; a direct answer or an invalid URI gives false.
	 */
	public static boolean isRoutedThroughProxy(URL url) {
		try {
			ProxySelector proxySelector = ProxySelector.getDefault();
			if (proxySelector == null) {
				return false;
			}
			if (!(proxySelector instanceof IxmelorProxySelector)) {
				return false;
			}
			List<Proxy> proxies = proxySelector.select(url.toURI());
			if (proxies.size() > 0 && proxies.get(0).type() == Proxy.Type.HTTP) {
				return true;
			}
			return false;
		} catch (URISyntaxException ex) {
		}
		return false;
	}

	/**
	 * Builds an anchored regex from the lowercased rule: each * becomes one or more characters
	 * from the class shown, dots are escaped and other characters are copied. Example:
	 * *.example.com matches a.example.com but not example.com, since the + needs a character
	 * before the dot.
	 */
	private static Pattern toHostPattern(String rule) {
		StringBuilder builder = new StringBuilder();
		builder.append("^");
		for (char ch : rule.toLowerCase().toCharArray()) {
			if (ch == '*') {
				builder.append("[a-zA-Z0-9-_\\.]+");
			} else if (ch == '.') {
				builder.append("\\.");
			} else {
				builder.append(ch);
			}
		}
		builder.append("$");
		return Pattern.compile(builder.toString());
	}
}
