package com.ixmelor.cproxy;

import com.ixmelor.sdk.ProxySelectorInstaller;
import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.StatsDispatcher;
import com.ixmelor.sdk.IxmelorLog;
import com.ixmelor.sdk.ProxyController;
import com.ixmelor.sdk.IxmelorSdk;

/**
 * Java side of the "cproxy" native library. Every native call is guarded by libraryLoaded. When
 * the library is absent, the int wrappers return -2, the boolean ones false, and the array one
 * null.
 */
public class CProxyJNI {

    public static final String TAG = CProxyJNI.class.getSimpleName();
    private static CProxyJNI INSTANCE;
    public static boolean libraryLoaded = false;
    /**
     * 3600000 ms is one hour.
     */
    public static int refreshIntervalMs = 3600000;
    private final int connectPhaseA = 0;
    private final int connectPhaseB = 1;
    private final int connectPhaseC = 2;
    private final int connectPhaseD = 3;
    private final int connectPhaseE = 4;
    private final int connectPhaseF = 5;
    private final int connectPhaseG = 6;
    private final int resultCodeA = 0;
    private final int resultCodeB = 1;
    private final int resultCodeC = 2;
    private final int resultCodeD = 3;
    public volatile boolean running;
    public boolean accelerated;
    public boolean active;
    public boolean keepAlive;
    public boolean dnsCache;
    public boolean option4Enabled;
    public boolean option13Enabled;
    public boolean reportingEnabled;
    public boolean verboseLogging;
    public boolean initialized;
    public int spareConnections;
    public ProxyController proxyController;
    public IxmelorProxySelector proxySelector;
    protected StatsDispatcher metricsListener;

    static {
        // A missing library leaves libraryLoaded false and is only logged. Any other exception is
        // also reported to IxmelorSdk.
        try {
            System.loadLibrary("cproxy");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            IxmelorLog.logError("Initialization",
                    "JNI unable to load. Ixmelor does not support this device.");
        } catch (Exception ex) {
            IxmelorLog.logError("Initialization",
                    "JNI unable to load. Ixmelor does not support this device.");
            IxmelorSdk.getInstance().reportError(CProxyJNI.class, ex);
        }
    }

    /**
     * keepAlive and reportingEnabled start true, and spareConnections starts at -1.
     */
    public CProxyJNI() {
        running = false;
        accelerated = false;
        active = false;
        keepAlive = true;
        reportingEnabled = true;
        verboseLogging = false;
        initialized = false;
        spareConnections = -1;
    }

    public static void sendDummyRequest() {
        String host = "sct";
        String url = "sct2";
        int method = -1;
        int httpResponse = -1;
        int connectPhase = -1;
        // The array lengths (7, 8, 6, 12) cover the highest indices reportMetrics reads when
        // verbose logging is on.
        long[] jTimings = new long[]{
                -1, 0, 1, 2, 3, 4, 5
        };

        long[] jMetadata = new long[]{
                -1, 0, 1, 2, 3, 4, 5, 6
        };

        long[] jStats = new long[]{
                -1, 0, 1, 2, 3, 4
        };

        long[] jSsl = new long[]{
                -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10
        };

        String requestData = "DUMMY_REQUEST_JSONDATA";

        // Integer.MIN_VALUE is not the Integer.MAX_VALUE marker, so this takes the normal path and
        // calls getInstance().
        reportMetrics(Integer.MIN_VALUE, host, connectPhase, url, method,
                httpResponse, jTimings, jMetadata, jStats, jSsl,
                requestData);

        // The same dummy text makes reportSuspended take its dummy branch and return without
        // shutting down the SDK.
        String suspendedData = requestData;

        reportSuspended(suspendedData, "call_through");
    }

    /**
     * An empty list returns without touching native state. A null array throws
     * NullPointerException.
     */
    public static void updateServers(String[] server_list, long timestamp) {
        if (server_list.length <= 0)
            return;

        if (libraryLoaded)
            setServerTime(timestamp);
        if (libraryLoaded)
            setServerList(server_list);
    }

    public static void setInstance(CProxyJNI instance) {
        INSTANCE = instance;
    }

