package com.ixmelor;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmelor.sdk.IxmelorSdk;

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
        assertTrue(offline, offline.contains("Via=null"));
        assertTrue(System.getProperty("http.proxyHost") == null);

        SdkHost.connectivity(app, true);
        assertTrue(SdkHost.eventually(() -> IxmelorSdk.getInstance().proxySelector.enabled));
        assertTrue("127.0.0.1".equals(System.getProperty("http.proxyHost")));
        String online = SdkHost.get(SdkHost.echo("online"));
        assertTrue(online, online.contains("Via=1.1 cproxy"));
    }
}
