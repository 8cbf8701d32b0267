/*
 * Runs the SDK's public API end to end as a single Robolectric test. After the host setup it walks
 * numbered steps: rejected keys, a real initialize with its callback, every client factory, the
 * WebView client, the acceleration and log-level switches, the UnityAPI bridge, connectivity loss
 * and pause/resume, the backend's recorded traffic, and shutdown. Each step prints its result
 * through step instead of asserting, so a wrong value never ends the run; only an exception does.
 * The steps share the SDK's process-wide state and depend on their order: steps 3 to 8 need the
 * initialize of step 2, and step 9 ends it.
 */
package com.ixmelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.api.NMOkUrlFactory;
import com.ixmelor.externals.UnityAPI;
import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.stubs.AndroidKeyStoreStub;
import com.ixmelor.stubs.ShadowCProxyJNI;
import com.ixmelor.stubs.StubBackend;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The example app: plays an app (and Unity's bridge) calling the SDK under Robolectric, against
 * the stand-ins in stubs/. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Client key for the successful initialize in step 2 and the UnityAPI call in step 6.
     */
    static final String KEY = "0123456789abcdef";

    /**
     * Retrofit resolves the relative path "retrofit" against the base URL given to createRetrofit,
     * so step 3 requests http + "retrofit".
     */
    interface Echo {
        @GET("retrofit")
        Call<ResponseBody> get();
    }

    @Test
    public void run() throws Exception {
        // The host's part: the backend stand-in, its certificate trusted, the keystore stand-in,
        // and an API 25 device.
        StubBackend.start();
        // Both providers are added before step 1, so they are registered before the SDK's first
        // call.
        Security.addProvider(new AndroidKeyStoreStub());
        Security.addProvider(new AndroidKeyStoreStub.OpenSsl());
        // With SDK_INT at 25, EntryCipher.getInstance takes its branch for API 23 and up.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Application app = RuntimeEnvironment.getApplication();
        String http = "http://localhost:" + StubBackend.httpPort + "/";
        String https = "https://localhost:" + StubBackend.httpsPort + "/";

        // error turns the IllegalArgumentException into its message, so a rejected key prints a
        // line instead of ending the run.
        step("1. initialize(app, null)", error(() -> Ixmelor.initialize(app, null)));
        // A ten-character key with no properties object is rejected as well.
        step("1. initialize(app, \"0123456789\")", error(() -> Ixmelor.initialize(app, "0123456789")));

        CountDownLatch ready = new CountDownLatch(1);
        // The callback counts the latch down from 1 to 0; await waits up to 30 s and returns false
        // if the callback never runs, and step prints that false.
        Ixmelor.initialize(app, KEY, new JSONObject().put("Channel", "example"), ready::countDown);
        step("2. callback ran", ready.await(30, TimeUnit.SECONDS));
        step("2. isInitialized / isAuthenticated / isAccelerated",
                Ixmelor.isInitialized() + " / " + Ixmelor.isAuthenticated() + " / " + Ixmelor.isAccelerated());

        step("3. HttpURLConnection http", read(new URL(http + "url").openConnection()));
        step("3. HttpURLConnection https", read(new URL(https + "url").openConnection()));
        // Each client below hits its own path on the plain-HTTP port, so the stats printed in step
        // 8 tell the requests apart.
        step("3. createOkHttp3Client", Ixmelor.createOkHttp3Client()
                .newCall(new okhttp3.Request.Builder().url(http + "okhttp3").build()).execute().body().string());
        step("3. createOkHttpClient", Ixmelor.createOkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(http + "okhttp2").build()).execute().body().string());
        step("3. createRetrofit", Ixmelor.createRetrofit(http).create(Echo.class).get().execute().body().string());
        NMOkUrlFactory factory = new NMOkUrlFactory();
        step("3. NMOkUrlFactory.open", read(factory.open(new URL(http + "nmok"))));
        step("3. NMOkUrlFactory handler", read(new URL(null, http + "handler", factory.createURLStreamHandler("http")).openConnection()));
        step("3. tunnels and forwards through the proxy", ShadowCProxyJNI.routed());
        Thread.sleep(2000);
        step("3. SSL termination enabled in the native proxy", ShadowCProxyJNI.sslEnabled());

        // Robolectric's WebView loads nothing by itself, so the client installed by
        // initializeWebView is called directly with a hand-made GET request.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        Ixmelor.initializeWebView(webView, activity);
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(http + "webview"));
        step("4. WebView request", page.getStatusCode() + " " + page.getMimeType() + " " + text(page.getData()));

        Ixmelor.setAcceleration(false);
        step("5. setAcceleration(false), isAccelerated", Ixmelor.isAccelerated());
        Ixmelor.setAcceleration(true);
        step("5. setAcceleration(true), isAccelerated", Ixmelor.isAccelerated());
        // getLogLevel rounds up to the next defined level, so the value set here can read back
        // differently; IxmelorTest shows 4 reading back as LOG_ERROR.
        Ixmelor.setLogLevel(4);
        step("5. setLogLevel(4), getLogLevel", Ixmelor.getLogLevel());

        step("6. UnityAPI.initialized / accelerated", UnityAPI.initialized() + " / " + UnityAPI.accelerated());
        UnityAPI.setLogLevel(Ixmelor.LOG_WARNING);
        step("6. UnityAPI.setLogLevel(3), getLogLevel", Ixmelor.getLogLevel());
        // On a started SDK this call is turned away: IxmelorTest shows no new session init and a
        // callback that never runs, so the "6. UnityAPI callback" line is not expected.
        UnityAPI.initialize(activity, KEY, () -> step("6. UnityAPI callback", "ran"));
        step("6. UnityAPI.initialize, still initialized", UnityAPI.initialized());

        // With the network off, requests go directly to the backend and not through the proxy, as
        // ConnectivityTest checks.
        connectivity(app, false);
        step("7. connectivity off, request", fresh(http + "offline"));
        connectivity(app, true);
        // Routing comes back asynchronously after the connected broadcast; the pause gives it time
        // before the next request.
        Thread.sleep(1500);
        step("7. connectivity on, request", fresh(http + "online"));
        // A second activity is paused and held for 2.5 s, longer than the 2 s in the step name,
        // then resumed with another wait before its request.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        Thread.sleep(2500);
        step("7. paused past 2 s, request", fresh(http + "background"));
        controller.resume();
        Thread.sleep(1500);
        step("7. resumed, request", fresh(http + "resumed"));

        // Advances the main looper's clock by 6 s so delayed tasks posted to it run, then gives
        // background threads another second before the backend's records are read.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Thread.sleep(1000);
        step("8. session init fields", StubBackend.sessionInits);
        // Each stats batch holds a requests array; every entry prints as host plus path and its
        // inbytes count.
        for (JSONObject batch : StubBackend.stats) {
            JSONArray requests = batch.getJSONArray("requests");
            StringBuilder hosts = new StringBuilder();
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                hosts.append(request.getString("host")).append(request.getString("path"))
                        .append(" in=").append(request.get("inbytes")).append(" ");
            }
            step("8. stats batch of " + requests.length(), hosts);
        }
        step("8. error reports", StubBackend.errors);

        // Shutdown goes through IxmelorSdk itself; the request after it shows how plain URL
        // traffic behaves once the SDK is stopped.
        IxmelorSdk.getInstance().shutdown();
        step("9. shutdown: isInitialized / isAuthenticated / isAccelerated",
                Ixmelor.isInitialized() + " / " + Ixmelor.isAuthenticated() + " / " + Ixmelor.isAccelerated());
        step("9. shutdown: request", read(new URL(http + "after-shutdown").openConnection()));
    }

    static void step(String name, Object result) {
        System.out.println("[example] " + name + ": " + result);
    }

    /**
     * Only IllegalArgumentException is caught; any other exception from call propagates and ends
     * the run.
     */
    static String error(Runnable call) {
        try {
            call.run();
            return "no error";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    static String read(URLConnection connection) throws Exception {
        return text(connection.getInputStream());
    }

    /** A request on a connection of its own, so none kept from an earlier route is reused. */
    static String fresh(String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        // With Connection: close, HttpURLConnection drops the socket after this reply instead of
        // keeping it alive for the next request.
        connection.setRequestProperty("Connection", "close");
        return read(connection);
    }

    /**
     * Closes the stream even when reading fails, and decodes all of it as UTF-8.
     */
    static String text(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Changes the active network and sends the broadcast the system sends. */
    static void connectivity(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A WIFI network with subtype 0, marked available, whose detailed and coarse states are
        // both CONNECTED or both DISCONNECTED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        // Robolectric delivers the broadcast when the main looper idles, so receivers have run by
        // the time this returns.
        ShadowLooper.idleMainLooper();
    }

    /** The request a WebView hands its client. */
    static WebResourceRequest get(String url) {
        // Always a main-frame GET with no headers, no gesture and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
