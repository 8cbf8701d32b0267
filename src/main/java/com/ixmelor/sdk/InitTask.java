/*
 * Runs one initialization pass. It takes a session config that is either preset in config (a
 * cached copy) or fetched through the session manager, records hibernation settings, caches a
 * valid config on disk, and then configures and starts the native proxy. Once the proxy is active
 * it wires the stats dispatcher and installs the proxy selector and local proxy through
 * configureProxy. On the first successful pass it also installs the URL handler factory, health
 * checker, connectivity receiver and lifecycle tracker, then starts SSL acceleration; a repeat
 * pass only regenerates certificates. Each early return and each exception ends in sdk.shutdown in
 * the finally block, which also starts the pending callback.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the session configuration and starts the proxy.
 * SubContexts: Initialization
 * */
public final class InitTask implements Runnable {
	final IxmelorSdk sdk;
	/**
	 * When set before run, the pass treats it as a cached config and skips the network fetch, the
	 * saved-error restore and the error send.
	 */
	SessionInitResponse config;
	/**
	 * popName of a cached config applied earlier on the caller's thread; when non-null, starting
	 * the dispatcher is handed to a RequestDispatchTask that can record a pop change.
	 */
	String cachedPopName;
	protected InitTask(final IxmelorSdk sdk_) {
		sdk = sdk_;
	}

