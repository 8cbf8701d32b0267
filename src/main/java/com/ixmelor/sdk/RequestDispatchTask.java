package com.ixmelor.sdk;

/**
 * Runs on its own thread. It records a pop change between the cached popName (pendingPath) and the
 * fetched one, then starts the dispatcher.
 */
final class RequestDispatchTask implements Runnable {
	final IxmelorSdk sdk;
	final SessionInitResponse config;
	final String pendingPath;

	RequestDispatchTask(final IxmelorSdk sdk_,
			final SessionInitResponse config_, final String pendingPath_) {
		sdk = sdk_;
		config = config_;
		pendingPath = pendingPath_;
	}

	@Override
	public final void run() {
		try {
			StatsDispatcher listener = sdk.cproxy.getMetricsListener();
			if (config.popName != null && !config.popName.equalsIgnoreCase(pendingPath)) {
				listener.recordPopChange(pendingPath, config.popName);
			}
			sdk.cproxy.getMetricsListener().start();
		} catch (Exception e) {
			// failures to start the dispatcher are ignored
		}
	}
}
