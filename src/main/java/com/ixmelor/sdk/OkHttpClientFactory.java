/*
 * Builds an OkHttp client that keeps up to five idle connections alive for 50000 ms and adds
 * network interceptors for Ixmelor headers and metrics.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;

import javax.net.ssl.SSLSocketFactory;

public final class OkHttpClientFactory
{
    public static OkHttpClient newClient()
    {
        OkHttpClient client = new OkHttpClient();
        client.setConnectionPool(new ConnectionPool(5, 50000L));
        client.networkInterceptors().add(new OkHttpIxmelorHeaderInterceptor());
        client.networkInterceptors().add(new OkHttpMetricsInterceptor(IxmelorSdk.getInstance()));

        SslAccelerator sslAccelerator = IxmelorSdk.getInstance().sslAccelerator;
        SSLSocketFactory factory;

        // Only when the SDK has an accelerator with a socket factory does the client use that
        // factory and get the SSL interceptor; otherwise it keeps OkHttp's default TLS.
        if ((sslAccelerator != null) && ((factory = sslAccelerator.getSocketFactory()) != null))
        {
            client.setSslSocketFactory(factory);
            client.networkInterceptors().add(new OkHttpSSLInterceptor(IxmelorSdk.getInstance()));
        }
        return client;
    }
}
