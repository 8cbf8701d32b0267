/*
 * getInstance creates the Crypto on its first call and returns that same object afterwards;
 * SDK_INT is checked only then, so changing it later does not switch implementations.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;

/**
 * One Crypto per process: the keystore's AES key from API 23, an RSA-wrapped AES key below.
 */
public final class EntryCipher
{
    private static Crypto instance;

    public static synchronized Crypto getInstance(Context context)
    {
        if (instance == null) {
            instance = Build.VERSION.SDK_INT >= 23 ? new KeystoreAesCipher(context) : new RsaWrappedAesCipher(context);
        }
        return instance;
    }
}
