/*
 * For com.squareup.okhttp HTTPS calls to hosts the SslAccelerator would terminate, disables
 * acceleration when the call returns 503 or throws SSLException. The response is still returned,
 * and the exception is still rethrown.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

public final class OkHttpSSLInterceptor implements Interceptor {
	private final IxmelorSdk sdk;

	public OkHttpSSLInterceptor(IxmelorSdk sdk) {
		this.sdk = sdk;
	}

	@Override
	public final Response intercept(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();
		URL url = request.url();

		final SslAccelerator sslAccelerator = sdk.sslAccelerator;
		String host = url.getHost();
		boolean callUsingSsl = false;
		// HTTP requests, or a null accelerator, keep callUsingSsl false, so their failures do not
		// disable acceleration.
		if (request.isHttps()) {
			if (sslAccelerator != null && sslAccelerator.shouldTerminate(host)) {
				callUsingSsl = true;
			}
		}
		try {
			Response response = chain.proceed(request);

			// A 503 from a call that was not accelerated leaves acceleration on.
			if (callUsingSsl && response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
				IxmelorLog.logInfo("OkHttpSSLInterceptor", "SSL acceleration failed, disabling SSL acceleration");

				disableSslAcceleration();
			}
			return response;
		} catch (SSLException sslEx) {
			if (callUsingSsl) {
				IxmelorLog.logError("OkHttpSSLInterceptor", "SSLInterceptor SSLException", sslEx);
				disableSslAcceleration();
			}
			throw sslEx;
		}
	}

	/**
	 * Reads the field again and does nothing when it is null.
	 */
	private void disableSslAcceleration() {
		final SslAccelerator sslAccelerator = sdk.sslAccelerator;
		if (sslAccelerator != null) {
			sslAccelerator.disable();
		}
	}
}
