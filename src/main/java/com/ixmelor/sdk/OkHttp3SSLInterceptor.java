/*
 * Watches OkHttp 3 HTTPS calls to hosts that the SDK's SslAccelerator would terminate. It turns
 * that acceleration off when such a call gets a 503 response or throws SSLException. The response
 * or exception still reaches the caller unchanged.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttp3SSLInterceptor implements Interceptor {
    private final IxmelorSdk sdk;

    public OkHttp3SSLInterceptor(IxmelorSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        URL url = request.url().url();

        final SslAccelerator sslAccelerator = sdk.sslAccelerator;
        String host = url.getHost();
        boolean callUsingSsl = false;
        // Plain HTTP requests, and calls made when no accelerator exists, leave callUsingSsl
        // false, so their failures never disable acceleration.
        if (request.isHttps()) {
            if (sslAccelerator != null && sslAccelerator.shouldTerminate(host)) {
                callUsingSsl = true;
            }
        }
        try {
            Response response = chain.proceed(request);

            // Other status codes, and a 503 on a call that was not accelerated, leave acceleration
            // on.
            if (callUsingSsl && response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                IxmelorLog.logInfo("OkHttp3SSLInterceptor", "SSL acceleration failed, disabling SSL acceleration");

                disableSslAcceleration();
            }
            return response;
        } catch (SSLException sslEx) {
            if (callUsingSsl) {
                IxmelorLog.logError("OkHttp3SSLInterceptor", "SSLInterceptor SSLException", sslEx);
                disableSslAcceleration();
            }
            throw sslEx;
        }
    }

    /**
     * Re-reads sdk.sslAccelerator rather than using the copy taken in intercept, and ignores a
     * null one.
     */
    private void disableSslAcceleration() {
        final SslAccelerator sslAccelerator = sdk.sslAccelerator;
        if (sslAccelerator != null) {
            sslAccelerator.disable();
        }
    }
}
