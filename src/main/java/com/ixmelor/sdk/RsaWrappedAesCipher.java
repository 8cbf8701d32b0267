/*
 * Implements Crypto with a random 128-bit AES key kept in shared preferences, wrapped by an RSA
 * key pair held in the Android keystore. The constructor creates the RSA pair and the wrapped AES
 * key, once each. encrypt and decrypt unwrap the AES key on every call through getAesKey and run
 * AES in ECB mode with PKCS7 padding from the "BC" provider. Setup errors are logged and reported,
 * not thrown, so they show up later when getAesKey cannot find or unwrap the key. getAesKey
 * rethrows its failures unchecked through sneakyThrow.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class RsaWrappedAesCipher implements Crypto {
    // region constants
    private static final String TAG = RsaWrappedAesCipher.class.getSimpleName();

    // endregion constants

    // region members
    private Context context = null;
    /**
     * Set once in the constructor and read by getAesKey; it stays null if creating the keystore
     * fails.
     */
    private KeyStore keyStore = null;

    // endregion members

    // region methods
    // region constructor
    public RsaWrappedAesCipher(Context context) {

        this.context = context;

        try {

            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load must come before containsAlias or getEntry, even though the Android keystore
            // takes no stream.
            this.keyStore.load(null);

            if (!this.keyStore.containsAlias("com.ixmelor.keys.master.rsa")) {
                // The self-signed certificate is valid from now for 30 years; the spec builder
                // needs a subject, a serial number and both dates.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("com.ixmelor.keys.master.rsa")
                        .setSubject(new X500Principal("CN=com.ixmelor.keys.master.rsa"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);

                // The pair is stored under the alias, so the returned KeyPair is not kept.
                generator.generateKeyPair();
            }

            // retrieve/generate symmetric key
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            String encryptedKeyB64 = sharedPreferences.getString("com.ixmelor.keys.master.aes", null);
            // The key is generated only when no wrapped key is stored; replacing it would leave
            // data encrypted earlier unreadable.
            if (encryptedKeyB64 == null) {

                // 16 random bytes give an AES-128 key.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);

                // wrap symmetric key (AES) with RSA (asymmetric)
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry("com.ixmelor.keys.master.rsa", null);

                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                // Wraps with the public key from the stored certificate, so only the keystore's
                // private key can unwrap it.
                inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
                cipherOutputStream.write(key);
                // close runs the final cipher step, so the wrapped bytes appear in outputStream
                // only after this call.
                cipherOutputStream.close();

                byte[] encryptedKey = outputStream.toByteArray();

                // store encrypted key
                encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.ixmelor.keys.master.aes", encryptedKeyB64);
                // apply updates the in-memory preferences at once, so getAesKey in the same
                // process finds the key right away.
                editor.apply();
            }

        } catch (Exception e) {
            IxmelorLog.logError(TAG, "Failed to init crypto", e);
            IxmelorSdk.getInstance().reportError(RsaWrappedAesCipher.class, e);
        }
    }
    // endregion constructor

    // region public methods
    @Override
    public final byte[] encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // PKCS7 pads to the next multiple of 16, and a full block is added when the input is
        // already aligned: 20 bytes become 32, and 16 bytes also become 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, getAesKey());
        return cipher.doFinal(data);
    }

    @Override
    public final byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        // Input whose length is not a multiple of 16, or whose padding is invalid after
        // decryption, makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, getAesKey());
        return cipher.doFinal(data);
    }
    // endregion public methods

    // region private methods

    private Key getAesKey() {

        Key key = null;

        try {

            SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            // Reads the wrapped key written by the constructor; if none was stored, the decode
            // step fails and the error leaves through sneakyThrow.
            String keyB64 = sharedPreferences.getString("com.ixmelor.keys.master.aes", null);

            byte[] encryptedKey = Base64.decode(keyB64, Base64.DEFAULT);

            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry("com.ixmelor.keys.master.rsa", null);

            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            c.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

            // Reads the unwrapped bytes one at a time into a list, because the length is known
            // only when the stream ends; for the key written above, this gives 16 bytes.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedKey), c);
            ArrayList<Byte> byteArrayList = new ArrayList<>();

            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1)
                byteArrayList.add((byte) nextByte);

            byte[] keyBytes = new byte[byteArrayList.size()];

            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = byteArrayList.get(i);
            }

            key = new SecretKeySpec(keyBytes, "AES");
        } catch (Throwable thrown) {
            // Every failure, checked or not, leaves unwrapped, so callers of encrypt and decrypt
            // may receive exceptions such as KeyStoreException that their throws clauses do not
            // list.
            throw sneakyThrow(thrown);
        }

        return key;

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    // endregion private methods

    // endregion methods

}