    /**
     * Returns null until setInstance has been called.
     */
    public static CProxyJNI getInstance() {
        return INSTANCE;
    }

    public static void applyDefaults() {
        try {
            setIntValue(5, 1);
        } catch (Exception ex) {
        }
    }

    private static native int init();

    public static native void refreshListener();

    private static native int shutdown();

    private static native int setValue(int item, int value);

    private static native void setString(int item, String value);

    public static native void setClientKey(String str);

    private static native int getPort();

    private static native boolean setServerList(String[] servers);

    private static native void setServerTime(long time);

    private static native void setReportSuspendedInfo(String className, String methodName);

    private static native void setReportMetricsInfo(String className, String methodName);

    private static native void reportMetricsPlaceholder(int requestId, String host, int connectPhase,
                                                        String url, int method, int statusCode, long[] jTimings,
                                                        long[] jMetadata, long[] jStats, long[] jSsl,
                                                        String requestData);

    private static native void reportSuspendedPlaceholder(String requestData, String suspendedMsg);

    public static native int getValueByString(int op, String param);

    private static native String[] genKeysAndCerts(String[] domains, String caPath, String caKeyPath, String rootCaPath, String caCertsPath);

    private static native int enableSSL(String certFile, String keyFile);

    private static native int disableSSL();

    private static native boolean setTLSProxyList(String[] proxy_list);

    /**
     * The native call always happens first. The Java-side handling below depends on requestId.
     */
    public static void reportMetrics(int requestId, String host, int connectPhase,
                                     String url, int method, int statusCode, long[] jTimings,
                                     long[] jMetadata, long[] jStats, long[] jSsl,
                                     String requestData) {
        if (libraryLoaded)
            reportMetricsPlaceholder(requestId, host, connectPhase, url, method, statusCode,
                    jTimings, jMetadata, jStats, jSsl, requestData);

        // Integer.MAX_VALUE is a marker. It hands native code this class's name and the method
        // name of the first stack frame from this class, normally reportMetrics itself, because
        // the frames above it belong to Thread. It then returns before any listener dispatch.
        if (requestId == Integer.MAX_VALUE) {
            String containingClassName = CProxyJNI.class.getName();
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (StackTraceElement s : stackTrace) {
                if (!s.getClassName().equals(CProxyJNI.class.getName()))
                    continue;
                String containingMethodName = s.getMethodName();
                if (libraryLoaded)
                    setReportMetricsInfo(containingClassName, containingMethodName);
                break;
            }

            return;
        }

        // Dispatch to the listener happens only when verbose logging is on and a listener is set.
        CProxyJNI instance = CProxyJNI.getInstance();
        if (!instance.verboseLogging)
            return;

        StatsDispatcher metricsListener = instance.getMetricsListener();
        if (metricsListener == null)
            return;

        // The arrays need at least 7, 8, 12 and 6 elements respectively, or an
        // ArrayIndexOutOfBoundsException is thrown.
        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append("HOST: ").append(host).append(", URL: ").append(url)
                .append("\nMETHOD: ").append(method).append("\nTMVALUES: ")
                .append(jTimings[0]).append(", ").append(jTimings[1]).append(", ").append(jTimings[2]).append(", ")
                .append(jTimings[3]).append(", ").append(jTimings[4]).append(", ").append(jTimings[5]).append(", ")
                .append(jTimings[6]).append("\nTRVALUES: ")
                .append(jMetadata[0]).append(", ").append(jMetadata[1]).append(", ").append(jMetadata[2]).append(", ")
                .append(jMetadata[3]).append(", ").append(jMetadata[4]).append(", ").append(jMetadata[5]).append(", ")
                .append(jMetadata[6]).append(", ").append(jMetadata[7]).append("\nSSLVALUES: ")
                .append(jSsl[0]).append(", ").append(jSsl[1]).append(", ").append(jSsl[2]).append(", ")
                .append(jSsl[3]).append(", ").append(jSsl[4]).append(", ").append(jSsl[5]).append(", ")
                .append(jSsl[6]).append(", ").append(jSsl[7]).append(", ").append(jSsl[8]).append(", ")
                .append(jSsl[9]).append(", ").append(jSsl[10]).append(", ").append(jSsl[11])
                .append("\nSTATUS_CODES: ")
                .append(jStats[0]).append(", ").append(jStats[1]).append(", ").append(jStats[2]).append(", ")
                .append(jStats[3]).append(", ").append(jStats[4]).append(", ").append(jStats[5])
                .append("\n----------------");

        metricsListener.recordCproxyMetric(host, url, method, statusCode, jTimings,
                jMetadata, jStats, jSsl, requestData);
    }

