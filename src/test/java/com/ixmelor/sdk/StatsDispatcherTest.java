/*
 * Robolectric tests of StatsDispatcher, fed through RequestMetrics and recordCproxyMetric. They
 * read the dispatcher's private pendingStats by reflection and the batches StubBackend receives.
 * Each test uses a new dispatcher with 2 as its second argument on the shared IxmelorSdk
 * singleton, which is marked initialized by hand; the flush test expects two records to fill one
 * batch.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.SdkHost;
import com.ixmelor.stubs.StubBackend;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatsDispatcherTest {
    private IxmelorSdk sdk;
    private StatsDispatcher dispatcher;

    @Before
    public void started() throws Exception {
        sdk = IxmelorSdk.getInstance();
        // A fresh NetworkSessionManager with refreshed network state supplies the net_type the
        // records are expected to carry.
        sdk.configFetcher = new NetworkSessionManager(SdkHost.prepare(), SdkHost.KEY, "1.0", "app");
        sdk.configFetcher.refreshNetworkState();
        sdk.initialized = true;
        dispatcher = new StatsDispatcher(60000, 2, SdkHost.KEY, "1.0", sdk.configFetcher, sdk.cproxy);
    }

    private JSONArray pending() {
        return ReflectionHelpers.getField(dispatcher, "pendingStats");
    }

    private void record(String path) throws Exception {
        RequestMetrics metrics = new RequestMetrics(sdk, 2);
        metrics.recordUrl(new URL("http://example.com" + path));
        dispatcher.recordSdkMetric(metrics);
    }

    @Test
    public void nativeRecordsAddUpTheirSlotsAndSkipTheDummy() throws Exception {
        // The expected sums are tttfb 55 = timings[4]+timings[5] (40+15), outbytes 30 =
        // sizes[4]+sizes[5] (10+20) and inbytes 1500 = sizes[6]+sizes[7] (300+1200). The other
        // slots hold distinct values, so reading a wrong slot changes the result.
        long[] timings = {1000, 1, 2, 3, 40, 15, 6, 7, 100};
        long[] sizes = {0, 0, 0, 0, 10, 20, 300, 1200};
        long[] codes = {0, 1, 2, 3, 200, 201};
        dispatcher.recordCproxyMetric("example.com", "/n", 1, 0, timings, sizes, codes, new long[12],
                "{\"host\":\"native\",\"alpn\":\"h2\"}");
        // Only the first of the three calls may be kept: the dummy request data and the six-slot
        // array must both yield no record.
        dispatcher.recordCproxyMetric("example.com", "/d", 1, 0, timings, sizes, codes, new long[12], "DUMMY_REQUEST_JSONDATA");
        dispatcher.recordCproxyMetric("example.com", "/s", 1, 0, timings, sizes, codes, new long[6], "{}");
        assertEquals(1, pending().length());
        JSONObject record = pending().getJSONObject(0);
        assertEquals(55, record.getLong("tttfb"));
        assertEquals(1500, record.getLong("inbytes"));
        assertEquals(30, record.getLong("outbytes"));
        // host comes from the argument even though the JSON data says native, while alpn is taken
        // from the JSON.
        assertEquals("example.com", record.getString("host"));
        assertEquals("h2", record.getString("alpn"));
        assertEquals("MOBILE", record.getString("net_type"));
    }

    @Test
    public void batchesFlushBySizeOnlyOnceStartedAndCarryThePopChange() throws Exception {
        sdk.cproxy.spareConnections = 4;
        record("/1");
        record("/2");
        assertEquals(2, pending().length());
        dispatcher.recordPopChange("pop-old", "pop-new");
        // The two records stay pending until start and then go out together as one batch.
        dispatcher.start();
        assertTrue(SdkHost.eventually(() -> StubBackend.stats.size() == 1));
        JSONObject batch = StubBackend.stats.get(0);
        assertEquals(4, batch.getInt("spare_conn"));
        assertTrue(batch.getBoolean("passthru"));
        // The pop change lands on the second, latest request of the first batch and is not carried
        // into the next one.
        assertEquals("pop-old:pop-new", batch.getJSONArray("requests").getJSONObject(1).getString("pop_change"));

        record("/3");
        record("/4");
        assertTrue(SdkHost.eventually(() -> StubBackend.stats.size() == 2));
        assertFalse(StubBackend.stats.get(1).getJSONArray("requests").getJSONObject(0).has("pop_change"));
    }

    @Test
    public void metricsAreDroppedUntilTheSdkIsInitialized() throws Exception {
        sdk.initialized = false;
        record("/early");
        assertEquals(0, pending().length());
    }
}
