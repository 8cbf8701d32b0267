package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Stores key material as encrypted files in app-private storage, one file per entry name, and
 * records in shared preferences the genNumber it was generated for.
 */
public class KeyManager
{
    final Context context;
    public KeyManager(Context context)
    {
        this.context = context;
    }

    /**
     * Synchronized so that two generations cannot interleave their writes. The stored SSL key,
     * root key and root certificate are passed in so they can be reused; a missing one is passed
     * as null. Failures are logged and reported, never thrown.
     */
    public final synchronized void generateCertificates(int genNumber, String[] hosts) {
        IxmelorLog.logInfo("KeyManager", "Generating certificates");
        try
        {
            // Read the existing entries
            String rootKey = readEntry("com.ixmelor.ssl.rootca.key");
            String rootCert = readEntry("com.ixmelor.ssl.rootca.certificate");
            String sslKey = readEntry("com.ixmelor.ssl.sslcert.key");
            String[] keyCerts = CProxyJNI.generateKeysAndCerts(
                    hosts,
                    sslKey,
                    rootKey,
                    rootCert
            );

            // The result is read as [ssl key, root key, ssl cert, root cert]. Any other length
            // returns early and leaves the stored entries and the genNumber unchanged.
            if (keyCerts.length != 4)
            {
                return;
            }

            // Always save the SSL Cert Key and Certificate
            boolean written = writeEntry("com.ixmelor.ssl.sslcert.key", keyCerts[0]);
            written &= writeEntry("com.ixmelor.ssl.sslcert.certificate", keyCerts[2]);

            // Save the Root CA if it was generated
            if (keyCerts[1] != null)
            {
                // A null slot keeps whatever root key is already stored.
                written &= writeEntry("com.ixmelor.ssl.rootca.key", keyCerts[1]);
            }

            if (keyCerts[3] != null)
            {
                written &= writeEntry("com.ixmelor.ssl.rootca.certificate", keyCerts[3]);
            }

            if (!written)
            {
                return;
            }

            // Save the new genNumber so we know the certificates were indeed generated for this one
            SharedPreferences pref = context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // Only reached if generation returned four slots and every entry was written, so a
            // generation that throws or a failed write leaves the old number and the next init
            // check regenerates. apply() writes asynchronously.
            edit.putInt("com.ixmelor.keys.gen_number", genNumber);
            edit.apply();

            IxmelorLog.logInfo("KeyManager", "Certificate generation completed");
        }
        catch (Exception e)
        {
            IxmelorLog.logError("KeyManager", "Failed to generate certificates", e);
            IxmelorSdk.getInstance().reportError(KeyManager.class, e);
        }
    }

    /**
     * Null, expired and not-yet-valid all count as invalid; checkValidity compares against the
     * current time.
     */
    static boolean isCertificateValid(X509Certificate cert) {
        if (cert == null) {
            return false;
        }

        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException ex) {
            IxmelorLog.logInfo("KeyManager", "Certificate is expired");
        } catch (CertificateNotYetValidException ex) {
            IxmelorLog.logInfo("KeyManager", "Certificate is not yet valid");
        }

        return false;
    }

    public final int getGenNumber() {
        SharedPreferences pref = context.getSharedPreferences(
                "com.ixmelor.shared_preferences",
                Context.MODE_PRIVATE);

        // 0 until a generation has been saved.
        return pref.getInt(
                "com.ixmelor.keys.gen_number",
                0);
    }

    // Reads and decrypts a stored entry
    final String readEntry(String key) {
        // Returns null both for a missing file and for any read or decrypt failure; only failures
        // are logged and reported. The bytes are decoded with the platform default charset.
        try {
            FileInputStream inputStream = context.openFileInput(key);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int ch;
            while ((ch = inputStream.read()) != -1) {
                bytes.write(ch);
            }
            inputStream.close();

            byte[] encrypted = bytes.toByteArray();

            byte[] decrypted = EntryCipher.getInstance(context).decrypt(encrypted);
            return new String(decrypted);
        } catch (FileNotFoundException noFile) {
            // A missing entry is not logged
        } catch (Exception exception) {
            IxmelorLog.logError("KeyManager", "Failed to get entry for '" + key + "'", exception);
            IxmelorSdk.getInstance().reportError(KeyManager.class, exception);
        }

        return null;
    }

    // Encrypts and stores an entry; false if that failed
    private boolean writeEntry(String key, String val) {
        try {
            // Overwrites any existing file of that name. A null value throws inside the try, so it
            // is logged and reported, and false is returned.
            byte[] encrypted = EntryCipher.getInstance(context).encrypt(val.getBytes());
            FileOutputStream outputStream = context.openFileOutput(key, Context.MODE_PRIVATE);
            outputStream.write(encrypted);
            outputStream.flush();
            outputStream.close();
            return true;
        }
        catch (Exception e)
        {
            IxmelorLog.logError("KeyManager", "Failed to set entry for '" + key + "'", e);
            IxmelorSdk.getInstance().reportError(KeyManager.class, e);
            return false;
        }
    }

    // Deletes a stored entry
    final void deleteEntry(String key) {
        // Deleting a missing entry is harmless; the result of deleteFile is ignored.
        context.deleteFile(key);
    }

    /**
     * The entry holds the certificate as text and is re-encoded as UTF-8 for the X.509 factory.
     * Returns null if the entry is missing or does not parse.
     */
    final X509Certificate readCertificate(String key) {
        try
        {
            String certificateEntry = readEntry(key);

            if (certificateEntry == null)
            {
                return null;
            }

            InputStream in = new ByteArrayInputStream(certificateEntry.getBytes("UTF-8"));
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            return (X509Certificate)certificateFactory.generateCertificate(in);
        }
        catch (Exception e)
        {
            IxmelorLog.logError("KeyManager", "Failed to get Certificate for '" + key + "'", e);
            IxmelorSdk.getInstance().reportError(KeyManager.class, e);
            return null;
        }
    }
}
