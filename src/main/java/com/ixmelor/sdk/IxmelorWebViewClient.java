/*
 * Decorates a WebViewClient: shouldInterceptRequest fetches qualifying requests itself with
 * HttpURLConnection and converts the reply into a WebResourceResponse. Every request it declines
 * or fails on, and the other forwarded callbacks, go to the wrapped client. Acceleration is
 * checked on each request, so switching it takes effect on the next load.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * While the SDK accelerates, loads the WebView's http and https GET requests through
 * URL.openConnection, so the SDK's routing, headers and metering apply to them. Everything else
 * goes to the wrapped client.
 */
public class IxmelorWebViewClient extends WebViewClient {
	private final IxmelorSdk sdk;
	/**
	 * The one-argument constructor wraps a plain WebViewClient, whose shouldInterceptRequest
	 * returns null and so lets the WebView load the request itself.
	 */
	private final WebViewClient client;

	public IxmelorWebViewClient(IxmelorSdk sdk, Activity activity) {
		this(sdk, activity, new WebViewClient());
	}

	public IxmelorWebViewClient(IxmelorSdk sdk, Activity activity, WebViewClient webViewClient) {
		this.sdk = sdk;
		this.client = webViewClient;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		String scheme = request.getUrl().getScheme();
		if (sdk.isAccelerating() && "GET".equals(request.getMethod())
				&& ("http".equals(scheme) || "https".equals(scheme))) {
			try {
				HttpURLConnection connection =
						(HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
				for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				// getResponseCode sends the request; a failure throws IOException and falls
				// through to the wrapped client.
				int status = connection.getResponseCode();
				Map<String, String> headers = new HashMap<String, String>();
				// The null key, which holds the status line, is skipped; only the first value of
				// each header is kept.
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if (header.getKey() != null) {
						headers.put(header.getKey(), header.getValue().get(0));
					}
				}
				// Keeps only the MIME type: "text/html; charset=utf-8" becomes "text/html", and
				// the encoding is passed as null.
				String type = connection.getContentType() == null ? "text/plain" : connection.getContentType();
				// Below 400 the body is the input stream, otherwise the error stream; a 404, for
				// example, hands back getErrorStream.
				return new WebResourceResponse(type.split(";")[0].trim(), null, status,
						connection.getResponseMessage(), headers,
						status < 400 ? connection.getInputStream() : connection.getErrorStream());
			} catch (IOException e) {
				// After logging, control reaches the wrapped client, so the page still loads
				// directly.
				IxmelorLog.logWarning("IxmelorWebViewClient", "Loading through the WebView instead", e);
			}
		}
		return client.shouldInterceptRequest(view, request);
	}

	/**
	 * Besides interception, only these three callbacks are forwarded; the rest keep
	 * WebViewClient's default behaviour.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return client.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		client.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		client.onPageFinished(view, url);
	}
}
