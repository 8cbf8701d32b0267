/*
 * Builds an IxmelorProxySelector from the session, mode and rule lists and, when a positive proxy
 * port was given, installs it as the JVM default ProxySelector. As a Callable, the build can run
 * on an executor; call just returns build's result.
 */
package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class responsible for installing and configuring IxmeLor ProxySelector.
 */
public class ProxySelectorInstaller implements Callable {
	public static final String TAG = ProxySelectorInstaller.class.getSimpleName();
	private NetworkSessionManager settings;
	private Proxy proxy;
	private int mode;
	private List<String> hostRules;
	private List<String> cellularBypass;
	private List<String> wifiBypass;

	public ProxySelectorInstaller(NetworkSessionManager settings, int proxyPort, int mode, List<String> hostRules,
			List<String> cellularBypass, List<String> wifiBypass) {
		this.settings = settings;
		this.proxy = createProxy(proxyPort);
		this.mode = mode;
		this.hostRules = hostRules;
		this.cellularBypass = cellularBypass;
		this.wifiBypass = wifiBypass;
	}

	public static Proxy createProxy(int proxyPort) {
		if (proxyPort <= 0) {
			return null;
		}
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", proxyPort));
	}

	public final IxmelorProxySelector build() {
		IxmelorProxySelector selector = new IxmelorProxySelector(settings, mode, hostRules, cellularBypass, wifiBypass);

		if (proxy == null) {
			return selector;
		}

		// If an IxmelorProxySelector is already the default, the new one is returned without a
		// proxy and is not installed, so its select routes everything direct.
		if (!(ProxySelector.getDefault() instanceof IxmelorProxySelector)) {
			selector.setProxy(proxy);
			ProxySelector.setDefault(selector);
		}

		return selector;
	}

	@Override
	public Object call() {
		return build();
	}
}
