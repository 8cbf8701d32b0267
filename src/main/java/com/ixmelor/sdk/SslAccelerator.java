/*
 * Decides which hosts get TLS terminated by the local native proxy and supplies the
 * SSLSocketFactory for those connections. The constructor builds one SSLContext around a
 * CompositeTrustManager that starts with only the system trust manager. AcceleratorInitTask later
 * adds the generated root CA, fills hostPatterns and sets sslEnabled. shouldTerminate matches
 * hosts against the patterns and caches each answer, warmUpTls opens keep-alive requests to the
 * configured hosts, and disable turns termination off in Java and native code.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslAccelerator {
    public KeyManager keyManager;

    public CompositeTrustManager trustManager;

    private SSLContext sslContext;

    private SSLSocketFactory socketFactory;

    public SessionInitResponse config;

    boolean sslEnabled;

    /**
     * Answers of shouldTerminate keyed by the host string as passed in, before lowercasing.
     */
    private final ConcurrentHashMap<String, Boolean> terminateCache = new ConcurrentHashMap<>();

    final List<Pattern> hostPatterns = new ArrayList<>();

    public SslAccelerator(Context context)
    {
        keyManager = new KeyManager(context);
        try
        {
            IxmelorLog.logInfo("SSLAccelerator", "Initializing SSLContext");
            ArrayList<X509TrustManager> trustManagers = new ArrayList<>();

            trustManagers.add(getSystemTrustManager());

            // The SSLContext holds this object rather than the list, so later setTrustManagers
            // calls change trust for the context and any socket factory already made from it.
            trustManager = new CompositeTrustManager(this);
            trustManager.setTrustManagers(trustManagers);

            sslContext = SSLContext.getInstance("TLS");

            sslContext.init(null, new TrustManager[]{ trustManager }, null);

        }
        catch (Exception e)
        {
            // If this fails before sslContext is set, shouldTerminate returns false and
            // getSocketFactory returns null.
            IxmelorLog.logError("SSLAccelerator", "Failed to initialize SSLContext", e);
            IxmelorSdk.getInstance().reportError(SslAccelerator.class, e);
        }
    }

    public final void warmUpTls() {
        if ((this.config == null) || (this.config.hosts == null) || (this.config.hosts.length == 0) || !this.config.enabled || !this.sslEnabled) {
            return;
        }
        try {
            CProxyJNI.setIntValue(11, CProxyJNI.refreshIntervalMs);

            for (int i = 0; i < this.config.hosts.length; i++) {
                String host = this.config.hosts[i];
                try {
                    URL hostUrl = new URL("https://" + host + "/_ixmelor_/_keepalive_");
                    // Wildcard entries are skipped, as are hosts IxmelorProxySelector would not
                    // route through the proxy.
                    if ((!host.contains("*")) && (IxmelorProxySelector.isRoutedThroughProxy(hostUrl))) {
                        try {
                            HttpsURLConnection connection = (HttpsURLConnection)hostUrl.openConnection();

                            connection.setConnectTimeout(CProxyJNI.refreshIntervalMs);
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setUseCaches(false);

                            connection.connect();

                            // Reading the response code makes the request complete, so the
                            // handshake and keep-alive connection exist before real traffic.
                            connection.getResponseCode();

                            IxmelorLog.logInfo("SSLAccelerator", "TLS warmup for host: " + host);
                        } catch (IOException e) {
                            // A host that fails to warm up is left for the first real request.
                        }
                    }

                } catch (MalformedURLException ex) {
                    IxmelorLog.logInfo("SSLAccelerator", "Invalid TLS host: " + host);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Runs the init task again on the config it was started with, so that a restarted native proxy
     * terminates SSL again and the hosts are warmed up.
     */
    public final void restart() {
        SessionInitResponse current = this.config;
        if (current != null) {
            // run() executes synchronously on the caller's thread.
            new AcceleratorInitTask(this, current).run();
        }
    }

    public final void disable() {
        // shouldTerminate tests this flag before its cache, so routing stops at once even for
        // cached hosts.
        this.sslEnabled = false;
        CProxyJNI.disableSsl();
    }

    public final boolean shouldTerminate(String host)
    {
        try
        {
            if ((!sslEnabled) || (sslContext == null) || (host == null))
            {
                return false;
            }

            // Example: a first call with "API.example.com" tests "api.example.com" against the
            // patterns, then caches the answer under "API.example.com" for later identical calls.
            if (terminateCache.containsKey(host))
            {
                return terminateCache.get(host);
            }

            for (Pattern pattern : hostPatterns)
            {
                if (pattern.matcher(host.toLowerCase()).matches())
                {
                    terminateCache.put(host, true);
                    return true;
                }
            }

            terminateCache.put(host, false);
            return false;
        }
        catch (Exception e)
        {
            IxmelorLog.logError("SSLAccelerator", "shouldTerminate Failed, Host: " + host, e);
            IxmelorSdk.getInstance().reportError(SslAccelerator.class, e);
        }
        return false;
    }

    public final SSLSocketFactory getSocketFactory()
    {
        try
        {
            if (sslContext == null)
            {
                IxmelorLog.logError("SSLAccelerator", "SSL Context is not initialized");
                return null;
            }

            if (socketFactory == null)
            {
                // Created once; initSocketFactory rechecks under the lock so concurrent callers
                // share one factory.
                initSocketFactory();
            }

            return socketFactory;
        }
        catch (Exception e)
        {
            IxmelorLog.logError("SSLAccelerator", "getSSLSocketFactory Failed", e);
            IxmelorSdk.getInstance().reportError(SslAccelerator.class, e);
        }
        return null;
    }

    private synchronized void initSocketFactory()
    {
        if (socketFactory == null)
        {
            socketFactory = sslContext.getSocketFactory();
        }
    }

    /**
     * Example: "*.Example.com" becomes ^[a-zA-Z0-9-_\.]+\.example\.com$, which matches
     * "api.example.com" and "a.b.example.com", since the class admits dots, but not "example.com".
     */
    static Pattern hostToPattern(String host)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("^");
        for (char ch : host.toLowerCase().toCharArray())
        {
            if (ch == '*')
            {
                sb.append("[a-zA-Z0-9-_\\.]+");
            }
            else if (ch == '.')
            {
                sb.append("\\.");
            }
            else
            {
                sb.append(ch);
            }
        }

        sb.append("$");

        return Pattern.compile(sb.toString());
    }

    static X509TrustManager getSystemTrustManager()
    {
        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore)null);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // A null KeyStore makes the factory use the platform's default CA store; anything but
            // exactly one X509TrustManager throws IllegalStateException, which the catch below
            // does not handle.
            if ((trustManagers.length != 1) || (!(trustManagers[0] instanceof X509TrustManager)))
            {
                throw new IllegalStateException(
                        "Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            return (X509TrustManager)trustManagers[0];
        }
        catch (GeneralSecurityException e)
        {
            IxmelorLog.logError("SSLAccelerator", "Failed to get system default TrustManager", e);
            IxmelorSdk.getInstance().reportError(SslAccelerator.class, e);

            // Security errors are logged and reported, then surface to the caller as an
            // AssertionError.
            throw new AssertionError();
        }
    }
}
