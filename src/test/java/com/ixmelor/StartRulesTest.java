/*
 * Stages a running hibernation, then a lost connection, then an expired cached config, and calls
 * Ixmelor.initialize under each while counting the session-init requests StubBackend receives. One
 * latch spans both initialize calls, so it trips when whichever start completes.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.stubs.StubBackend;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What holds a start back: hibernation, no connection, and an expired cached config. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    @Test
    public void aStartWaitsOutHibernationAndAConnectionAndSkipsAnExpiredCache() throws Exception {
        Application app = SdkHost.prepare();
        long now = System.currentTimeMillis();
        SharedPreferences hibernation = app.getSharedPreferences("com.ixmelor.NMHibernateFile", 0);
        // The hibernation starts now and lasts 3600000 ms, one hour, so the first start must send
        // nothing.
        hibernation.edit().putLong("NMHibernateStartTime", now).putLong("NMHibernateDuration", 3600000L).commit();
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(app, SdkHost.KEY, null, done::countDown);
        Thread.sleep(500);
        assertEquals(0, StubBackend.sessionInits.size());

        // Hibernation is over, but there is no connection: the SDK waits for one.
        hibernation.edit().putLong("NMHibernateStartTime", now - 7200000L).commit();
        SdkHost.connectivity(app, false);
        Ixmelor.initialize(app, SdkHost.KEY, null, done::countDown);
        Thread.sleep(500);
        assertEquals(0, StubBackend.sessionInits.size());
        assertFalse(Ixmelor.isAuthenticated());

        // The cached config is stamped two hours before now, in seconds; the end of the test
        // expects "pop-local" in the cache rather than this "pop-old".
        CachedStartTest.cache(app, "pop-old", now / 1000L - 7200L);
        SdkHost.connectivity(app, true);
        // The expired cache was not applied on the receiver's thread.
        assertFalse(Ixmelor.isInitialized());
        // Restoring the connection is what lets the waiting start proceed; the latch then confirms
        // its callback ran.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(Ixmelor.isInitialized());
        assertEquals(1, StubBackend.sessionInits.size());
        assertEquals("pop-local", CachedStartTest.cached(app).popName);
        // After the start, the stored hibernation start time reads -1.
        assertEquals(-1L, hibernation.getLong("NMHibernateStartTime", 0));
    }
}
