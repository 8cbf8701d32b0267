package com.ixmelor.sdk;

/**
 * Runs on its own thread. It records a pop change between the cached popName and the fetched one,
 * then starts the dispatcher.
 */
final class RequestDispatchTask implements Runnable {
	final IxmelorSdk sdk;
	final SessionInitResponse config;
	final String cachedPopName;

	RequestDispatchTask(final IxmelorSdk sdk_,
			final SessionInitResponse config_, final String cachedPopName_) {
		sdk = sdk_;
		config = config_;
		cachedPopName = cachedPopName_;
	}

	@Override
	public final void run() {
		try {
			StatsDispatcher listener = sdk.cproxy.getMetricsListener();
			if (config.popName != null && !config.popName.equalsIgnoreCase(cachedPopName)) {
				listener.recordPopChange(cachedPopName, config.popName);
			}
			sdk.cproxy.getMetricsListener().start();
		} catch (Exception e) {
			// failures to start the dispatcher are ignored
		}
	}
}
