/*
 * Calls SessionInitTask directly against StubBackend and inspects both the form fields StubBackend
 * recorded and the parsed response. It checks that caller properties cannot overwrite ClientKey
 * while other properties pass through. It also checks that an unknown key, a non-JSON body or a
 * 500 status give null, while a disabled key gives a response with enabled set to false.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixmelor.SdkHost;
import com.ixmelor.stubs.StubBackend;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionInitTaskTest {
    @Before
    public void backend() throws Exception {
        SdkHost.prepare();
    }

    private static SessionInitResponse fetch(String key, JSONObject properties) {
        // call runs the request on the test thread and returns the parsed response, or null as the
        // second test shows.
        return new SessionInitTask(properties, key, "1.0", "app", "Android", "device",
                "Model", 25, NetworkType.WIFI, NetworkSubtype.LTE, "operator", true, "").call();
    }

    @Test
    public void propertiesCannotReplaceTheReservedFields() throws Exception {
        fetch(SdkHost.KEY, new JSONObject().put("ClientKey", "someone-else").put("Channel", "beta"));
        Map<String, String> sent = StubBackend.sessionInits.get(StubBackend.sessionInits.size() - 1);
        assertEquals(SdkHost.KEY, sent.get("ClientKey"));
        assertEquals("beta", sent.get("Channel"));
        // "WIFI" is sent as NetworkSubType even though the subtype argument is LTE.
        assertEquals("WIFI", sent.get("NetworkSubType"));
    }

    @Test
    public void failedRepliesGiveNoConfig() throws Exception {
        assertNull(fetch("unknownkey000000", null));
        assertFalse(fetch(SdkHost.DISABLED_KEY, null).enabled);
        String url = System.getProperty("ixmelor.session_init_url");
        try {
            // Redirecting the session-init system property to other backend paths makes the same
            // call meet a non-JSON reply and then a 500 status.
            System.setProperty("ixmelor.session_init_url", url.replace("/session/init", "/not-json"));
            assertNull(fetch(SdkHost.KEY, null));
            System.setProperty("ixmelor.session_init_url", url.replace("/session/init", "/echo?status=500"));
            assertNull(fetch(SdkHost.KEY, null));
        } finally {
            // Restoring the property in finally keeps later fetches on the real session-init path
            // even if an assertion fails.
            System.setProperty("ixmelor.session_init_url", url);
        }
    }
}
