/*
 * Exercises RequestMetrics: mapping exceptions to error codes, keeping the first response, taking
 * a method from the response, reporting to StatsDispatcher once per request while skipping
 * keepalive URLs, and declining to meter loopback or pre-start requests. The reporting test wires
 * its own NetworkSessionManager and StatsDispatcher into the singleton and sets initialized by
 * hand.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixmelor.SdkHost;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RequestMetricsTest {
    @Test
    public void errorCodesGoByTheExactClassNetworkTableFirst() {
        RequestMetrics metrics = new RequestMetrics(IxmelorSdk.getInstance(), 2);
        // Each pair is an exception and the errorCode the test expects after recordError.
        Object[][] cases = {
                {new SSLHandshakeException("x"), 214}, {new SSLException("x"), 115}, {new ConnectException(), 203},
                {new SSLException("x") { }, -1}, {new IOException(), -1}, {new IllegalStateException(), -1}};
        for (Object[] c : cases) {
            metrics.recordError((Exception) c[0]);
            // Each recordError overwrites errorCode, so every case reads its own result from the
            // same object.
            assertEquals(c[0].getClass().getName(), c[1], metrics.errorCode);
        }
    }

    @Test
    public void onlyTheFirstResponseIsRecordedAndEachRequestReportedOnce() throws Exception {
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        sdk.configFetcher = new NetworkSessionManager(SdkHost.prepare(), SdkHost.KEY, "1.0", "app");
        sdk.configFetcher.refreshNetworkState();
        sdk.statsDispatcher = new StatsDispatcher(60000, 50, SdkHost.KEY, "1.0", sdk.configFetcher, sdk.cproxy);
        sdk.initialized = true;

        RequestMetrics metrics = new RequestMetrics(sdk, 2);
        metrics.recordUrl(new URL("https://example.com/a"));
        metrics.https = true;
        metrics.recordResponse(200, 0);
        // The proxy is not active, so no method is looked up for the host.
        assertEquals(0, metrics.method);
        assertEquals(2, metrics.requestType);
        // The second response leaves statusCode at the first one's 200.
        metrics.recordResponse(500, 7);
        assertEquals(200, metrics.statusCode);

        RequestMetrics fromServer = new RequestMetrics(sdk, 2);
        fromServer.https = true;
        // With no URL recorded and a second argument of 7, method becomes 7 and requestType
        // becomes 3 instead of 2.
        fromServer.recordResponse(201, 7);
        assertEquals(7, fromServer.method);
        assertEquals(3, fromServer.requestType);

        metrics.report();
        // The second report on the same object adds nothing to the queue.
        metrics.report();
        RequestMetrics keepalive = new RequestMetrics(sdk, 2);
        keepalive.recordUrl(new URL("https://example.com/_ixmelor_/_keepalive_"));
        keepalive.report();
        // The private pendingStats holds a single entry: /a reported once, with nothing from the
        // repeat or the keepalive path.
        JSONArray pending = ReflectionHelpers.getField(sdk.statsDispatcher, "pendingStats");
        assertEquals(1, pending.length());
        assertEquals("/a", pending.getJSONObject(0).getString("path"));
    }

    @Test
    public void loopbackAndRequestsBeforeTheStartAreNotMetered() throws Exception {
        IxmelorSdk.getInstance().initialized = true;
        assertFalse(RequestMetrics.shouldCollectMetrics(new URL("http://127.0.0.1:9/")));
        IxmelorSdk.getInstance().initialized = false;
        assertFalse(RequestMetrics.shouldCollectMetrics(new URL("http://example.com/")));
    }
}
