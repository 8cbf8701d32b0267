/*
 * Starts the SDK, waits until the native proxy has SSL enabled, then shuts the SDK down. It checks
 * that the API reports neither initialized nor authenticated, that the proxy port reads 0 and SSL
 * is off, and that a request to the echo path carries none of the proxy's headers.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.stubs.ShadowCProxyJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {
    @Test
    public void shutdownStopsTheProxyAndTheRouting() throws Exception {
        SdkHost.initialize(SdkHost.KEY);
        // Waiting for SSL lets the start finish its work off the test thread before shutdown runs.
        assertTrue(SdkHost.eventually(ShadowCProxyJNI::sslEnabled));
        IxmelorSdk.getInstance().shutdown();
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAuthenticated());
        assertEquals(0, CProxyJNI.queryPort());
        assertFalse(ShadowCProxyJNI.sslEnabled());
        String reply = SdkHost.get(SdkHost.echo("after"));
        assertTrue(reply, reply.contains("X-Ixmelor=null X-Forwarded-For=null Via=null"));
    }
}
