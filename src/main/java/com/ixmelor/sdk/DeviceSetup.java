/*
 * Applies the native proxy's default settings through the static CProxyJNI.applyDefaults call.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * Hands the native proxy its defaults before the SDK starts.
 */
final class DeviceSetup
{
    static void setup(Context context)
    {
        CProxyJNI.applyDefaults();
    }
}