	@Override
	public final void run() {
		IxmelorLog.logInfo("Initialization", "Running IxmelorInitTask");
		// Starts true and is set false only after initialization completes, so every early return
		// and exception leads to shutdown in the finally block.
		boolean shouldShutdown = true;
		try {
			// Created lazily and kept on the SDK, so a cached pass and the following network pass
			// share one session manager.
			if (sdk.configFetcher == null) {
				sdk.configFetcher =
						new NetworkSessionManager(sdk.context, sdk.clientKey,
								sdk.appVersion, sdk.packageName);
			}
			// Captured before config can be replaced by the fetch; it later decides whether the
			// dispatcher starts on this pass.
			final boolean cached = config != null;
			if (config == null) { // if startup config wasn't passed in,
									// query network for the config
				sdk.configFetcher.refreshNetworkState();
				final Future<SessionInitResponse> future =
						sdk.configFetcher.submitSessionInit(sdk.configJson);
				try {
					// Blocks this thread until the session init completes; any failure of the
					// future is treated the same as receiving no config.
					config = future.get();
				} catch (final Exception ex) {
					config = null;
				}
				if (config == null || !config.enabled) {
					IxmelorLog
							.logInfo(
									"Initialization",
									"Please check that Ixmelor is enabled for v"
											+ sdk.appVersion + " in the portal.");
					// A missing or disabled config also removes the cached config file, so the
					// next initialize cannot apply a stale copy.
					sdk.context.deleteFile("com.ixmelor.CachedConfigFile");
					return;
				}
				final ExceptionReporter reporter = sdk.errorReporter;
				if (reporter.executor == null) {
					reporter.executor = Executors.newSingleThreadExecutor();
				}
				if (reporter.context != null) {
					try {
						// Errors saved by an earlier run are merged from the cache directory, and
						// a missing file means none were saved. Any other read failure is itself
						// recorded and sent, and the reporter's disabled flag is then set.
						FileInputStream fis =
								new FileInputStream(
										reporter.context.getCacheDir().getPath()
												+ "/com.ixmelor.NMErrorFile.ser");
						ObjectInputStream ois = new ObjectInputStream(fis);
						Object obj = ois.readObject();
						if (obj instanceof HashMap) {
							reporter.merge((HashMap<Integer, ExceptionRecord>) obj);
						}
						ois.close();
					} catch (FileNotFoundException fnfe) {
						// no saved errors
					} catch (Exception e) {
						reporter.recordException(ExceptionReporter.class, e);
						reporter.send();
						reporter.disabled = true;
					}
				}
				reporter.send();
			} else { // set fetch time
				// A cached config gets its fetch time set to now in whole seconds, and that value
				// is what updateServers receives below.
				config.fetchedAtSeconds = Clock.currentTimeMillis() / 1000L;
			}
			sdk.config = config;
			sdk.configFetcher.clientLocalIp = config.localIp;
			final SharedPreferences.Editor edit =
					sdk.context
							.getSharedPreferences(
									"com.ixmelor.NMHibernateFile",
									Context.MODE_PRIVATE).edit();

			// Hibernation is stored as a start time and a duration in milliseconds, with -1 for
			// both when not hibernating. initialize reads these back and skips the init task while
			// the current time is before start plus duration.
			edit.putLong("NMHibernateStartTime",
					config.hibernating ? Clock.currentTimeMillis() : -1L);

			edit.putLong("NMHibernateDuration",
					config.hibernating ? config.hibernateDurationMs : -1L);
			edit.apply();
			// persisted is set before writing, so the written copy carries true and a config
			// loaded from the cache is never written again. A negative expiryOffsetMs disables
			// caching and removes any old file. Write failures leave no cache but do not stop
			// initialization.
			if (config != null && config.valid && !config.persisted) {
				// persist the latest data only once per sdk initialization
				if (config.expiryOffsetMs < 0) {
					sdk.context.deleteFile("com.ixmelor.CachedConfigFile");
				} else {
					FileOutputStream fos = null;
					ObjectOutputStream oos = null;
					try {
						fos =
								sdk.context.openFileOutput(
										"com.ixmelor.CachedConfigFile",
										Context.MODE_PRIVATE);
						oos = new ObjectOutputStream(fos);
						config.persisted = true;
						oos.writeObject(config);
						oos.close();
						fos.close();
					} catch (final IOException e) {
						// the cached configuration is optional
					}
				}
			}
			// shutdownRequested is set by sdk.shutdown; if shutdown ran while this pass was
			// fetching, the pass ends in shutdown instead of starting the proxy.
			if (sdk.shutdownRequested) { // check that shutdown wasn't requested
										// in between
				shouldShutdown = true;
			} else {
				if (!sdk.initialized) {
					// While authenticated is true, initialize refuses new calls, which keeps a
					// second initialize from starting while this pass is still running.
					sdk.authenticated = true;
				}
				if (!config.enabled) {
					shouldShutdown = true;
					IxmelorLog
							.logInfo("Initialization",
									"Ixmelor is not enabled. Check your portal configurations if this is in error.");
					return;
				}
				boolean proxied = false;
				// configure and start CProxy
				do {
					if (!sdk.initialized) {
						int mode = config.proxyMode;
						// The host list goes to the native side only before the proxy is active
						// and only when the mode is not ALL_HOSTS; SELECTED_HOSTS and the other
						// mode use separate string keys.
						if (!sdk.cproxy.active && mode != ProxyMode.ALL_HOSTS) {
							CProxyJNI.setStringValue(mode == ProxyMode.SELECTED_HOSTS ? 7 : 8,
									TextUtils.join(",", config.hostList));
						}
					}
					if (CProxyJNI.getInstance() == null) {
						CProxyJNI.setInstance(sdk.cproxy); // update static
														// instance
					}
					if (!config.valid) {
						break;
					}
					if (!config.enabled) {
						IxmelorLog
								.logInfo("Initialization",
										"Ixmelor is not enabled. Please check your portal configurations settings.");
						break;
					}
					// An empty server list ends the pass only on first initialization; an already
					// initialized SDK passes the empty list on to updateServers.
					if (config.proxyServers.length == 0 && !sdk.initialized) {
						break;
					}
					CProxyJNI.updateServers(config.proxyServers,
							config.fetchedAtSeconds);
					if (config.tlsProxies != null) {
						CProxyJNI.setTlsProxies(config.tlsProxies);
					}
					final CProxyJNI cproxy = sdk.cproxy;
					try {
						if (CProxyJNI.libraryLoaded && sdk.context != null
								&& sdk.clientKey != null && config != null) {
							cproxy.keepAlive = config.keepAlive;
							cproxy.dnsCache = config.dnsCache;
							cproxy.option4Enabled = config.option4Enabled;
							cproxy.option13Enabled = config.option13Enabled;
							// The one-time native setup below runs only while the proxy is not yet
							// active, whereas the settings after this block are sent again on each
							// pass.
							if (!cproxy.active) {
								if (CProxyJNI.libraryLoaded) {
									CProxyJNI.setClientKey(sdk.clientKey);
								}
								// dummy request and message before reading the proxy status
								CProxyJNI.reportMetrics(Integer.MAX_VALUE, "ss", 0, "ss2", 0, 0,
										new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L},
										new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L},
										new long[]{0L, 1L, 2L, 3L, 4L, 5L},
										new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L},
										"DUMMY_REQUEST_JSONDATA");
								CProxyJNI.reportSuspended("DUMMY_SUSPENDED_MESSAGE", "setup");
								// Status 0 or 1 counts as active; any other status leaves the
								// proxy inactive and ends the block.
								int status = CProxyJNI.initProxy();
								cproxy.active = status == 0 || status == 1;
								if (!cproxy.active) {
									break;
								}
								if (!cproxy.running) {
									cproxy.accelerated = !config.accelerationDisabled;
									int generation = config.accelerationGeneration;
									// With a generation of 0 or more, the acceleration choice is
									// pinned per generation. If the stored generation is at least
									// the config's, the stored choice wins; otherwise the current
									// choice is saved with the new generation. For example, stored
									// 3 with config 2 keeps the stored choice, while config 4
									// overwrites it.
									if (generation >= 0) {
										SharedPreferences prefs =
												sdk.context.getSharedPreferences(
														"com.ixmelor.shared_preferences",
														Context.MODE_PRIVATE);
										if (prefs.getInt("com.ixmelor.keys.accelerated_config_generation", -1) >= generation) {
											cproxy.accelerated = prefs.getBoolean("com.ixmelor.keys.accelerated", cproxy.accelerated);
											IxmelorLog.logInfo("Initialization",
													"User is locked to acceleration "
															+ (cproxy.accelerated ? "ON" : "OFF"));
										} else {
											prefs.edit().putInt("com.ixmelor.keys.accelerated_config_generation", generation)
													.putBoolean("com.ixmelor.keys.accelerated", cproxy.accelerated).apply();
											IxmelorLog.logInfo("Initialization",
													"User will be locked to acceleration "
															+ (cproxy.accelerated ? "ON" : "OFF"));
										}
									}
								}
								// The native value is the inverse of accelerated: 0 when
								// accelerating, 1 when not.
								CProxyJNI.setIntValue(1, cproxy.accelerated ? 0 : 1);
							}
							CProxyJNI.setStringValue(9, config.localIp);
							CProxyJNI.setIntValue(2, cproxy.keepAlive ? 1 : 0);
							CProxyJNI.setIntValue(3, cproxy.dnsCache ? 1 : 0);
							CProxyJNI.setIntValue(4, cproxy.option4Enabled ? 1 : 0);
							CProxyJNI.setIntValue(13, cproxy.option13Enabled ? 1 : 0);
							// The spare connection count is applied only when positive; zero or a
							// negative value keeps the previous setting.
							if (config.tlsMaxSpareConnections > 0) {
								CProxyJNI.setIntValue(102, config.tlsMaxSpareConnections);
								cproxy.spareConnections = config.tlsMaxSpareConnections;
							}
						}
					} catch (Exception e) {
						// Any exception here marks the proxy inactive, so the check below leaves
						// the block and the pass shuts down.
						cproxy.active = false;
						IxmelorSdk.INSTANCE.reportError(CProxyJNI.class, e);
					}
					if (!sdk.cproxy.active) {
						break;
					}
					CProxyJNI.sendDummyRequest();
					proxied = true;
				} while (false);
				if (!proxied) {
					shouldShutdown = true;
					return;
				}
				if (sdk.cproxy.getMetricsListener() == null) {
					sdk.statsDispatcher =
							new StatsDispatcher(config.statsIntervalMs,
									config.statsMaxBatchSize, sdk.clientKey,
									sdk.appVersion, sdk.configFetcher, sdk.cproxy);
					sdk.cproxy.setMetricsListener(sdk.statsDispatcher);
					// The dispatcher starts here only when there is no cached pop and the config
					// did not come from the cache. In the cached case, the following background run
					// starts it after any pop change has been recorded.
					if (cachedPopName == null && !cached) {
						sdk.statsDispatcher.start(); // run on current thread
					}
				} else if (cachedPopName != null) {
					// A listener already attached by the cached pass means this is the network
					// pass. The fetched pop is compared with the cached one on a separate thread
					// before the dispatcher starts.
					new Thread(new RequestDispatchTask(sdk, config,
							cachedPopName)).start();
				} else {
					sdk.statsDispatcher.start(); // run on current thread
				}
				// configureProxy returns true at once when the SDK is already initialized, so only
				// the first pass builds the selector and local proxy.
				if (!sdk.configureProxy(config)) {
					shouldShutdown = true;
					return;
				}
				// if init hasn't happened, set up handlers
				if (!sdk.initialized) {
					// These !sdk.initialized blocks run only on the first successful pass, so the
					// handler factory, health checker, receiver and lifecycle callbacks are not
					// installed again by a later pass.
					NmUrlStreamHandlerFactory.install(sdk);
				}
				if (!sdk.initialized) {
					sdk.healthChecker =
							new ProxyHealthChecker(config.healthIntervalMs,
									sdk.cproxy, sdk.proxySelector, sdk.localProxy);
				}
				if (!sdk.initialized) {
					final IntentFilter filter =
							new IntentFilter();
					filter.addAction("android.net.wifi.STATE_CHANGE");
					filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
					// The receiver is handed the health checker built just above and the selector
					// and local proxy built by configureProxy, so both steps must come first.
					sdk.connectivityReceiver =
							new ConnectivityReceiver(sdk.cproxy, sdk.configFetcher,
									sdk.healthChecker, sdk.proxySelector,
									sdk.localProxy);
					sdk.context.registerReceiver(sdk.connectivityReceiver, filter);
					/**
					 * Monitor the app life cycle
					 * 
					 */
					sdk.lifecycleCallbacks = new ActivityLifecycleTracker(sdk);
					((Application) sdk.context)
							.registerActivityLifecycleCallbacks(sdk.lifecycleCallbacks);
				}
				// configure SSL acceleration
				if (config.hosts != null && config.hosts.length != 0) {
					// A repeat pass regenerates certificates only when the generation number
					// differs from the key manager's. The lock on the accelerator keeps this
					// update apart from any other code synchronizing on it.
					if (sdk.initialized) {
						IxmelorLog
								.logInfo(
										"Initialization",
										"SDK is initialized already, only updating SSL acceleration configuration");
						SslAccelerator accelerator = sdk.sslAccelerator;
						int generation = config.genNumber;
						String[] hosts = config.hosts;
						synchronized (accelerator) {
							try {
								KeyManager keyManager = accelerator.keyManager;
								IxmelorLog.logInfo("KeyManager", "Updating certificates");
								if (generation != keyManager.getGenNumber()) {
									keyManager.generateCertificates(generation, hosts);
								}
							} catch (Exception e) {
								IxmelorLog.logError("SSLAccelerator", "update Failed", e);
								IxmelorSdk.INSTANCE.reportError(SslAccelerator.class, e);
							}
						}
					} else {
						// On the first pass, acceleration starts on its own thread, and only when
						// the native proxy is not in passthrough.
						if (!sdk.cproxy.isPassthrough()) {
							SslAccelerator accelerator = sdk.sslAccelerator;
							IxmelorLog.logInfo("SSLAccelerator",
									"Initializing and enabling SSL Acceleration");
							accelerator.config = config;
							new Thread(new AcceleratorInitTask(accelerator, config)).start();
						} else {
							IxmelorLog
									.logInfo(
											"Initialization",
											"SSL Acceleration is not enabled since the traffic is not accelerated");
						}
					}
				} else {
					IxmelorLog.logInfo("Initialization",
							"No SSL hosts are configured");
				}
				// initialized is set before the pending callback starts, so the callback already
				// sees a completed initialization.
				shouldShutdown = false;
				sdk.initialized = true;
				sdk.startPendingRunnable();
				IxmelorLog.logInfo("Initialization",
						"Completed initialization for Ixmelor v" + Ixmelor.VERSION);
			}
		} catch (Exception e) {
			// a failed init task is shut down below
		} finally {
			if (shouldShutdown) {
				sdk.shutdown();
				sdk.startPendingRunnable();
			}
		}
	}
}
