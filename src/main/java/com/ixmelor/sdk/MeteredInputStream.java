/*
 * Passes reads through to the wrapped stream while adding each returned byte count to the shared
 * RequestMetrics. report is called when a read hits end of stream and again on close. Reading a
 * whole body and then closing it therefore reaches report twice, besides any call from the
 * connection's disconnect.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;

final class MeteredInputStream extends InputStream {
  private final InputStream stream;
  private final RequestMetrics metrics;

  public MeteredInputStream(InputStream stream, RequestMetrics metrics) {
    this.stream = stream;
    this.metrics = metrics;
  }

  @Override
  public final int available() throws IOException {
    return stream.available();
  }

  @Override
  public final void close() throws IOException {
    stream.close();
    metrics.report();
  }

  @Override
  public final void mark(int readlimit) {
    stream.mark(readlimit);
  }

  @Override
  public final boolean markSupported() {
    return stream.markSupported();
  }

  @Override
  public final int read() throws IOException {
    // One byte read adds 1; -1 means end of stream and adds nothing.
    int result = stream.read();
    if (result == -1) {
      metrics.report();
    } else {
      metrics.addResponseBodySize(1);
    }
    return result;
  }

  @Override
  public final int read(byte[] b) throws IOException {
    // A read that returns 0, for example into an empty array, adds 0.
    int result = stream.read(b);
    if (result == -1) {
      metrics.report();
    } else {
      metrics.addResponseBodySize(result);
    }
    return result;
  }

  @Override
  public final int read(byte[] b, int offset, int byteCount) throws IOException {
    int result = stream.read(b, offset, byteCount);
    if (result == -1) {
      metrics.report();
    } else {
      metrics.addResponseBodySize(result);
    }
    return result;
  }

  @Override
  public final void reset() throws IOException {
    stream.reset();
  }

  @Override
  public final long skip(long byteCount) throws IOException {
    // Skipped bytes are not added to the body size.
    return stream.skip(byteCount);
  }
}
