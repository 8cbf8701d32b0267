/*
 * Collects timing, sizes and status for com.squareup.okhttp requests that the installed proxy
 * selector would route through the proxy, then reports them to the SDK's stats dispatcher. Other
 * URLs proceed untouched. Errors while reading the response are only logged. An exception from the
 * call is mapped to an error code, reported and rethrown.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

/**
 * Interceptor used to capture metrics filter unaccelerated requests.
 */
public final class OkHttpMetricsInterceptor implements Interceptor {
	private final IxmelorSdk sdk;

	public OkHttpMetricsInterceptor(IxmelorSdk sdk) {
		this.sdk = sdk;
	}

	@Override
	public final Response intercept(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();

		URL url = request.url();

		if (!RequestMetrics.shouldCollectMetrics(url)) {
			IxmelorLog.logInfo("OkHttpMetricsInterceptor", "Not collecting metrics for request, url: " + url.toString());
			return chain.proceed(request);
		} else {
			IxmelorLog.logInfo("OkHttpMetricsInterceptor", "Collecting metrics for request, url: " + url.toString());
		}

		// Client type is 3 here; the OkHttp 3 interceptor passes 4.
		RequestMetrics metrics = new RequestMetrics(sdk, 3);
		RequestBody postBody = request.body();
		metrics.recordUrl(url);
		metrics.https = request.isHttps();
		if (postBody != null) {
			metrics.addRequestBodySize(postBody.contentLength());
		}

		// markStart runs before proceed, so startTime precedes the whole downstream call.
		metrics.markStart();

		try {
			Response response = chain.proceed(request);

			try {
				ResponseBody responseBody;
				if ((responseBody = response.body()) != null) {
					metrics.addResponseBodySize(responseBody.contentLength());
				}
				// A missing header gives "0", and an unparsable one leaves 0 through the empty
				// catch, so recordResponse derives the method locally.
				int cproxyMethod = 0;
				try {
					cproxyMethod = Integer.parseInt(response.header("X-Ixmelor-CProxy-Method", "0"));
				} catch(Exception x) { }
				metrics.recordResponse(response.code(), cproxyMethod);
				metrics.report();
			} catch (Exception e) {
				IxmelorLog.logInfo("OkHttpMetricsInterceptor", "Failed to collect metrics, Error:" + e.getMessage());
			}

			return response;

		} catch (Exception e) {
			IxmelorLog.logInfo("OkHttpMetricsInterceptor", "Interceptor exception: ", e);

			metrics.recordError(e);
			metrics.report();

			throw e;
		}
	}
}