    /**
     * The native call comes first. Either dummy text, matched ignoring case, only registers class
     * and method names with native code. Any other data shuts down the SDK. Null data throws at
     * equalsIgnoreCase.
     */
    public static void reportSuspended(String requestData, String suspendedMsg) {
        if (libraryLoaded)
            reportSuspendedPlaceholder(requestData, suspendedMsg);

        if (requestData.equalsIgnoreCase("DUMMY_SUSPENDED_MESSAGE") ||
                requestData.equalsIgnoreCase("DUMMY_REQUEST_JSONDATA")) {
            String containingClassName = CProxyJNI.class.getName();
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (StackTraceElement s : stackTrace) {
                if (!s.getClassName().equals(CProxyJNI.class.getName()))
                    continue;
                String containingMethodName = s.getMethodName();
                if (libraryLoaded)
                    setReportSuspendedInfo(containingClassName, containingMethodName);
                break;
            }

            return;
        }

        IxmelorSdk.getInstance().shutdown();
    }

    /**
     * -2 means the library is not loaded. It is the same value returned by every int wrapper
     * below.
     */
    public static int queryPort() {
        if (libraryLoaded)
            return getPort();
        return -2;
    }

    public static int initProxy() {
        if (libraryLoaded)
            return init();
        return -2;
    }

    public static int setIntValue(int key, int value) {
        if (libraryLoaded)
            return setValue(key, value);
        return -2;
    }

    public static void setStringValue(int key, String value) {
        if (libraryLoaded)
            setString(key, value);
    }

    public static void shutdownProxy() {
        if (libraryLoaded)
            shutdown();
    }

    /**
     * The root CA path is always passed as null.
     */
    public static String[] generateKeysAndCerts(String[] domains, String caPemPath,
                                                String caKeyPath, String caCertsPath) {
        if (libraryLoaded)
            return genKeysAndCerts(domains, caPemPath, caKeyPath, null, caCertsPath);
        return null;
    }

    public static int enableSsl(String certFile, String keyFile) {
        if (libraryLoaded)
            return enableSSL(certFile, keyFile);
        return -2;
    }

    public static int disableSsl() {
        if (libraryLoaded)
            return disableSSL();
        return -2;
    }

    public static boolean setTlsProxies(String[] proxy_list) {
        if (libraryLoaded)
            return setTLSProxyList(proxy_list);
        return false;
    }

    public final void setMetricsListener(StatsDispatcher metricsListener) {
        this.metricsListener = metricsListener;
    }

    public final StatsDispatcher getMetricsListener() {
        return metricsListener;
    }

    public final boolean isPassthrough() {
        return !accelerated;
    }

    /**
     * proxySelector stays disabled from the start until the new port is installed. It is therefore
     * never enabled for a port from a previous run.
     */
    public final boolean start() {
        try {
            proxySelector.enabled = false;
            proxyController.prepare();
            // Any earlier native proxy is shut down before init is called again.
            shutdownProxy();
            int initResult = initProxy();

            // Init results 0 and 1 both count as started. Any other value, including -2 when the
            // library is missing, sets active false.
            active = (initResult == connectPhaseA || initResult == connectPhaseB);
            if (!active)
                return false;

            // A successful init implies the library is loaded, so this reaches the native getPort
            // rather than returning -2.
            int port = queryPort();
            proxySelector.setProxy(ProxySelectorInstaller.createProxy(port));
            proxySelector.enabled = true;
            proxyController.activate();

            return active;
        } catch (Exception e) {
            // The exception is reported and start returns false. active keeps the value it had
            // when the exception was thrown.
            IxmelorSdk.getInstance().reportError(CProxyJNI.class, e);
            return false;
        }
    }
}
