package com.ixmelor.api;

import com.ixmelor.sdk.IxmelorStreamHandler;
import com.ixmelor.sdk.MeteredHttpConnection;
import com.ixmelor.sdk.MeteredHttpsConnection;
import com.ixmelor.sdk.RequestMetrics;
import com.ixmelor.sdk.IxmelorSdk;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import javax.net.ssl.HttpsURLConnection;

/**
 * A {@link java.net.URLStreamHandlerFactory} whose connections are opened through OkHttp.
 */
public class NMOkUrlFactory implements URLStreamHandlerFactory {
    private final OkUrlFactory factory;

    public NMOkUrlFactory() {
        factory = new OkUrlFactory(new OkHttpClient());
    }

    public NMOkUrlFactory(final OkHttpClient client) {
        factory = new OkUrlFactory(client);
    }

    public OkHttpClient client() {
        return factory.client();
    }

    /**
     * Wraps the OkHttp connection in a metering connection only when RequestMetrics accepts the
     * URL; otherwise the OkHttp connection is returned as is.
     */
    public HttpURLConnection open(URL url) {
        HttpURLConnection connection = factory.open(url);

        if (!RequestMetrics.shouldCollectMetrics(url)) {
            return connection;
        }

        // HTTPS connections get the HTTPS wrapper so callers can still cast the result to
        // HttpsURLConnection.
        if (connection instanceof HttpsURLConnection) {
            return new MeteredHttpsConnection(url, (HttpsURLConnection)connection, IxmelorSdk.getInstance());
        } else {
            return new MeteredHttpConnection(url, connection, IxmelorSdk.getInstance());
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
        // A null handler makes the JVM fall back to its default handler for every other protocol.
        if (protocol.equals("http") || protocol.equals("https")) {
            return new IxmelorStreamHandler(this, protocol);
        }
        return null;
    }
}
