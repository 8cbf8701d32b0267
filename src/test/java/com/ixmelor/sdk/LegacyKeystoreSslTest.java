/*
 * Lowers the reported API level to 21 and starts the SDK through the Unity entry point with an
 * activity. It checks that SSL gets enabled, that EntryCipher picks the RSA-wrapped AES cipher,
 * that a master key entry is stored in preferences, and that encrypting and then decrypting
 * returns the input.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.ixmelor.SdkHost;
import com.ixmelor.externals.UnityAPI;
import com.ixmelor.stubs.ShadowCProxyJNI;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LegacyKeystoreSslTest {
    @Test
    public void sslAccelerationRunsOnAnApi21DeviceWithTheRsaWrappedKey() throws Exception {
        SdkHost.prepare();
        // This must follow prepare, which sets the level to 25 on every call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch done = new CountDownLatch(1);
        UnityAPI.initialize(activity, SdkHost.KEY, done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(SdkHost.eventually(ShadowCProxyJNI::sslEnabled));

        Crypto crypto = EntryCipher.getInstance(activity);
        assertTrue(crypto instanceof RsaWrappedAesCipher);
        assertNotNull(activity.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE)
                .getString("com.ixmelor.keys.master.aes", null));
        // The round trip shows that encrypt and decrypt use matching keys.
        assertArrayEquals("secret".getBytes(), crypto.decrypt(crypto.encrypt("secret".getBytes())));
    }
}
