/*
 * Routes http and https URLs through this SDK once installed. install builds a singleton and loads
 * the platform's default handlers by reflection. Only if both load does it register the singleton
 * with URL.setURLStreamHandlerFactory. createURLStreamHandler then hands out a SchemeStreamHandler
 * bound to this factory. openConnection decides per URL whether to open a plain connection through
 * the saved default handler or a metered wrapper carrying SDK headers. Any exception on that path
 * is reported and the URL is opened unwrapped through the saved handler.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class NmUrlStreamHandlerFactory implements URLStreamHandlerFactory {

  /**
   * Set once by install and never cleared, so later install calls do nothing, even when the first
   * call did not register the factory.
   */
  private static NmUrlStreamHandlerFactory instance = null;

  private IxmelorSdk sdk = null;
  /**
   * The platform's own handlers, kept so connections can be opened without going back through this
   * factory.
   */
  private URLStreamHandler httpHandler;
  private URLStreamHandler httpsHandler;

  private NmUrlStreamHandlerFactory(IxmelorSdk sdk) {
    this.sdk = sdk;
  }

  /**
   * Loads the class by name and calls its public no-argument constructor; any failure, such as the
   * class being absent on the device, is logged, reported and yields null.
   */
  private static URLStreamHandler loadDefaultHandler(String handlerClassName) {
    URLStreamHandler handler = null;
    try {
      Class clazz = Class.forName(handlerClassName);
      handler = (URLStreamHandler) clazz.getConstructor().newInstance();
    } catch (Exception ex) {
      IxmelorLog.logError("NMURLStreamHandlerFactory",
          "Failed to get default handler: " + handlerClassName + " due to " + ex.getClass().getSimpleName());
      IxmelorSdk.getInstance().reportError(NmUrlStreamHandlerFactory.class, ex);
      handler = null;
    }
    return handler;
  }

  // Opens a connection with the platform's default handlers, wrapping it for metrics where applicable.
  final URLConnection openConnection(URL url) throws IOException {
    try {
      String scheme = url.getProtocol();
      String strUrl = url.toString();

      // These two checks only silence log lines; they do not change which branch opens the
      // connection.
      boolean loopback = strUrl.contains("127.0.0.1");
      boolean keepalive = strUrl.contains("_ixmelor_/_keepalive_");
      if (!loopback && !keepalive) {
        IxmelorLog.logInfo("NMURLStreamHandlerFactory",
                "Opening a connection for URL: " + url.toString());
      }

      // Requests outside metrics collection get the platform's connection unwrapped and without
      // the SDK headers.
      if (!RequestMetrics.shouldCollectMetrics(url)) {
        if (!loopback && !keepalive) {
          IxmelorLog.logInfo("NMURLStreamHandlerFactory",
                  "Not collecting metrics for request, url: " + url.toString());
        }
        if (scheme.equals("http")) {
          if (!loopback) {
            IxmelorLog.logInfo("NMURLStreamHandlerFactory",
                    "Using default HTTP URLStreamHandler to open connection");
          }
          URL orig = new URL(null, url.toString(), this.httpHandler);
          return orig.openConnection();
        } else if (scheme.equals("https")) {
          if (!loopback) {
            IxmelorLog.logInfo("NMURLStreamHandlerFactory", "Using default HTTPS URLStreamHandler to open a connection");
          }
          URL orig = new URL(null, url.toString(), this.httpsHandler);
          return orig.openConnection();
        } else {
          IxmelorLog.logError("NMURLStreamHandlerFactory", "Unexpected protocol: " + scheme);
          // This exception is caught by the catch below, which reports it and falls back to the
          // HTTP handler, since the scheme is not "https".
          throw new IllegalArgumentException("Unexpected protocol: " + scheme);
        }
      }

      if (!loopback && !keepalive) {
        IxmelorLog.logInfo("NMURLStreamHandlerFactory",
                "Collecting Metrics for request, url: " + url.toString());
      }

      HttpURLConnection connection = null;

      if (scheme.equals("http")) {
        connection = new MeteredHttpConnection(url, this.httpHandler, this.sdk);
      } else if (scheme.equals("https")) {
        connection = new MeteredHttpsConnection(url, this.httpsHandler, this.sdk);
      } else {
        // Only reached for schemes other than http and https; such a URL opens through its own
        // handler.
        return url.openConnection();
      }

      // addRequestProperty appends to any X-Ixmelor value already set, while X-Forwarded-For below
      // uses setRequestProperty and replaces an existing value.
      connection.addRequestProperty("X-Ixmelor", this.sdk.clientKeyDigest);

      // All three must hold: a loaded config, skipForwardedFor off and a non-empty clientLocalIp.
      // A null configFetcher or clientLocalIp raises an exception that the catch below handles.
      if (this.sdk.config != null && !this.sdk.config.skipForwardedFor
          && this.sdk.configFetcher.clientLocalIp.length() > 0) {
        IxmelorLog.logInfo("NMURLStreamHandlerFactory",
                "Adding X-Forwarded-For header for" + url.toString());
        connection.setRequestProperty("X-Forwarded-For", this.sdk.configFetcher.clientLocalIp);
      }

      return connection;
    } catch (Exception e) {
      // The catch also covers failures inside the metered constructors, such as an IOException
      // from the delegate's openConnection.
      IxmelorSdk.getInstance().reportError(NmUrlStreamHandlerFactory.class, e);
      // The saved default handler opens it, as above, so the fallback does not come back here.
      return new URL(null, url.toString(), url.getProtocol().equals("https") ? this.httpsHandler : this.httpHandler).openConnection();
    }
  }

  @Override
  public URLStreamHandler createURLStreamHandler(String scheme) {
    URLStreamHandler handler = null;

    // Returning null for any other scheme lets URL use its built-in handler lookup.
    if (scheme.equals("http") || scheme.equals("https")) {
      IxmelorLog.logInfo("NMURLStreamHandlerFactory",
              "Creating a new URLStreamHandler for protocol: " + scheme);
      handler = new SchemeStreamHandler(this, scheme);
    }
    return handler;
  }

  /**
   * synchronized together with the null check means concurrent first calls create and register at
   * most one instance.
   */
  public static synchronized void install(IxmelorSdk sdk) {
    if (instance == null) {
      IxmelorLog.logInfo("NMURLStreamHandlerFactory", "Initializing URLStreamHandlerFactory");
      instance = new NmUrlStreamHandlerFactory(sdk);

      IxmelorLog.logInfo("NMURLStreamHandlerFactory", "Initializing default handlers for HTTP & HTTPS");
      instance.httpHandler = NmUrlStreamHandlerFactory.loadDefaultHandler("com.android.okhttp.HttpHandler");
      instance.httpsHandler = NmUrlStreamHandlerFactory.loadDefaultHandler("com.android.okhttp.HttpsHandler");

      // Both handlers are required because openConnection and its fallback open through them;
      // without both, no factory is registered and URL keeps its default handlers.
      boolean success = (instance.httpHandler != null && instance.httpsHandler != null);
      if (success) {
        // The JDK allows this call once per JVM and throws an Error if a factory is already set;
        // that Error is not caught here.
        URL.setURLStreamHandlerFactory(instance);
      } else {
        IxmelorLog.logError("NMURLStreamHandlerFactory", "Not setting URLStreamHandlerFactory");
      }
    }
  }

}
