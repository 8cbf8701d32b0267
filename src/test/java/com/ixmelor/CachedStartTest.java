/*
 * Writes a SessionInitResponse marked persisted into the private file CACHE before initialize, so
 * the SDK starts from it. The test then waits for the backend fetch and the stats dispatcher,
 * checks that a request is proxied and metered, and reads the file back to see the fetched config
 * stored over the cached one.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.sdk.SessionInitResponse;
import com.ixmelor.stubs.StubBackend;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The cached config: a start from it, then the background run that refreshes it. */
@RunWith(RobolectricTestRunner.class)
public class CachedStartTest {
    /**
     * Must equal the file name the SDK reads its cached config from, or initialize would start
     * without a cache.
     */
    static final String CACHE = "com.ixmelor.CachedConfigFile";

    static void cache(Context context, String popName, long fetchedAtSeconds) throws Exception {
        // The cache expires an hour after its server time (3600000 ms) and stats run every 5 s.
        // pop-old differs from the backend's pop-local, so the last assertion can tell which
        // config is stored.
        SessionInitResponse config = new SessionInitResponse(new JSONObject().put("success", true)
                .put("enabled", true).put("valid", true).put("expiryOffsetMs", 3600000L).put("popName", popName)
                .put("serverTime", fetchedAtSeconds).put("proxyServers", new JSONArray().put("edge-1.pop-old:443"))
                .put("statsIntervalMs", 5000));
        config.persisted = true;
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(CACHE, Context.MODE_PRIVATE))) {
            out.writeObject(config);
        }
    }

    static SessionInitResponse cached(Context context) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(CACHE))) {
            return (SessionInitResponse) in.readObject();
        }
    }

    @Test
    public void aCachedConfigStartsAtOnceAndTheBackgroundRunStartsTheStats() throws Exception {
        Application app = SdkHost.prepare();
        // Current time in seconds, so the cached config is fresh when initialize reads it.
        cache(app, "pop-old", System.currentTimeMillis() / 1000L);
        Ixmelor.initialize(app, SdkHost.KEY, null, null);
        // The cached config was applied on this thread, before any reply from the backend.
        assertTrue(Ixmelor.isInitialized());

        // The background run fetches the config, then starts the stats dispatcher.
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        // Polls until exactly one session init is recorded, the dispatcher exists, and its private
        // started field, read by reflection, is true.
        assertTrue(SdkHost.eventually(() -> StubBackend.sessionInits.size() == 1 && sdk.statsDispatcher != null
                && (boolean) ReflectionHelpers.getField(sdk.statsDispatcher, "started")));
        String reply = SdkHost.get(SdkHost.echo("cached"));
        assertTrue(reply, reply.contains("Via=1.1 cproxy"));
        JSONObject stats = MeteringTest.statsOf("/cached").get("/cached");
        assertEquals("localhost", stats.getString("host"));
        // The fetched config replaced the cached one.
        assertEquals("pop-local", cached(sdk.context).popName);
    }
}
