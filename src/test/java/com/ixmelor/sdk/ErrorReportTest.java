/*
 * Checks ExceptionReporter in two ways. An error recorded before a start is written to a file in
 * the cache directory and posted to StubBackend with the client key at the next start. Merging
 * saved records counts repeats while keeping at most fifty entries.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmelor.SdkHost;
import com.ixmelor.stubs.StubBackend;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    @Test
    public void savedErrorsAreMergedAndSentAtTheNextStart() throws Exception {
        Application app = SdkHost.prepare();
        // An earlier run reported an error, which went to the error file.
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        sdk.errorReporter = new ExceptionReporter(app, SdkHost.KEY);
        // The test supplies its own single-thread executor so that shutdown and awaitTermination
        // can guarantee the write has finished before the file is checked.
        sdk.errorReporter.executor = Executors.newSingleThreadExecutor();
        sdk.reportError(KeyManager.class, new IOException("disk full"));
        sdk.errorReporter.executor.shutdown();
        sdk.errorReporter.executor.awaitTermination(5, TimeUnit.SECONDS);
        assertTrue(new File(app.getCacheDir(), "com.ixmelor.NMErrorFile.ser").exists());

        SdkHost.initialize(SdkHost.KEY);
        assertTrue(SdkHost.eventually(() -> !StubBackend.errors.isEmpty()));
        JSONObject report = StubBackend.errors.get(0);
        assertEquals(SdkHost.KEY, report.getString("clientkey"));
        JSONObject error = report.getJSONArray("exceptions").getJSONObject(0);
        assertEquals(KeyManager.class.getName(), error.getString("class"));
        assertEquals("IOException", error.getString("e_class"));
        assertEquals("disk full", error.getString("e_msg"));
    }

    @Test
    public void repeatsAreCountedAndAtMostFiftyErrorsAreKept() {
        // A null context is enough here because only the in-memory merge and record paths run.
        ExceptionReporter reporter = new ExceptionReporter(null, SdkHost.KEY);
        Map<Integer, ExceptionRecord> saved = new HashMap<>();
        for (int i = 0; i < 60; i++) {
            saved.put(i, new ExceptionRecord(KeyManager.class, new IOException("error " + i)));
        }
        // Sixty distinct records go in, but only fifty are kept.
        reporter.merge(saved);
        assertEquals(50, reporter.exceptions.size());
        // Merging the same map again raises the count of the first kept record instead of adding
        // it a second time.
        reporter.merge(saved);
        assertEquals(2, reporter.exceptions.get(0).count);
        // A new error recorded while the list is full still leaves fifty entries.
        reporter.recordException(SslAccelerator.class, new IllegalStateException());
        assertEquals(50, reporter.exceptions.size());
    }
}
