/*
 * Sends real requests through HttpURLConnection and both of Ixmelor's OkHttp client factories
 * after a start, then reads the batches posted to StubBackend and checks fields of each request.
 * statsOf lets the dispatcher flush by advancing the main looper, then polls StubBackend.stats for
 * the wanted paths and tags each match with the clientkey of its batch. Requests that fail with a
 * read timeout are expected in the stats too, each carrying an error code.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.stubs.StubBackend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Metering: requests through the proxy reach the stats endpoint at the stats interval. */
@RunWith(RobolectricTestRunner.class)
public class MeteringTest {
    /** Waits for the stats of these paths, advancing the clock by the stats interval (5 s) first. */
    static Map<String, JSONObject> statsOf(String... paths) throws Exception {
        // Only tasks due within these five seconds of looper time run; everything after this line
        // is real waiting on other threads.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Map<String, JSONObject> found = new HashMap<>();
        // The loop polls every 100 ms for about ten seconds and stops early once every path has a
        // match; a path never seen is simply absent from the map, so callers use assertNotNull.
        for (int wait = 0; wait < 100 && found.size() < paths.length; wait++) {
            Thread.sleep(100);
            for (JSONObject batch : StubBackend.stats) {
                JSONArray requests = batch.getJSONArray("requests");
                for (int i = 0; i < requests.length(); i++) {
                    for (String path : paths) {
                        if (requests.getJSONObject(i).getString("path").equals(path)) {
                            // JSONObject.put returns the same object, so the stored request
                            // carries its batch's clientkey; a later batch with the same path
                            // overwrites an earlier match.
                            found.put(path, requests.getJSONObject(i).put("batch_clientkey", batch.get("clientkey")));
                        }
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void aFirstStartSendsTheStatsOfMeteredRequests() throws Exception {
        SdkHost.initialize(SdkHost.KEY);
        String reply = SdkHost.get(SdkHost.echo("metered"));
        assertTrue(reply, reply.contains("X-Forwarded-For=127.0.0.1"));
        Ixmelor.createOkHttp3Client().newCall(new Request.Builder().url(SdkHost.echo("okmetered")).build()).execute().close();

        // A fixed length above the int range reaches the connection whole.
        for (String url : new String[] {SdkHost.echo("big"), "https://localhost:" + StubBackend.httpsPort + "/big"}) {
            HttpURLConnection big = (HttpURLConnection) new URL(url).openConnection();
            big.setDoOutput(true);
            // 3L << 30 is three times 2^30, beyond Integer.MAX_VALUE, so only the long overload
            // accepts it; the test passes as long as this call does not throw, and no body is
            // written.
            big.setFixedLengthStreamingMode(3L << 30);
        }
        // A server that never answers: each client's read times out, and the timeout is reported.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String slow = "http://localhost:" + silent.getLocalPort() + "/";
        // The one-second read timeout keeps each failing call short; the same is set on the older
        // OkHttp client below.
        OkHttpClient ok3 = Ixmelor.createOkHttp3Client(new OkHttpClient.Builder().readTimeout(1, TimeUnit.SECONDS));
        assertThrows(IOException.class, () -> ok3.newCall(new Request.Builder().url(slow + "slow3").build()).execute());
        com.squareup.okhttp.OkHttpClient ok2 = Ixmelor.createOkHttpClient();
        ok2.setReadTimeout(1, TimeUnit.SECONDS);
        assertThrows(IOException.class, () -> ok2.newCall(new com.squareup.okhttp.Request.Builder().url(slow + "slow2").build()).execute());

        // The two slow paths are looked up alongside the successful ones even though their calls
        // threw.
        Map<String, JSONObject> stats = statsOf("/metered", "/okmetered", "/slow3", "/slow2");
        JSONObject metered = stats.get("/metered");
        assertNotNull("the stats of /metered arrived", metered);
        assertEquals("localhost", metered.getString("host"));
        assertEquals(SdkHost.KEY, metered.getString("batch_clientkey"));
        assertEquals(200, metered.getInt("rc_client"));
        // inbytes is compared with the reply's character count, which matches its byte count for
        // an ASCII reply.
        assertEquals(reply.length(), metered.getLong("inbytes"));
        assertEquals(2, metered.getInt("metric_source"));
        assertEquals(4, stats.get("/okmetered").getInt("metric_source"));
        assertEquals(218, stats.get("/slow3").getInt("sdk_error_code"));
        assertEquals(218, stats.get("/slow2").getInt("sdk_error_code"));
        silent.close();
    }
}
