/*
 * Wraps an OutputStream so that each body write also updates a RequestMetrics. The first write
 * stamps the request start, unless it is already set, and each write that completes adds its byte
 * count. close and flush pass straight through.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Output Stream decorator used for retrieving metrics on the network connection.
 */
final class MetricsOutputStream extends OutputStream {
	private OutputStream delegate = null;
	private RequestMetrics metrics = null;

	public MetricsOutputStream(OutputStream delegate, RequestMetrics metrics) {
		this.delegate = delegate;
		this.metrics = metrics;
	}

	public final void close() throws IOException {
		delegate.close();
	}

	public final void flush() throws IOException {
		delegate.flush();
	}

	public final void write(byte[] buffer) throws IOException {
		metrics.markRequestStart();
		delegate.write(buffer);
		// Bytes are counted only after the delegate write returns, so a write that throws adds
		// nothing to the size.
		metrics.addRequestBodySize(buffer.length);
	}

	public final void write(byte[] buffer, int offset, int count) throws IOException {
		metrics.markRequestStart();
		delegate.write(buffer, offset, count);
		metrics.addRequestBodySize(count);
	}

	public final void write(int oneByte) throws IOException {
		metrics.markRequestStart();
		delegate.write(oneByte);
		metrics.addRequestBodySize(1);
	}
}
