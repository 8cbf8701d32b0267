/*
 * Drives an activity through Robolectric's lifecycle after a full SDK start. It checks that the
 * SDK's proxy selector stays enabled across a quick pause and resume, and that it turns off after
 * a longer pause, so that a request to the echo path then carries no Via header. It also checks
 * that resuming brings back the proxy and SSL termination and leaves the background flag in
 * preferences false.
 */
package com.ixmelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.stubs.ShadowCProxyJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void onlyAPauseOfOverTwoSecondsStopsTheProxyUntilTheResume() throws Exception {
        SdkHost.initialize(SdkHost.KEY);
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        assertTrue(SdkHost.eventually(ShadowCProxyJNI::sslEnabled));
        // setup runs the activity through create, start and resume, so the pauses below start from
        // the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        // Moving between activities: a resume within two seconds cancels the stop.
        activity.pause().resume();
        // The sleep runs past the two-second window, so a stop still pending from the first pause
        // would have taken effect by now.
        Thread.sleep(2500);
        assertTrue(sdk.proxySelector.enabled);

        activity.pause();
        // The stop happens off the test thread, so the test polls for up to twenty seconds instead
        // of asserting at once.
        assertTrue(SdkHost.eventually(() -> !sdk.proxySelector.enabled));
        String background = SdkHost.get(SdkHost.echo("background"));
        assertTrue(background, background.contains("Via=null"));
        // The native proxy loses its SSL setup while in the background.
        CProxyJNI.disableSsl();

        activity.resume();
        assertTrue(SdkHost.eventually(() -> sdk.proxySelector.enabled));
        String resumed = SdkHost.get(SdkHost.echo("resumed"));
        assertTrue(resumed, resumed.contains("Via=1.1 cproxy"));
        // The accelerator restarts and enables SSL termination again.
        assertTrue(SdkHost.eventually(ShadowCProxyJNI::sslEnabled));
        // The default of true makes a missing key fail the assertion, so the resume must have
        // written the flag as false.
        assertFalse(activity.get().getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks", 0)
                .getBoolean("WAS_IN_BACKGROUND", true));
    }
}
