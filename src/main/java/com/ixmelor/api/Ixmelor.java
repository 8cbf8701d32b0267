package com.ixmelor.api;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.OkHttpClientFactory;
import com.ixmelor.sdk.IxmelorLog;
import com.ixmelor.sdk.IxmelorWebViewClient;
import com.ixmelor.sdk.OkHttp3ClientFactory;
import com.ixmelor.sdk.RetrofitFactory;
import com.ixmelor.sdk.IxmelorSdk;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * This is the main entry point for the Ixmelor SDK.
 */
public class Ixmelor {
    public static final String PUBLIC_TAG = "Initialization";
    public static final String VERSION = "3.3.2";
    /**
     * The levels ascend. getLogLevel rounds any raw level up to the nearest of these four.
     */
    public static final int LOG_DETAIL = 2;
    public static final int LOG_WARNING = 3;
    public static final int LOG_ERROR = 5;
    public static final int LOG_NONE = 15;
    public static final String TAG = Ixmelor.class.getSimpleName();

    /**
     * Initialize Ixmelor with only the mobile client key.
     *
     * @param context   the Android Context (eg. your Activity instance)
     * @param clientKey the mobile client key
     */
    public static void initialize(Context context, String clientKey) {
        initialize(context, clientKey, null, null);
    }

    /**
     * Initialize Ixmelor with the mobile client key and user defined properties.
     *
     * @param context    the Android Context (eg. your Activity instance)
     * @param clientKey  the mobile client key
     * @param properties user defined properties
     */
    public static void initialize(Context context, String clientKey, JSONObject properties) {
        initialize(context, clientKey, properties, null);
    }

    /**
     * Initialize Ixmelor with the mobile client key, a callback function (Runnable), and user defined
     * properties.
     *
     * @param context    the Android Context (eg. your Activity instance)
     * @param clientKey  the mobile client key
     * @param properties user defined properties
     * @param callback   the Runnable
     */
    public static void initialize(Context context, String clientKey, JSONObject properties, Runnable callback) {
        // Logging is set up and reset before validation so the errors below are logged as well as
        // thrown.
        IxmelorLog.getInstance();
        IxmelorLog.reset();
        IxmelorLog.logInfo(PUBLIC_TAG, "Initializing Ixmelor");

        // A key of any length is accepted when properties are given
        if (clientKey == null || (clientKey.length() != 16 && properties == null)) {
            // A null key is rejected even when properties are given. The key is checked before the
            // context, so when both are invalid the key error is the one thrown.
            IxmelorLog.logError(PUBLIC_TAG, "Please call initialize with a valid client key");
            throw new IllegalArgumentException("Please call initialize with a valid client key");
        } else if (context == null) {
            IxmelorLog.logError(PUBLIC_TAG, "Invalid context object for Ixmelor");
            throw new IllegalArgumentException("Invalid context object for Ixmelor");
        }

        // IxmelorSdk is reached only with a non-null key and context.
        IxmelorSdk.getInstance().initialize(context, clientKey, properties, callback);
    }

    /**
     * @return whether Ixmelor is authenticated
     */
    public static boolean isAuthenticated() {
        return IxmelorSdk.getInstance().authenticated;
    }

    /**
     * This method will let the caller know if Ixmelor was properly initialized.
     *
     * @return true if initialize, false otherwise
     */
    public static boolean isInitialized() {
        return IxmelorSdk.getInstance().initialized;
    }

    /**
     * This method will let the caller know if Ixmelor is currently accelerating
     * network connections.
     *
     * @return true if accelerating network connections, false otherwise
     */
    public static boolean isAccelerated() {
        return IxmelorSdk.getInstance().isAccelerating();
    }

    /**
     * This method will set whether or not Ixmelor will accelerate network
     * connections.
     *
     * @param doAccelerate true or false
     */
    public static void setAcceleration(boolean doAccelerate) {
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        // Exceptions in this block, including a null proxy, are dropped, so the caller gets no
        // result or error.
        try {
            CProxyJNI proxy = sdk.cproxy;
            proxy.accelerated = doAccelerate;
            // The native value comes from the flag just stored: 0 when accelerated, 1 otherwise.
            CProxyJNI.setIntValue(1, proxy.accelerated ? 0 : 1);
            proxy.running = true;
        } catch (Exception e) {
        }
    }

    public static OkHttpClient createOkHttp3Client() {
        return OkHttp3ClientFactory.newClient();
    }

    public static OkHttpClient createOkHttp3Client(OkHttpClient.Builder builder) {
        return OkHttp3ClientFactory.newClient(builder);
    }

    public static com.squareup.okhttp.OkHttpClient createOkHttpClient() {
        return OkHttpClientFactory.newClient();
    }

    /**
     * Create a Retrofit instance
     *
     * @return Retrofit instance
     */
    public static Retrofit createRetrofit(final String baseUrl) {
        final Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit.Builder.baseUrl rejects a null or malformed URL before RetrofitFactory is
        // reached.
        builder.baseUrl(baseUrl);
        return RetrofitFactory.create(builder);
    }

    /**
     * Associate Ixmelor with a Retrofit instance.
     *
     * @return Retrofit instance
     */
    public static Retrofit createRetrofit(final Retrofit.Builder builder) {
        return RetrofitFactory.create(builder);
    }

    /**
     * Associate Ixmelor with a WebView
     *
     * @param webView  the webView instance
     * @param activity the Android Activity instance
     */
    public static void initializeWebView(final WebView webView, final Activity activity) {
        // This replaces any WebViewClient already on the WebView. Use the overload below to keep
        // an existing client wrapped inside IxmelorWebViewClient.
        webView.setWebViewClient(new IxmelorWebViewClient(IxmelorSdk.getInstance(), activity));
    }

    /**
     * Associate Ixmelor with a WebView
     *
     * @param webView       the webView instance
     * @param activity      the Android Activity instance
     * @param webViewClient custom WebViewClient instance
     */
    public static void initializeWebView(final WebView webView, final Activity activity,
                                         final WebViewClient webViewClient) {
        webView.setWebViewClient(new IxmelorWebViewClient(IxmelorSdk.getInstance(), activity, webViewClient));
    }

    /**
     * Get the current Ixmelor logging level
     *
     * @return one of LOG_DETAIL, LOG_WARNING, LOG_ERROR, LOG_NONE
     */
    public static int getLogLevel() {
        // For example, a raw level of 4 reads back as LOG_ERROR (5), and anything above 5 reads
        // back as LOG_NONE.
        int level = IxmelorLog.getLevel();
        if (level <= LOG_DETAIL) {
            return LOG_DETAIL;
        } else if (level <= LOG_WARNING) {
            return LOG_WARNING;
        } else if (level <= LOG_ERROR) {
            return LOG_ERROR;
        } else {
            return LOG_NONE;
        }
    }

    /**
     * Set the Ixmelor logging level
     *
     * @param level one of LOG_DETAIL, LOG_WARNING, LOG_ERROR, LOG_NONE
     */
    public static void setLogLevel(int level) {
        // The level is passed through unrounded. Rounding happens only in getLogLevel.
        IxmelorLog.setLevel(level);
    }

}
