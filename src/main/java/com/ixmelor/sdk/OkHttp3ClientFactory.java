/*
 * Builds OkHttp 3 clients from a new or the caller's builder, adding the header and metrics
 * interceptors and, when the SslAccelerator offers a socket factory, that factory and an SSL
 * interceptor. IxmelorSdk.getInstance() is read on every call, so each client reflects the SDK's
 * state when it is built.
 */
package com.ixmelor.sdk;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class OkHttp3ClientFactory
{
    public static OkHttpClient newClient()
    {
        return newClient(new OkHttpClient.Builder());
    }

    /**
     * Mutates and builds the given builder: its connection pool is replaced, while its other
     * settings, such as the 7 s read timeout in IxmelorTest, are kept.
     */
    public static OkHttpClient newClient(OkHttpClient.Builder builder)
    {
        // The same pool as OkHttpClientFactory: up to 5 idle connections, each for 50 s.
        builder.connectionPool(new ConnectionPool(5, 50000L, TimeUnit.MILLISECONDS));
        builder.addNetworkInterceptor(new OkHttp3IxmelorHeaderInterceptor());
        builder.addNetworkInterceptor(new OkHttp3MetricsInterceptor(IxmelorSdk.getInstance()));

        SslAccelerator sslAccelerator = IxmelorSdk.getInstance().sslAccelerator;
        SSLSocketFactory factory;

        // The factory is assigned inside the condition; a missing accelerator and a null factory
        // both leave TLS at the builder's defaults.
        if ((sslAccelerator != null) && ((factory = sslAccelerator.getSocketFactory()) != null))
        {
            builder.sslSocketFactory(factory, sslAccelerator.trustManager);
            builder.addNetworkInterceptor(new OkHttp3SSLInterceptor(IxmelorSdk.getInstance()));
        }
        return builder.build();
    }
}
