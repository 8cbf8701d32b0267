/*
 * Measures HTTPS requests the same way as the plain HTTP wrapper, forwarding to a delegate
 * HttpsURLConnection and feeding a per-connection RequestMetrics flagged as https. It also ties
 * the connection to the SDK's SslAccelerator. When the accelerator exists and shouldTerminate
 * accepts the host, the delegate gets the accelerator's socket factory and factoryApplied is set.
 * From then on, an SSLException from connect, content, stream or response-code calls, or a 503
 * response code, disables that shared accelerator before the call returns or rethrows. The TLS
 * getters and setters pass straight through to the delegate.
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
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class MeteredHttpsConnection extends HttpsURLConnection {
  /**
   * The tag is the simple name of HttpsURLConnection, not of this class, so log lines carry
   * "HttpsURLConnection".
   */
  private static final String TAG = HttpsURLConnection.class.getSimpleName();

  private HttpsURLConnection delegate;
  /**
   * Kept so resetSslConfig can reach the accelerator after construction.
   */
  private final IxmelorSdk sdk;
  private RequestMetrics metrics = null;
  private MetricsOutputStream outputStream = null;
  private MeteredInputStream inputStream = null;
  /**
   * True only when this connection's delegate was given the accelerator's factory. The error
   * handlers disable the accelerator only in that case, so failures on ordinary TLS connections
   * leave it running.
   */
  private boolean factoryApplied = false;

  /** Opens the underlying connection through the specified default handler. */
  MeteredHttpsConnection(URL url, URLStreamHandler defaultHandler, IxmelorSdk sdk)
      throws IOException {
    super(url);
    this.sdk = sdk;
    this.metrics = new RequestMetrics(this.sdk, 2);
    this.metrics.recordUrl(url);
    // Set on the field right after recordUrl, before any request method can run.
    this.metrics.https = true;
    // As in the plain HTTP wrapper, the explicit handler keeps this open from going back through
    // the installed factory.
    URL orig = new URL(null, url.toString(), defaultHandler);
    delegate = (HttpsURLConnection)orig.openConnection();
    // The accelerator is read once from sdk. A null accelerator, a host that shouldTerminate
    // declines, or a null factory all leave the platform's socket factory in place and
    // factoryApplied false.
    SslAccelerator sslAccelerator = this.sdk.sslAccelerator;
    if (sslAccelerator != null && sslAccelerator.shouldTerminate(url.getHost())) {
      SSLSocketFactory terminatingFactory = sslAccelerator.getSocketFactory();
      if (terminatingFactory != null) {
        // Applied in the constructor, before any method of this wrapper can connect the delegate.
        delegate.setSSLSocketFactory(terminatingFactory);
        factoryApplied = true;
      }
    }
  }

  /** Wraps an already opened connection. */
  public MeteredHttpsConnection(URL url, HttpsURLConnection delegate, IxmelorSdk sdk) {
    super(url);
    this.sdk = sdk;
    this.metrics = new RequestMetrics(this.sdk, 3);
    this.metrics.recordUrl(url);
    this.metrics.https = true;
    this.delegate = delegate;
    // The caller's delegate gets the same accelerator check; the factory can only take effect for
    // sockets the delegate creates after this point.
    SslAccelerator sslAccelerator = this.sdk.sslAccelerator;
    if (sslAccelerator != null && sslAccelerator.shouldTerminate(url.getHost())) {
      SSLSocketFactory terminatingFactory = sslAccelerator.getSocketFactory();
      if (terminatingFactory != null) {
        delegate.setSSLSocketFactory(terminatingFactory);
        factoryApplied = true;
      }
    }
  }

  @Override
  public final void addRequestProperty(String field, String newValue) {
    delegate.addRequestProperty(field, newValue);
  }

  @Override
  public final void connect() throws IOException {
    try {
      metrics.markStart();
      delegate.connect();
    } catch (SSLException e) {
      if (factoryApplied) {
        IxmelorLog.logError(TAG, "Connect SSLException", e);
        // disable() acts on the accelerator shared through sdk. This connection still fails
        // with the rethrown exception.
        resetSslConfig();
      }
      // Logging and disabling happen first, then recordFailure records and rethrows the same
      // exception, so the caller sees it unchanged.
      recordFailure(e);
    } catch (IOException e) {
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
      metrics.report();
    } catch (SSLException e) {
      // Same SSL handling as connect: only a connection that carries the accelerator's factory
      // disables it.
      if (factoryApplied) {
        IxmelorLog.logError(TAG, "getContent SSLException", e);
        resetSslConfig();
      }
      recordFailure(e);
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
    } catch (SSLException e) {
      if (factoryApplied) {
        IxmelorLog.logError(TAG, "getContent SSLException", e);
        resetSslConfig();
      }
      recordFailure(e);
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
      // only on the first successful call.
      if (inputStream == null) {
        metrics.markStart();
        inputStream = new MeteredInputStream(delegate.getInputStream(), metrics);
        recordResponse();
      }
    } catch (SSLException e) {
      if (factoryApplied) {
        IxmelorLog.logError(TAG, "getInputStream SSLException", e);
        resetSslConfig();
      }
      recordFailure(e);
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
      // markStart runs on every call, before the cache check, unlike getInputStream.
      metrics.markStart();
      if (outputStream == null) {
        outputStream = new MetricsOutputStream(delegate.getOutputStream(), metrics);
      }
    } catch (SSLException e) {
      if (factoryApplied) {
        IxmelorLog.logError(TAG, "getOutputStream SSLException", e);
        resetSslConfig();
      }
      recordFailure(e);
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
    // report comes before the delegate disconnects; the input stream and getContent can also reach
    // report for the same connection.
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
      // A 503 on a connection using the accelerator's factory also disables the accelerator.
      // Unlike the SSL case, nothing is thrown: the caller still receives 503.
      if (factoryApplied && (responseCode == HttpURLConnection.HTTP_UNAVAILABLE)) {
        resetSslConfig();
      }
    } catch (SSLException e) {
      if (factoryApplied) {
        IxmelorLog.logError(TAG, "getResponseCode SSLException", e);
        resetSslConfig();
      }
      recordFailure(e);
    } catch (IOException e) {
      recordFailure(e);
    }
    return responseCode;
  }

  @Override
  public final String getResponseMessage() throws IOException {
    // An IOException from the delegate here passes through without recordError, unlike
    // getResponseCode.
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

  @Override
  public final String getCipherSuite() {
    return delegate.getCipherSuite();
  }

  @Override
  public final HostnameVerifier getHostnameVerifier() {
    return delegate.getHostnameVerifier();
  }

  @Override
  public final Certificate[] getLocalCertificates() {
    return delegate.getLocalCertificates();
  }

  @Override
  public final Principal getLocalPrincipal() {
    return delegate.getLocalPrincipal();
  }

  @Override
  public final Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
    return delegate.getPeerPrincipal();
  }

  @Override
  public final Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
    return delegate.getServerCertificates();
  }

  @Override
  public final SSLSocketFactory getSSLSocketFactory() {
    // Returns whatever factory the delegate holds now, which is the accelerator's when
    // factoryApplied is true and no caller has replaced it.
    return delegate.getSSLSocketFactory();
  }

  @Override
  public final void setHostnameVerifier(HostnameVerifier v) {
    delegate.setHostnameVerifier(v);
  }

  @Override
  public final void setSSLSocketFactory(SSLSocketFactory sf) {
    // A caller's factory replaces the accelerator's on the delegate; factoryApplied keeps its
    // value.
    delegate.setSSLSocketFactory(sf);
  }

  /**
   * Uses the delegate's getResponseCode, not this class's, so no markStart runs and no accelerator
   * check repeats. The proxy-method header falls back to 0 when absent or not an integer. Any
   * exception is swallowed, so an unconnected delegate just records nothing.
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
   * The same exception object is rethrown, keeping its SSLException or IOException type for the
   * caller.
   */
  private void recordFailure(IOException e) throws IOException {
    metrics.recordError(e);
    throw e;
  }

  /**
   * Reads sdk.sslAccelerator at call time and skips when it is null; the accelerator disabled is
   * the one held by sdk, not a copy owned by this connection.
   */
  private void resetSslConfig() {
    SslAccelerator sslAccelerator = this.sdk.sslAccelerator;
    if (sslAccelerator != null) {
      sslAccelerator.disable();
    }
  }

}
