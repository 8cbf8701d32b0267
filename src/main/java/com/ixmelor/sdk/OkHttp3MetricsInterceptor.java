/*
 * Times and sizes OkHttp 3 requests that the installed proxy selector would send through the
 * proxy, then hands a RequestMetrics to the SDK's stats dispatcher. Requests that fail
 * shouldCollectMetrics pass through untouched. A failure while gathering response metrics is only
 * logged, and the response is still returned. A failure from the call itself is recorded as an
 * error code, reported and rethrown.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Interceptor used to capture metrics filter unaccelerated requests.
 */
public final class OkHttp3MetricsInterceptor implements Interceptor {
    private final IxmelorSdk sdk;

    public OkHttp3MetricsInterceptor(IxmelorSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        URL url = request.url().url();

        if (!RequestMetrics.shouldCollectMetrics(url)) {
            IxmelorLog.logInfo("OkHttp3MetricsInterceptor", "Not collecting metrics for request, url: " + url.toString());
            return chain.proceed(request);
        } else {
            IxmelorLog.logInfo("OkHttp3MetricsInterceptor", "Collecting metrics for request, url: " + url.toString());
        }

        // Client type is 4 here; the com.squareup.okhttp interceptor passes 3.
        RequestMetrics metrics = new RequestMetrics(sdk, 4);
        RequestBody postBody = request.body();
        metrics.recordUrl(url);
        metrics.https = request.isHttps();
        if (postBody != null) {
            metrics.addRequestBodySize(postBody.contentLength());
        }

        metrics.markStart();

        try {
            Response response = chain.proceed(request);

            try {
                ResponseBody responseBody;
                if ((responseBody = response.body()) != null) {
                    metrics.addResponseBodySize(responseBody.contentLength());
                }
                // A missing header defaults to "0", and a non-numeric value leaves 0, so
                // recordResponse works out the method itself instead of using the server's value.
                int cproxyMethod = 0;
                try {
                    cproxyMethod = Integer.parseInt(response.header("X-Ixmelor-CProxy-Method", "0"));
                } catch(Exception x) { }
                metrics.recordResponse(response.code(), cproxyMethod);
                metrics.report();
            } catch (Exception e) {
                IxmelorLog.logInfo("OkHttp3MetricsInterceptor", "Failed to collect metrics, Error:" + e.getMessage());
            }

            return response;

        } catch (Exception e) {
            // The error path reports too, so a failed call still produces a metric, with
            // statusCode left at 0.
            IxmelorLog.logInfo("OkHttp3MetricsInterceptor", "Interceptor exception: ", e);

            metrics.recordError(e);
            metrics.report();

            throw e;
        }
    }
}
