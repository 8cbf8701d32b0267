package com.ixmelor.sdk;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthHeaderGenerator
{
    public static final String TAG = AuthHeaderGenerator.class.getSimpleName();

    public static String createAuthHeader()
    {
        return buildAuthHeader(
                "YOUR_KEY_ID",
                "YOUR_KEY_SECRET"
        );
    }

    public static String createFallbackAuthHeader()
    {
        return buildAuthHeader(
                "YOUR_FALLBACK_KEY_ID",
                "YOUR_FALLBACK_KEY_SECRET"
        );
    }

    /**
     * Produces "IXMELOR <keyId>:<signature>:<seconds>", where the signature is the HMAC-SHA1 of
     * "<keyId>:<seconds>". Example: at 1700000000123 ms, the signed text is "k:1700000000".
     * Returns "" if HMAC-SHA1 is unavailable or the key is rejected.
     */
    private static String buildAuthHeader(String keyId, String keyToken)
    {
        long timeSeconds = Clock.currentTimeMillis() / 1000L;
        String sigData = keyId + ":" + timeSeconds;
        byte[] secretBytes = keyToken.getBytes();
        byte[] authBytes;

        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(secretBytes, "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);

            authBytes = mac.doFinal(sigData.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        catch (InvalidKeyException e)
        {
            return "";
        }

        // NO_WRAP keeps line breaks out of the header value.
        String signature = new String(Base64.encode(authBytes, Base64.NO_WRAP));

        return "IXMELOR " + keyId + ":" + signature + ":" + timeSeconds;
    }
}
