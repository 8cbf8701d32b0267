/*
 * Implements Crypto with AES-GCM for API 23 and up, using a key generated inside the Android
 * keystore under a fixed alias. The constructor creates the key once and a 12-byte IV once,
 * storing the IV as Base64 in private shared preferences. encrypt and decrypt fetch both on every
 * call, so every call uses the same key and IV. Constructor failures are only logged and reported;
 * a later encrypt or decrypt then fails when it looks up the key or IV.
 */
package com.ixmelor.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@TargetApi(23)
public class KeystoreAesCipher implements Crypto {

    // region constants
    private static final String TAG = KeystoreAesCipher.class.getSimpleName();
    // endregion constants

    // region members
    private Context context = null;
    /**
     * Set in the constructor; it stays null if creating the keystore fails, and getSecretKey would
     * then fail when called.
     */
    private KeyStore keyStore = null;
    // endregion members

    // region methods
    // region constructor
    public KeystoreAesCipher(Context context) {

        this.context = context;

        try {

            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no stream or password, but load must still run before any
            // alias lookup.
            this.keyStore.load(null);

            // The key is generated only on first use; later instances reuse the stored key.
            if (!this.keyStore.containsAlias("com.ixmelor.keys.master.aes")) {

                // create key gen spec
                KeyGenParameterSpec keyGenSpec = new KeyGenParameterSpec.Builder(
                        "com.ixmelor.keys.master.aes", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).
                        setBlockModes(KeyProperties.BLOCK_MODE_GCM).
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).
                        setRandomizedEncryptionRequired(false).build();

                KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGen.init(keyGenSpec);
                // The returned key is not kept, because generateKey stores it in the keystore
                // under the alias and getSecretKey reads it from there.
                keyGen.generateKey();
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            String ivB64 = sharedPreferences.getString("com.ixmelor.aes.iv", null);
            // An IV is created only when none is stored, so every instance reads the same IV.
            if (ivB64 == null) {

                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                // The result is unused; the call throws if the transformation is unavailable,
                // which sends that failure to the catch below.
                Cipher.getInstance("AES/GCM/NoPadding");
                // 12 bytes is the standard GCM nonce length.
                byte[] iv = new byte[12];
                random.nextBytes(iv);

                // save iv in shared pref
                ivB64 = Base64.encodeToString(iv, Base64.DEFAULT);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.ixmelor.aes.iv", ivB64);
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the value, so getIv in the same process sees it at once.
                editor.apply();
            }

        } catch (Exception e) {
            IxmelorLog.logError(TAG, "Failed to init crypto", e);
            IxmelorSdk.getInstance().errorReporter.recordException(KeystoreAesCipher.class, e);
        }
    }

    // endregion constructor

    // region public methods

    @Override
    public final byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is appended to the output, so encrypting n bytes returns n + 16 bytes.
        c.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, getIv()));
        return c.doFinal(data);
    }

    @Override
    public final byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Needs the same tag length and IV as encrypt; input shorter than 16 bytes, or any changed
        // byte, makes doFinal throw instead of returning data.
        c.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, getIv()));
        return c.doFinal(data);
    }
    // endregion public methods

    // region private methods
    private byte[] getIv() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
        String ivB64 = sharedPreferences.getString("com.ixmelor.aes.iv", null);
        // Depends on the constructor having stored the IV under this key.
        return Base64.decode(ivB64, Base64.DEFAULT);
    }

    private SecretKey getSecretKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Asks for the key with no password; the cast holds because the alias was generated as an
        // AES secret key.
        return (SecretKey)this.keyStore.getKey("com.ixmelor.keys.master.aes", null);
    }
    // endregion private methods

    // endregion methods
}
