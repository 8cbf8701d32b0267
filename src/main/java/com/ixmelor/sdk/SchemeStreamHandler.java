package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
* Stream handler for the http and https schemes, delegating connections to the factory.
*/
final class SchemeStreamHandler extends URLStreamHandler {
	final NmUrlStreamHandlerFactory factory;
    final String scheme;

    SchemeStreamHandler(NmUrlStreamHandlerFactory factory, String scheme) {
    	this.factory = factory;
        this.scheme = scheme;
    }

    /**
     * Every connection is handed to the factory, so URL.openConnection for a registered scheme
     * always goes through openConnection.
     */
    @Override protected final URLConnection openConnection(URL url) throws IOException {
        return this.factory.openConnection(url);
    }

    /**
     * The proxy argument is ignored. The factory opens the connection exactly as it does without
     * one.
     */
    @Override protected final URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return this.factory.openConnection(url);
    }

    /**
     * Only the two schemes this handler serves have a default port. Any other scheme fails with an
     * AssertionError.
     */
    @Override protected final int getDefaultPort() {
        if (scheme.equals("http")) {
            return 80;
        }
        if (scheme.equals("https")) {
            return 443;
        }
        throw new AssertionError();
    }
}
