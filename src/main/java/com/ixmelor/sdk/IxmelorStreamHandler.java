/*
 * URLs built with this handler, as in new URL(null, spec, handler), open their connections through
 * the factory's open instead of the platform handler, so they get the factory's connection type.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.NMOkUrlFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler that NMOkUrlFactory hands out, opening every connection through the factory.
 */
public final class IxmelorStreamHandler extends URLStreamHandler {
    final NMOkUrlFactory factory;
    final String protocol;

    public IxmelorStreamHandler(NMOkUrlFactory factory, String protocol) {
        this.factory = factory;
        this.protocol = protocol;
    }

    @Override protected final URLConnection openConnection(URL url) throws IOException {
        return this.factory.open(url);
    }
}
