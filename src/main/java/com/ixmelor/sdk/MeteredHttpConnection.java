/*
 * Wraps an HttpURLConnection so each request is measured. Setters and plain getters forward to the
 * delegate. The calls that connect, read headers, open streams or fetch content also feed one
 * RequestMetrics created per connection. markStart runs on connect, getResponseCode and stream
 * opening, and header reads record the status code. The body streams are wrapped in
 * MeteredInputStream and MetricsOutputStream, which share the same metrics object. Failures are
 * recorded and rethrown unchanged, and report is called on disconnect, after getContent, or by the
 * input stream at its end or close.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.Map;

public final class MeteredHttpConnection extends HttpURLConnection {
  private HttpURLConnection delegate;
  /**
   * One metrics object per connection, handed to both wrapped streams so body sizes and reports
   * from the streams land on the same record as the connection's own calls.
   */
  private RequestMetrics metrics = null;
  /**
   * Both stream wrappers are created lazily on first request and then reused, so repeated
   * getOutputStream or getInputStream calls return the same wrapper over the delegate's stream.
   */
  private MetricsOutputStream outputStream = null;
  private MeteredInputStream inputStream = null;

  /**
   * Opens the underlying connection through the specified default handler.
   */
  MeteredHttpConnection(URL url,
      URLStreamHandler defaultHandler, IxmelorSdk sdk) throws IOException {
    // super(url) only satisfies the HttpURLConnection constructor; request operations go through
    // delegate, and getURL also reads the delegate's URL rather than this one.
    super(url);
    // The second argument here is 2, while the wrapping constructor passes 3; otherwise both build
    // the metrics record the same way.
    this.metrics = new RequestMetrics(sdk, 2);
    this.metrics.recordUrl(url);
    // Rebuilding the URL with an explicit handler makes openConnection use that handler instead of
    // the one the installed factory hands out, so opening the real connection does not loop back
    // into the factory and get wrapped a second time.
    URL orig = new URL(null, url.toString(), defaultHandler);
    this.delegate = (HttpURLConnection) orig.openConnection();
  }

  /**
   * Wraps an already opened connection.
   */
  public MeteredHttpConnection(URL url, HttpURLConnection delegate, IxmelorSdk sdk) {
    super(url);
    // Nothing is opened here; the caller's delegate is used as given.
    this.metrics = new RequestMetrics(sdk, 3);
    this.metrics.recordUrl(url);
    this.delegate = delegate;
  }

  @Override
  public final void addRequestProperty(String field, String newValue) {
    delegate.addRequestProperty(field, newValue);
  }

  @Override
  public final void connect() throws IOException {
    try {
      // markStart runs before the delegate call, so it precedes any connect attempt, including one
      // that fails.
      metrics.markStart();
      delegate.connect();
    } catch (IOException e) {
      // recordFailure always rethrows, so the caller still sees the same IOException after it has
      // been recorded.
      recordFailure(e);
    }
  }

  @Override
  public final boolean getAllowUserInteraction() {
    return delegate.getAllowUserInteraction();
  }

  @Override
  public final int getConnectTimeout() {
    return delegate.getConnectTimeout();
  }

  @Override
  public final Object getContent() throws IOException {
    Object content = null;
    try {
      content = delegate.getContent();
      // report is reached only after a successful fetch; on failure the error is recorded instead.
      metrics.report();
    } catch (IOException e) {
      recordFailure(e);
    }
    return content;
  }

  @Override
  public final Object getContent(Class[] types) throws IOException {
    Object content = null;
    try {
      content = delegate.getContent(types);
      metrics.report();
    } catch (IOException e) {
      recordFailure(e);
    }
    return content;
  }

  @Override
  public final String getContentEncoding() {
    return delegate.getContentEncoding();
  }

  @Override
  public final int getContentLength() {
    return delegate.getContentLength();
  }

  @Override
  public final String getContentType() {
    return delegate.getContentType();
  }

  @Override
  public final long getDate() {
    return delegate.getDate();
  }

  @Override
  public final boolean getDefaultUseCaches() {
    return delegate.getDefaultUseCaches();
  }

  @Override
  public final boolean getDoInput() {
    return delegate.getDoInput();
  }

  @Override
  public final boolean getDoOutput() {
    return delegate.getDoOutput();
  }

  @Override
  public final long getExpiration() {
    return delegate.getExpiration();
  }

  @Override
  public final String getHeaderField(int pos) {
    // Header reads forward first and record the response afterwards, so the caller gets the
    // delegate's value even if recording fails, since recordResponse swallows its own exceptions.
    String result = delegate.getHeaderField(pos);
    recordResponse();
    return result;
  }

  @Override
  public final String getHeaderField(String field) {
    String result = delegate.getHeaderField(field);
    recordResponse();
    return result;
  }

  @Override
  public final long getHeaderFieldDate(String field, long defaultValue) {
    long result = delegate.getHeaderFieldDate(field, defaultValue);
    recordResponse();
    return result;
  }

  @Override
  public final int getHeaderFieldInt(String field, int defaultValue) {
    int result = delegate.getHeaderFieldInt(field, defaultValue);
    recordResponse();
    return result;
  }

  @Override
  public final String getHeaderFieldKey(int posn) {
    String result = delegate.getHeaderFieldKey(posn);
    recordResponse();
    return result;
  }

  @Override
  public final Map getHeaderFields() {
    Map result = delegate.getHeaderFields();
    recordResponse();
    return result;
  }

  @Override
  public final long getIfModifiedSince() {
    return delegate.getIfModifiedSince();
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    try {
      // The null check keeps the delegate's stream wrapped once; markStart and recordResponse run
      // only on the first call, and later calls just return the cached wrapper.
      if (inputStream == null) {
        metrics.markStart();
        // Byte counting and the end-of-body report happen inside MeteredInputStream as the caller
        // reads.
        inputStream = new MeteredInputStream(delegate.getInputStream(), metrics);
        recordResponse();
      }
    } catch (IOException e) {
      recordFailure(e);
    }
    return inputStream;
  }

  @Override
  public final long getLastModified() {
    long result = delegate.getLastModified();
    recordResponse();
    return result;
  }

  @Override
  public final OutputStream getOutputStream() throws IOException {
    try {
      // markStart runs on every call here, before the cache check, unlike getInputStream where it
      // runs only on the first call.
      metrics.markStart();
      if (outputStream == null) {
        outputStream = new MetricsOutputStream(delegate.getOutputStream(), metrics);
      }
    } catch (IOException e) {
      recordFailure(e);
    }
    return outputStream;
  }

  @Override
  public final Permission getPermission() throws IOException {
    Permission result = null;
    try {
      result = delegate.getPermission();
    } catch (IOException e) {
      recordFailure(e);
    }
    return result;
  }

  @Override
  public final int getReadTimeout() {
    return delegate.getReadTimeout();
  }

  @Override
  public final Map getRequestProperties() {
    return delegate.getRequestProperties();
  }

  @Override
  public final String getRequestProperty(String field) {
    return delegate.getRequestProperty(field);
  }

  @Override
  public final URL getURL() {
    return delegate.getURL();
  }

  @Override
  public final boolean getUseCaches() {
    return delegate.getUseCaches();
  }

  @Override
  public final void setAllowUserInteraction(boolean newValue) {
    delegate.setAllowUserInteraction(newValue);
  }

  @Override
  public final void setConnectTimeout(int timeoutMillis) {
    delegate.setConnectTimeout(timeoutMillis);
  }

  @Override
  public final void setDefaultUseCaches(boolean newValue) {
    delegate.setDefaultUseCaches(newValue);
  }

  @Override
  public final void setDoInput(boolean newValue) {
    delegate.setDoInput(newValue);
  }

  @Override
  public final void setDoOutput(boolean newValue) {
    delegate.setDoOutput(newValue);
  }

  @Override
  public final void setIfModifiedSince(long newValue) {
    delegate.setIfModifiedSince(newValue);
  }

  @Override
  public final void setReadTimeout(int timeoutMillis) {
    delegate.setReadTimeout(timeoutMillis);
  }

  @Override
  public final void setRequestProperty(String field, String newValue) {
    delegate.setRequestProperty(field, newValue);
  }

  @Override
  public final void setUseCaches(boolean newValue) {
    delegate.setUseCaches(newValue);
  }

  @Override
  public final String toString() {
    return delegate.toString();
  }

  @Override
  public final void disconnect() {
    // report comes before the delegate disconnects; it can also be reached from getContent and
    // from the input stream at its end or close, so one connection may call it more than once.
    metrics.report();
    delegate.disconnect();
  }

  @Override
  public final InputStream getErrorStream() {
    return delegate.getErrorStream();
  }

  @Override
  public final boolean getInstanceFollowRedirects() {
    return delegate.getInstanceFollowRedirects();
  }

  @Override
  public final String getRequestMethod() {
    return delegate.getRequestMethod();
  }

  @Override
  public final int getResponseCode() throws IOException {
    // recordFailure always throws, so the 0 is returned only when the delegate itself returns 0,
    // never after a failure.
    int responseCode = 0;
    try {
      metrics.markStart();
      responseCode = delegate.getResponseCode();
      recordResponse();
    } catch (IOException e) {
      recordFailure(e);
    }
    return responseCode;
  }

  @Override
  public final String getResponseMessage() throws IOException {
    // Unlike getResponseCode, an IOException from the delegate here passes through without
    // recordError.
    String result = delegate.getResponseMessage();
    recordResponse();
    return result;
  }

  @Override
  public final void setChunkedStreamingMode(int chunkLength) {
    delegate.setChunkedStreamingMode(chunkLength);
  }

  @Override
  public final void setFixedLengthStreamingMode(int contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override
  public final void setFixedLengthStreamingMode(long contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override
  public final void setInstanceFollowRedirects(boolean local) {
    delegate.setInstanceFollowRedirects(local);
  }

  @Override
  public final void setRequestMethod(String method) throws ProtocolException {
    delegate.setRequestMethod(method);
  }

  @Override
  public final boolean usingProxy() {
    return delegate.usingProxy();
  }

  /**
   * Calls the delegate's getResponseCode directly rather than this class's, so no extra markStart
   * happens and the wrapper is not re-entered. The proxy-method header defaults to 0 when it is
   * absent or not an integer; for example a 200 response without that header records (200, 0).
   * Catching Exception means a delegate that cannot connect yields no record instead of an error
   * from a header getter.
   */
  private void recordResponse() {
    try {
      int proxyMethod =
          delegate.getHeaderFieldInt("X-Ixmelor-CProxy-Method", 0);
      metrics.recordResponse(delegate.getResponseCode(), proxyMethod);
    } catch (Exception e) {
      // Metrics are best effort; failures here are ignored.
    }
  }

  /**
   * Declared to throw so catch blocks can end with this call; the same exception object is
   * rethrown, keeping its type and stack trace.
   */
  private void recordFailure(IOException e) throws IOException {
    metrics.recordError(e);
    throw e;
  }
}
