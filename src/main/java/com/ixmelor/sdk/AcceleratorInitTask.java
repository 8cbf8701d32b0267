/*
 * Brings an SslAccelerator up from a session config. Under the accelerator's lock it records host
 * patterns and checks that the stored keys and certificates match the config's generation number
 * and are in date. It regenerates them if not, then installs a trust manager that accepts the
 * stored root CA alongside the system store. Outside the lock it hands the SSL key and certificate
 * to the native proxy, retrying once with fresh material if the proxy answers 100 to 105, and
 * marks SSL enabled only on 0. It ends by warming up TLS; any exception stops the task and is only
 * logged.
 */
package com.ixmelor.sdk;

import android.text.TextUtils;

import com.ixmelor.cproxy.CProxyJNI;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AcceleratorInitTask implements Runnable
{
    final SessionInitResponse config;

    final SslAccelerator accelerator;

    public AcceleratorInitTask(SslAccelerator accelerator, SessionInitResponse config)
    {
        this.accelerator = accelerator;
        this.config = config;
    }

    @Override
    public final void run()
    {
        try
        {
            // Holding the accelerator's monitor keeps concurrent init tasks, or a restart, from
            // checking and regenerating the same files at once; the native enable step below runs
            // after the lock is released.
            synchronized (accelerator)
            {
                int genNumber = config.genNumber;
                String[] hosts = config.hosts;

                IxmelorLog.logInfo("SSLAccelerator",
                        "Initializing SSL Acceleration with genNumber: " + genNumber
                        + ", hosts: " + TextUtils.join(",", hosts));

                KeyManager keyManager = accelerator.keyManager;
                boolean certsAreValid = false;
                try
                {
                    // Creates the EntryCipher up front so a failure is logged and reported here;
                    // the steps below still run, and a failed read returns null.
                    EntryCipher.getInstance(keyManager.context);
                }
                catch (Exception e)
                {
                    IxmelorLog.logError("KeyManager", "Failed to initialize KeyManager", e);
                    IxmelorSdk.getInstance().reportError(KeyManager.class, e);
                }

                // Patterns are appended, not replaced, so each run adds the config's hosts to
                // those already in the list.
                for (String host : hosts)
                {
                    accelerator.hostPatterns.add(SslAccelerator.hostToPattern(host));
                }

                IxmelorLog.logInfo("KeyManager", "Checking for valid certificates");
                // Each failed check leaves certsAreValid false and leads to regeneration: a stored
                // generation number that differs from the config's (0 if none was ever saved), or
                // any of the four entries missing.
                if (genNumber != keyManager.getGenNumber())
                {
                    certsAreValid = false;
                }
                else if (keyManager.readEntry("com.ixmelor.ssl.rootca.key") == null)
                {
                    certsAreValid = false;
                }
                else if (keyManager.readEntry("com.ixmelor.ssl.rootca.certificate") == null)
                {
                    certsAreValid = false;
                }
                else if (keyManager.readEntry("com.ixmelor.ssl.sslcert.key") == null)
                {
                    certsAreValid = false;
                }
                else if (keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate") == null)
                {
                    certsAreValid = false;
                }
                else
                {
                    certsAreValid = true;

                    X509Certificate certificate = keyManager.readCertificate("com.ixmelor.ssl.sslcert.certificate");
                    if (!KeyManager.isCertificateValid(certificate))
                    {
                        IxmelorLog.logInfo("KeyManager", "SSL Certificate is not valid, will regenerate");

                        // Only the leaf certificate is deleted; its key stays, and
                        // generateCertificates passes the existing SSL key and root material back
                        // to the native generator.
                        keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                        certsAreValid = false;
                    }
                    certificate = keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate");
                    if (!KeyManager.isCertificateValid(certificate))
                    {
                        IxmelorLog.logInfo("KeyManager", "CA Certificate is not valid, will regenerate");
                        // An out-of-date root certificate takes the leaf certificate with it,
                        // while both keys are kept for regeneration.
                        keyManager.deleteEntry("com.ixmelor.ssl.rootca.certificate");

                        keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                        certsAreValid = false;
                    }
                }
                if (!certsAreValid) {
                    keyManager.generateCertificates(genNumber, hosts);
                }

                try
                {
                    IxmelorLog.logInfo("SSLAccelerator", "Initializing Ixmelor Trust Manager");

                    // If the root certificate is still missing after generation, this throws
                    // inside the try and the composite keeps its previous delegates.
                    X509Certificate ixmelorRootCA = keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate");

                    String alias = ixmelorRootCA.getSubjectX500Principal().getName();
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty in-memory store, so the factory below
                    // trusts only the stored root CA.
                    keyStore.load(null);
                    keyStore.setCertificateEntry(alias, ixmelorRootCA);

                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");

                    trustManagerFactory.init(keyStore);

                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                    ArrayList<X509TrustManager> trustManagersList = new ArrayList<>();
                    // Order matters for CompositeTrustManager: the root-CA manager is tried first,
                    // then the platform default, so a chain from the proxy passes the first and a
                    // public site's chain passes the second.
                    trustManagersList.add((X509TrustManager)trustManagers[0]);
                    trustManagersList.add(SslAccelerator.getSystemTrustManager());

                    accelerator.trustManager.setTrustManagers(trustManagersList);
                }
                catch (Exception e)
                {
                    IxmelorLog.logError("SSLAccelerator", "Failed to initialize Ixmelor TrustManager", e);
                    IxmelorSdk.getInstance().reportError(SslAccelerator.class, e);
                }
            }

            IxmelorLog.logInfo("SSLAccelerator", "Enabling SSL Termination");

            int result = CProxyJNI.enableSsl(
                    accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.key"),
                    accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate"));

            // A result of -2 is logged and skips both the retry and the enabled flag.
            if (result == -2) {
                IxmelorLog.logError("SSLAccelerator", "Failed to enable SSL termination, CPX error: " + result);
            } else {
                // For 100 to 105 all four entries are deleted so generation starts from scratch,
                // then enabling is tried once more; the retry's result goes through the same zero
                // check below.
                if ((result >= 100) && (result <= 105)) {
                    IxmelorLog.logWarning("SSLAccelerator", "CProxy didn't accept the SSL Certificate, will regenerate all of them, CPX error: " + result);

                    KeyManager keyManager = accelerator.keyManager;
                    String[] hosts = config.hosts;
                    int genNumber = config.genNumber;
                    keyManager.deleteEntry("com.ixmelor.ssl.rootca.key");
                    keyManager.deleteEntry("com.ixmelor.ssl.rootca.certificate");
                    keyManager.deleteEntry("com.ixmelor.ssl.sslcert.key");
                    keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                    keyManager.generateCertificates(genNumber, hosts);

                    result = CProxyJNI.enableSsl(accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.key"),
                            accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate"));
                }

                if (result != 0) {
                    IxmelorLog.logError("SSLAccelerator", "Failed to enable SSL termination, CPX error: " + result);
                } else {
                    // sslEnabled gates shouldTerminate and warmUpTls, and it is set only on a
                    // result of 0.
                    accelerator.sslEnabled = true;
                }
            }

            // Runs after success and failure alike; warmUpTls uses the accelerator's own config,
            // not this task's, and returns at once unless sslEnabled is set.
            accelerator.warmUpTls();
        } catch (Exception error) {
            // Logged only, not reported through IxmelorSdk.
            IxmelorLog.logError("SSLAccelerator", "InitAndEnable Failed", error);
        }
    }
}
