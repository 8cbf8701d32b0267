/*
 * Drives connectivity broadcasts against a started SDK: offline, requests go direct and the proxy
 * properties are cleared; online again, the proxy selector re-enables and requests pass the proxy.
 * The second test runs NetworkSessionManager on its own with no active network.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.sdk.NetworkSessionManager;
import com.ixmelor.sdk.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Test
    public void routingStopsWithTheConnectionAndComesBackWithIt() throws Exception {
        SdkHost.initialize(SdkHost.KEY);
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.connectivity(app, false);
        String offline = SdkHost.get(SdkHost.echo("offline"));
        // Via=null means the echo saw no Via header, so the request skipped the proxy.
        assertTrue(offline, offline.contains("Via=null"));
        assertTrue(System.getProperty("http.proxyHost") == null);

        SdkHost.connectivity(app, true);
        // Polled, not asserted at once, because routing may not be back by the time connectivity
        // returns.
        assertTrue(SdkHost.eventually(() -> IxmelorSdk.getInstance().proxySelector.enabled));
        assertTrue("127.0.0.1".equals(System.getProperty("http.proxyHost")));
        String online = SdkHost.get(SdkHost.echo("online"));
        assertTrue(online, online.contains("Via=1.1 cproxy"));
    }

    @Test
    public void withNoActiveNetworkTheNetworkIsNoneAndSlow() {
        Application app = RuntimeEnvironment.getApplication();
        // A null NetworkInfo, not a disconnected one, is the no-network case.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkSessionManager network = new NetworkSessionManager(app, SdkHost.KEY, "1.0", "app");
        network.refreshNetworkState();
        assertEquals(NetworkType.NONE, network.networkType);
        assertFalse(network.fastNetwork);
    }
}
