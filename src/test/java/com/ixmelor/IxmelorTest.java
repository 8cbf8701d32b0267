/*
 * Tests the app-facing API against one SDK started once per JVM: every test that needs it calls
 * start, and assertions read the shared StubBackend records and the native proxy. State set by one
 * test carries into the next, so the acceleration test ends with acceleration back on.
 * assertAccelerated checks an echo reply for both the X-Ixmelor header carrying clientKeyDigest
 * and the proxy's Via header, which together show a request was tagged and routed.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.api.NMOkUrlFactory;
import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.externals.UnityAPI;
import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.stubs.StubBackend;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/** What an app calls, against a started SDK. */
@RunWith(RobolectricTestRunner.class)
public class IxmelorTest {
    /**
     * Static so it survives across tests, since JUnit makes a new instance for each test method.
     */
    private static boolean started;

    interface Echo {
        @GET("retrofit")
        Call<ResponseBody> get();
    }

    /** The SDK starts once per JVM, since it installs the default ProxySelector and URL handlers. */
    private static void start() throws Exception {
        if (!started) {
            // Set before initialize, so a failing initialize is not tried again by later tests.
            started = true;
            SdkHost.initialize(SdkHost.KEY);
        }
        SdkHost.prepare();
    }

    private static void assertAccelerated(String reply) {
        // The echo replies list the received headers as name=value.
        assertTrue(reply, reply.contains("X-Ixmelor=" + IxmelorSdk.getInstance().clientKeyDigest));
        assertTrue(reply, reply.contains("Via=1.1 cproxy"));
    }

