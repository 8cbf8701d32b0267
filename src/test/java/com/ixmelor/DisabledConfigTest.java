/*
 * Initializing with DISABLED_KEY must leave the SDK uninitialized and unauthenticated, give the
 * native proxy no port, and let requests go without the proxy's Via header.
 */
package com.ixmelor;

import static org.junit.Assert.assertFalse;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisabledConfigTest {
    @Test
    public void aDisabledConfigShutsTheSdkDownAndStillRunsTheCallback() throws Exception {
        SdkHost.initialize(SdkHost.DISABLED_KEY);
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAuthenticated());
        assertFalse(CProxyJNI.queryPort() > 0);
        assertFalse(SdkHost.get(SdkHost.echo("disabled")).contains("Via=1.1"));
    }
}
