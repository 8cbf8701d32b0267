/*
 * Shared setup for the tests. prepare starts StubBackend, registers the keystore providers and
 * sets the reported API level before returning Robolectric's application, and initialize builds on
 * it to run a start that blocks until its callback fires. The other helpers build echo URLs on the
 * backend's HTTP port, read a reply as text, switch Wi-Fi on or off together with its broadcast,
 * and poll a condition.
 */
package com.ixmelor;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.stubs.AndroidKeyStoreStub;
import com.ixmelor.stubs.StubBackend;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests, as in the example: the backend stand-in (trusted, with the SDK's
 * settings pointed at it), the keystore stand-in, and an API 25 device.
 */
public final class SdkHost {
    public static final String KEY = "0123456789abcdef";
    public static final String DISABLED_KEY = "fedcba9876543210";

    public static Application prepare() throws Exception {
        StubBackend.start();
        // Registering only when AndroidKeyStore is absent keeps repeated prepare calls in one JVM
        // from adding duplicate providers.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStub());
            Security.addProvider(new AndroidKeyStoreStub.OpenSsl());
        }
        // SDK_INT is forced to 25 on every call, so a test that needs another level must set it
        // after prepare.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        return RuntimeEnvironment.getApplication();
    }

    /** Ixmelor.initialize as an app calls it, returning once its callback has run. */
    public static void initialize(String key) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch's countDown is passed as the init callback; the null argument goes to
        // Ixmelor.initialize as is.
        Ixmelor.initialize(prepare(), key, null, done::countDown);
        // await returns false after thirty seconds, so a start that never calls back fails the
        // test instead of hanging it.
        assertTrue("the init callback ran", done.await(30, TimeUnit.SECONDS));
    }

    public static String echo(String path) {
        return "http://localhost:" + StubBackend.httpPort + "/" + path;
    }

    /** The reply's text, on a connection of its own. */
    public static String get(String url) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        // Asking the server to close stops the JDK from keeping the connection for reuse by the
        // next request.
        connection.setRequestProperty("Connection", "close");
        try (InputStream in = connection.getInputStream()) {
            // readAllBytes takes the whole body before decoding it as UTF-8; for an error status,
            // HttpURLConnection throws from getInputStream instead.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Changes the active Wi-Fi network and sends the broadcast the system sends. */
    public static void connectivity(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        // Idling the main looper delivers the broadcast to registered receivers before the method
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to twenty seconds for the condition. */
    public static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 100 ms sleep, so one that is already true returns
        // at once; 200 rounds make the twenty seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // A final check after the last sleep decides the result; callers assert on it.
        return condition.getAsBoolean();
    }
}
