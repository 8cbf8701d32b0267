/*
 * Kills the native proxy after start-up and polls until it has a port again and the proxy selector
 * is enabled, then checks that a request passes the proxy once more. The connectivity broadcast
 * must come before shutdownProxy, or no health check would be running to restart it.
 */
package com.ixmelor;

import static org.junit.Assert.assertTrue;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.IxmelorSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthCheckTest {
    @Test
    public void theHealthCheckRestartsADeadProxy() throws Exception {
        SdkHost.initialize(SdkHost.KEY);
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        // The connectivity receiver starts the health checks.
        SdkHost.connectivity(RuntimeEnvironment.getApplication(), true);
        CProxyJNI.shutdownProxy();
        assertTrue(SdkHost.eventually(() -> CProxyJNI.queryPort() > 0 && sdk.proxySelector.enabled));
        String reply = SdkHost.get(SdkHost.echo("restarted"));
        assertTrue(reply, reply.contains("Via=1.1 cproxy"));
    }
}