    @Test
    public void initializeChecksTheKeyBeforeTheContext() {
        Application app = RuntimeEnvironment.getApplication();
        String keyError = "Please call initialize with a valid client key";
        assertEquals(keyError, assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, null)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, null, new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, "0123456789"));
        assertEquals(keyError, assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, null)).getMessage());
        // With properties a key of any length passes, and the null context is caught.
        assertEquals("Invalid context object for Ixmelor", assertThrows(IllegalArgumentException.class,
                () -> Ixmelor.initialize(null, "0123456789", new JSONObject())).getMessage());
    }

    @Test
    public void initializeFetchesTheConfigAndStartsTheProxy() throws Exception {
        start();
        assertTrue(Ixmelor.isInitialized());
        assertTrue(Ixmelor.isAuthenticated());
        assertTrue(Ixmelor.isAccelerated());
        Map<String, String> init = StubBackend.sessionInits.get(0);
        // The first recorded session init carries the client key and OS version 25, the API level
        // the test device reports.
        assertEquals(SdkHost.KEY, init.get("ClientKey"));
        assertEquals("25", init.get("OSVersion"));
        // A plain GET to the native proxy's own port answers 200, showing that it listens.
        assertEquals(200, ((java.net.HttpURLConnection) new URL("http://127.0.0.1:" + CProxyJNI.queryPort() + "/")
                .openConnection()).getResponseCode());
    }

    @Test
    public void setAccelerationSwitchesTheNativeProxyAndTheHeader() throws Exception {
        start();
        Ixmelor.setAcceleration(false);
        assertFalse(Ixmelor.isAccelerated());
        // The native value read for localhost follows the switch: 0 while off, 1 while on.
        assertEquals(0, CProxyJNI.getValueByString(1, "localhost"));
        String reply = Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(SdkHost.echo("off")).build())
                .execute().body().string();
        // Even a client from the SDK factory sends no X-Ixmelor header while acceleration is off.
        assertTrue(reply, reply.contains("X-Ixmelor=null"));
        Ixmelor.setAcceleration(true);
        assertTrue(Ixmelor.isAccelerated());
        assertEquals(1, CProxyJNI.getValueByString(1, "localhost"));
    }

    @Test
    public void getLogLevelRoundsUpToTheNextLevel() {
        // Each row is {level set, level read back}; a level set between defined levels reads back
        // as the next one up.
        int[][] setAndGet = {{1, Ixmelor.LOG_DETAIL}, {3, Ixmelor.LOG_WARNING}, {4, Ixmelor.LOG_ERROR}, {6, Ixmelor.LOG_NONE}};
        for (int[] levels : setAndGet) {
            Ixmelor.setLogLevel(levels[0]);
            assertEquals(levels[1], Ixmelor.getLogLevel());
        }
    }

    @Test
    public void okHttp3ClientsAreRoutedAndTagged() throws Exception {
        start();
        OkHttpClient client = Ixmelor.createOkHttp3Client(new OkHttpClient.Builder().readTimeout(7, TimeUnit.SECONDS));
        // The caller's 7 s read timeout survives the factory, which keeps builder settings it does
        // not replace.
        assertEquals(7000, client.readTimeoutMillis());
        assertAccelerated(client.newCall(new Request.Builder().url(SdkHost.echo("okhttp3")).build()).execute().body().string());
    }

    @Test
    public void okHttp2ClientsAreRoutedAndTagged() throws Exception {
        start();
        assertAccelerated(Ixmelor.createOkHttpClient().newCall(new com.squareup.okhttp.Request.Builder()
                .url(SdkHost.echo("okhttp2")).build()).execute().body().string());
    }

    @Test
    public void retrofitCallsAreRoutedAndTagged() throws Exception {
        start();
        // An empty echo path gives the base URL, to which Echo appends retrofit.
        assertAccelerated(Ixmelor.createRetrofit(SdkHost.echo("")).create(Echo.class).get().execute().body().string());
    }

    @Test
    public void webViewGetsAreLoadedThroughTheSdk() throws Exception {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        // An explicit plain WebViewClient is wrapped, so requests the SDK declines get its null
        // answer.
        Ixmelor.initializeWebView(webView, activity, new WebViewClient());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        try (InputStream page = client.shouldInterceptRequest(webView, request("GET", SdkHost.echo("webview"))).getData()) {
            assertAccelerated(new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Other methods are left to the WebView.
        assertNull(client.shouldInterceptRequest(webView, request("POST", SdkHost.echo("webview"))));
    }

    @Test
    public void nmOkUrlFactoryMetersItsConnections() throws Exception {
        start();
        NMOkUrlFactory factory = new NMOkUrlFactory();
        java.net.HttpURLConnection connection = factory.open(new URL(SdkHost.echo("nmok")));
        // Checked by simple name because the metered class is not imported here.
        assertEquals("MeteredHttpConnection", connection.getClass().getSimpleName());
        URL url = new URL(null, SdkHost.echo("handler"), factory.createURLStreamHandler("http"));
        try (InputStream in = url.openConnection().getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Via=1.1 cproxy"));
        }
        // An unsupported protocol gets a null handler, which a URLStreamHandlerFactory returns to
        // let the JVM's default handler serve it.
        assertNull(factory.createURLStreamHandler("ftp"));
    }

    @Test
    public void unityApiReadsTheSdkAndIsTurnedAwayOnceStarted() throws Exception {
        start();
        assertTrue(UnityAPI.initialized());
        assertTrue(UnityAPI.accelerated());
        UnityAPI.setLogLevel(Ixmelor.LOG_ERROR);
        assertEquals(Ixmelor.LOG_ERROR, Ixmelor.getLogLevel());
        // Counts session inits before the second initialize; after 500 ms the count and the
        // callback flag must both be unchanged, showing the call was turned away without
        // contacting the backend.
        int inits = StubBackend.sessionInits.size();
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] ran = {false};
        UnityAPI.initialize(Robolectric.buildActivity(Activity.class).setup().get(), SdkHost.KEY, () -> ran[0] = true);
        Thread.sleep(500);
        assertEquals(inits, StubBackend.sessionInits.size());
        assertFalse(ran[0]);
    }

    @Test
    public void theSelectorSendsTrafficThroughTheLocalProxy() throws Exception {
        start();
        ProxySelector selector = ProxySelector.getDefault();
        assertTrue(selector instanceof IxmelorProxySelector);
        List<Proxy> proxies = selector.select(new URI(SdkHost.echo("route")));
        // The first proxy the selector returns points at the native proxy's port.
        assertEquals(CProxyJNI.queryPort(), ((InetSocketAddress) proxies.get(0).address()).getPort());
        assertAccelerated(SdkHost.get(SdkHost.echo("route")));
    }

    /**
     * Builds a main-frame request with the given method and no headers, so tests can choose GET or
     * POST.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
