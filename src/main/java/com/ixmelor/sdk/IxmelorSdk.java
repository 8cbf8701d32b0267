/*
 * Holds the single shared SDK state used by the init tasks, receivers and proxy components, and
 * drives startup and teardown. initialize checks the caller and records app and key details, then
 * picks one of three paths: it stops if the SDK is hibernating, runs InitTask when connected, or
 * waits for connectivity through NetworkReadyReceiver. When connected, a still-valid cached config
 * is applied on the caller's thread before a network pass starts in the background. configureProxy
 * builds the proxy selector and local proxy and shares them with the native proxy. shutdown stops
 * each component, clears the flags, and unregisters the receivers and lifecycle callbacks.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class IxmelorSdk {
	/**
	 * Static singleton reached directly within the package and through getInstance elsewhere.
	 */
	static IxmelorSdk INSTANCE = new IxmelorSdk();
	
	public static final String TAG = IxmelorSdk.class.getSimpleName();

	public static IxmelorSdk getInstance() {
		return INSTANCE;
	}
	

	public IxmelorProxySelector proxySelector;
	String packageName;

	String appVersion;

	public ProxyController localProxy;
	private NetworkReadyReceiver networkReceiver;
	public Context context;

	ConnectivityReceiver connectivityReceiver;
	
	public String clientKey;

	/**
	 * Stays empty until initialize stores the Base64 SHA-1 digest of the client key, encoded
	 * without line breaks.
	 */
	public String clientKeyDigest = "";
	public SslAccelerator sslAccelerator = null;

	/**
	 * Set by InitTask once a config is accepted and cleared by shutdown; while true, initialize
	 * returns without starting again.
	 */
	public boolean authenticated = false;
	/**
	 * Set at the end of a successful InitTask pass; later passes use it to skip one-time setup.
	 */
	public boolean initialized = false;
	/**
	 * Set by shutdown; a running InitTask checks it before starting the proxy and shuts down
	 * instead if it is set.
	 */
	boolean shutdownRequested = false;
	public JSONObject configJson;
	
	public SessionInitResponse config;
	public NetworkSessionManager configFetcher;
	
	public CProxyJNI cproxy = new CProxyJNI();
	public ProxyHealthChecker healthChecker;
	
	public StatsDispatcher statsDispatcher;
	public ExceptionReporter errorReporter;
	ActivityLifecycleTracker lifecycleCallbacks;
	
	/**
	 * The caller's callback, started on its own thread by startPendingRunnable after init
	 * completes or fails; it is cleared once started, so it runs at most once per assignment.
	 */
	public Runnable pendingRunnable;
	
	public final boolean isAccelerating() {
		return initialized && !cproxy.isPassthrough();
	}

	public final void reportError(final Class<?> subContext,
			final Exception error) {
		if (errorReporter != null) {
			errorReporter.recordException(subContext, error);
		}
	}
	
	/**
	 * Starts pendingRunnable on a new thread, if there is one, and resets it to null.
	 */
	synchronized final void startPendingRunnable() {
		if (pendingRunnable != null) {
			new Thread(pendingRunnable).start();
			pendingRunnable = null;
		}
	}
	
	final private String HIBERNATE_PREFS_FILE = "com.ixmelor.NMHibernateFile";

	final private String HIBERNATE_START_KEY = "NMHibernateStartTime";

	final private String HIBERNATE_DURATION_KEY = "NMHibernateDuration";

	/**
	 * InitTask writes and deletes this same file name directly, so the two must stay in sync.
	 */
	final private String CACHED_CONFIG_FILE = "com.ixmelor.CachedConfigFile";

	public final void initialize(final Context applicationContext,
			final String clientKey_, final JSONObject properties,
			final Runnable callback) {
		try {
			IxmelorLog.logInfo("Initialization", "Starting Ixmelor initialization.");
			if (initialized) {
				IxmelorLog.logInfo("Initialization", "Ixmelor is already initialized. Aborting initialize call.");
				return;
			}
			if (authenticated) {
				IxmelorLog.logInfo("Initialization", "Ixmelor is already authenticated. Initialization in progress or failed. Aborting initialize call.");
				return;
			}
			boolean isApplicationCtx =
					applicationContext instanceof Application;
			if (!isApplicationCtx) {
				IxmelorLog
						.logInfo("Initialization",
								"Application context required. Please use getApplicationContext() to initialize Ixmelor");
				return;
			}
			// Rejects any API level above 25.
			if (Build.VERSION.SDK_INT > 25) {
				IxmelorLog
						.logInfo("Initialization",
								"Ixmelor does not yet support this Android OS version. Aborting initialize call.");
				return;
			}

			context = applicationContext;
			clientKey = clientKey_;
			configJson = properties;
			
			packageName = context.getPackageName();
			PackageManager manager = context.getPackageManager();
			try {
				PackageInfo info =
						manager.getPackageInfo(this.packageName, 0);
				appVersion = info.versionName;
			} catch (final PackageManager.NameNotFoundException e) {
				appVersion = "?";
			}
			DeviceInfo.initDeviceId(context);
			errorReporter = new ExceptionReporter(context, clientKey);

			// Stored only after the checks above pass, so a rejected call leaves any earlier
			// callback in place.
			pendingRunnable = callback;

			// Compute the clientKeyDigest
			try {
				MessageDigest sha;
				sha = MessageDigest.getInstance("SHA-1");
				// getBytes uses the platform default charset, so the digest is computed over the
				// key as encoded by that charset.
				byte[] rawBytes = clientKey.getBytes();
				sha.update(rawBytes, 0, rawBytes.length);
				String digest =
						Base64.encodeToString(sha.digest(), Base64.NO_WRAP);
				if (digest != null) {
					clientKeyDigest = digest;
				}
				if (clientKeyDigest == null || clientKeyDigest.length() == 0) {
					throw new Exception(
							"Failed to generate digest for client key");
				}
			} catch (final NoSuchAlgorithmException e) {
				IxmelorLog.logWarning(TAG, "computeClientKeyDigest SHA-1 MessageDigest not found");
				throw new Exception(
						"Failed to generate digest for client key");
			}

			if (sslAccelerator == null) {
				sslAccelerator = new SslAccelerator(applicationContext);
			}

			DeviceSetup.setup(context);
			SharedPreferences prefs =
					context.getSharedPreferences(HIBERNATE_PREFS_FILE,
							Context.MODE_PRIVATE);
			// Checking whether the sdk is in hibernate mode (initialization)
			boolean hibernating = false;
			long currentTime = Clock.currentTimeMillis();
			long startTime = prefs.getLong(HIBERNATE_START_KEY, -1);
			long duration = prefs.getLong(HIBERNATE_DURATION_KEY, -1);
			// A start of -1 means no hibernation is recorded. For example, a start of 5,000 ms
			// with a duration of 2,000 ms keeps the SDK hibernating while the current time is
			// below 7,000.
			if (startTime != -1 && currentTime < startTime + duration) {
				hibernating = true;
			}

			// Hibernate mode
			if (hibernating) {
				IxmelorLog.logInfo("Initialization", "Ixmelor SDK is currently in hibernate mode.");
			} else {
				if (ConnectivityHelper.isConnected(context)) {
					// Connected. Run the init task in background.
					IxmelorLog.logInfo("Initialization", "Starting Ixmelor init task in background. Time is: " + System.currentTimeMillis());
					// A still-valid cached config is applied synchronously on the caller's thread,
					// before the network fetch. The background task then receives the cached
					// popName so it can detect a pop change.
					SessionInitResponse cached = loadCachedConfig();
					InitTask initTask = new InitTask(this);
					IxmelorLog.logInfo("Initialization", "startInitTask");
					// Both tasks share this SDK instance. The cached pass finishes before the
					// background thread starts, so when it succeeds the background pass already
					// finds initialized set and skips the one-time setup.
					if (cached != null) {
						InitTask cachedTask = new InitTask(this);
						cachedTask.config = cached;
						cachedTask.run(); /* cached runs on this thread */
						initTask.cachedPopName = cached.popName;
					}
					(new Thread(initTask)).start();
				} else {
					// Not connected. Register receiver for connected state
					// change.
					IxmelorLog.logInfo("Initialization", "No connection. Ixmelor init task will startInitTime when connectivity is detected");
					// Kept in a field so that shutdown can unregister it.
					networkReceiver = new NetworkReadyReceiver(this);
					context.registerReceiver(
							networkReceiver,
							new IntentFilter(
									"android.net.conn.CONNECTIVITY_CHANGE"));
				}
			}
		} catch (Exception e) {
			// Any failure, including a failed key digest, is only logged, and the SDK stays
			// uninitialized.
			IxmelorLog.logError("Initialization", "Error initializing Ixmelor: " + e.getMessage());
		}
	}

	/**
	 * Returns true immediately when already initialized. Otherwise it returns false if the
	 * selector has no proxy (the local proxy then is not started) or if the local proxy fails to
	 * start, and it enables the selector only after both checks pass.
	 */
	final boolean configureProxy(final SessionInitResponse config) {
		try {
			if (initialized) {
				return true;
			}
			// The selector is given the port reported by the native proxy, together with the mode,
			// host list and bypass settings from the config.
			ProxySelectorInstaller installer = new ProxySelectorInstaller(configFetcher, CProxyJNI.queryPort(),
					config.proxyMode, config.hostList,
					config.cellularBypass, config.wifiBypass);
			proxySelector = installer.build();
			localProxy = new ProxyController(context, cproxy, "127.0.0.1");
			// share the selector and the local proxy with CProxy
			cproxy.proxySelector = proxySelector;
			cproxy.proxyController = localProxy;
			if (!proxySelector.hasProxy() || !localProxy.start()) {
				return false;
			}
			proxySelector.enabled = true;
			return true;
		} catch (final Exception ex) {
			reportError(IxmelorSdk.class, ex);
			return false;
		}
	}

	private SessionInitResponse loadCachedConfig() {
		try {
			FileInputStream fis = context.openFileInput(CACHED_CONFIG_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			SessionInitResponse cachedConfig =
					(SessionInitResponse) ois.readObject();
			ois.close();
			fis.close();
			// Expiry is the fetch time converted to milliseconds plus expiryOffsetMs. For example,
			// fetched at 1,000 s with an offset of 60,000 ms, the copy stays valid until 1,060,000
			// ms. An expired file is deleted, and a missing or unreadable file gives null.
			if (cachedConfig.expiryOffsetMs
					+ cachedConfig.fetchedAtSeconds * 1000L > Clock
					.currentTimeMillis()) {
				return cachedConfig;
			}
			context.deleteFile(CACHED_CONFIG_FILE);
		} catch (final FileNotFoundException e) {
			// no cached configuration
		} catch (final Exception e) {
			// unreadable cached configuration is ignored
		}
		return null;
	}

	/**
	 * Each component is null-checked, so shutdown can run at any stage of initialization; an
	 * exception skips the remaining steps.
	 */
	public final synchronized void shutdown() {
		try {
			if (healthChecker != null) {
				healthChecker.disable();
				healthChecker.stop();
			}
			if (proxySelector != null) {
				proxySelector.enabled = false;
			}
			if (localProxy != null) {
				localProxy.stop(); // stop local proxy
			}
			if (cproxy != null && cproxy.active) {
				CProxyJNI.shutdownProxy();
			}
			if (sslAccelerator != null) {
				sslAccelerator.disable();
			}
			initialized = false;
			authenticated = false;
			configJson = null;
			// Marks the shutdown so that an InitTask still running will not start the proxy
			// afterwards.
			shutdownRequested = true;
			if (lifecycleCallbacks != null) {
				((Application) context)
						.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
			}
			if (connectivityReceiver != null) {
				context.unregisterReceiver(connectivityReceiver);
			}
			if (networkReceiver != null) {
				context.unregisterReceiver(networkReceiver);
			}
		} catch (final Exception ex) {
			// errors during shutdown are ignored
		}
	}
}
