/*
 * Gathers one request's URL parts, timings, body sizes, status and error code, then passes itself
 * to the SDK's StatsDispatcher once. Interceptors create one instance per request and call
 * recordUrl, markStart and the size adders, then recordResponse or recordError, and finally
 * report; MetricsOutputStream adds markRequestStart and request sizes. Timestamps use 0 to mean
 * unset, so each mark keeps its first value. shouldCollectMetrics decides which URLs are measured
 * at all.
 */
package com.ixmelor.sdk;

import android.nfc.TagLostException;
import android.util.Base64DataException;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.io.WriteAbortedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.jar.JarException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Convenience class to perform assorted actions on request/response metrics
 */
public class RequestMetrics {

	private static final String TAG = RequestMetrics.class.getSimpleName();

	/**
	 * Maps each exception class to a code; lookups use getClass, so subclasses that are not listed
	 * themselves get no code.
	 */
	private static final HashMap<Class<?>, Integer> ioErrorCodes = new HashMap<>();
	private static final HashMap<Class<?>, Integer> networkErrorCodes = new HashMap<>();

	String url = null;
	String host = null;
	/**
	 * Defaults to 80, but recordUrl replaces it with URL.getPort, which is -1 when the URL has no
	 * explicit port.
	 */
	int port = 80;
	String path = null;
	public boolean https = false;
	/**
	 * method and requestType are set only by recordResponse; requestType stays 1 if no response is
	 * recorded.
	 */
	int method = 0;
	int requestType = 1;
	int statusCode = 0;
	int errorCode = 0;
	/**
	 * A value of 0 means unset for all four timestamps, and the mark methods and report test
	 * against that.
	 */
	public long startTime = 0;
	long requestStartTime = 0;
	long responseTime = 0;
	long endTime = 0;
	long requestBodySize = 0;
	long responseBodySize = 0;
	private final IxmelorSdk sdk;
	int clientType = 0;

	public RequestMetrics(IxmelorSdk sdk, int clientType) {
		this.sdk = sdk;
		this.clientType = clientType;
	}

	static {
		try {
			ioErrorCodes.put(Base64DataException.class, 100);
			ioErrorCodes.put(CharConversionException.class, 101);
			ioErrorCodes.put(CharacterCodingException.class, 102);
			ioErrorCodes.put(ClosedChannelException.class, 103);
			ioErrorCodes.put(EOFException.class, 104);
			ioErrorCodes.put(FileLockInterruptionException.class, 105);
			ioErrorCodes.put(FileNotFoundException.class, 106);
			ioErrorCodes.put(HttpRetryException.class, 107);
			ioErrorCodes.put(InterruptedIOException.class, 108);
			ioErrorCodes.put(InvalidPropertiesFormatException.class, 109);
			ioErrorCodes.put(MalformedURLException.class, 110);
			ioErrorCodes.put(MalformedURLException.class, 111);
			ioErrorCodes.put(ObjectStreamException.class, 112);
			ioErrorCodes.put(ProtocolException.class, 113);
			ioErrorCodes.put(SSLException.class, 115);
			ioErrorCodes.put(SocketException.class, 116);
			ioErrorCodes.put(SyncFailedException.class, 117);
			ioErrorCodes.put(TagLostException.class, 118);
			ioErrorCodes.put(UTFDataFormatException.class, 119);
			ioErrorCodes.put(UnknownHostException.class, 120);
			ioErrorCodes.put(UnknownServiceException.class, 121);
			ioErrorCodes.put(UnsupportedEncodingException.class, 122);
			ioErrorCodes.put(ZipException.class, 123);

			networkErrorCodes.put(AsynchronousCloseException.class, 200);
			networkErrorCodes.put(BindException.class, 201);
			networkErrorCodes.put(ClosedByInterruptException.class, 202);
			networkErrorCodes.put(ConnectException.class, 203);
			networkErrorCodes.put(ConnectTimeoutException.class, 204);
			networkErrorCodes.put(InvalidClassException.class, 205);
			networkErrorCodes.put(InvalidObjectException.class, 206);
			networkErrorCodes.put(JarException.class, 207);
			networkErrorCodes.put(MalformedInputException.class, 208);
			networkErrorCodes.put(NoRouteToHostException.class, 209);
			networkErrorCodes.put(NotActiveException.class, 210);
			networkErrorCodes.put(NotSerializableException.class, 211);
			networkErrorCodes.put(OptionalDataException.class, 212);
			networkErrorCodes.put(PortUnreachableException.class, 213);
			networkErrorCodes.put(SSLHandshakeException.class, 214);
			networkErrorCodes.put(SSLKeyException.class, 215);
			networkErrorCodes.put(SSLPeerUnverifiedException.class, 216);
			networkErrorCodes.put(SSLProtocolException.class, 217);
			networkErrorCodes.put(SocketTimeoutException.class, 218);
			networkErrorCodes.put(StreamCorruptedException.class, 219);
			networkErrorCodes.put(UnmappableCharacterException.class, 220);
			networkErrorCodes.put(WriteAbortedException.class, 221);
		} catch (Exception ex) {
		}
	}

	/**
	 * The network table is checked before the I/O table, and only IOException instances are looked
	 * up. Example: a SocketTimeoutException gives 218 even though it is also an
	 * InterruptedIOException; a plain IOException gives -1 because no entry lists it, and a
	 * RuntimeException also gives -1.
	 */
	public final void recordError(Exception exception) {
		if (exception instanceof IOException) {
			if (networkErrorCodes.containsKey(exception.getClass())) {
				errorCode = networkErrorCodes.get(exception.getClass());
				return;
			} else if (ioErrorCodes.containsKey(exception.getClass())) {
				errorCode = ioErrorCodes.get(exception.getClass());
				return;
			}
		}
		errorCode = -1;
	}

	/**
	 * A null URL leaves all fields unchanged, and report then drops the metric because url is
	 * still null.
	 */
	public final void recordUrl(URL url) {
		if (url != null) {
			this.url = url.toString();
			host = url.getHost();
			path = url.getPath();
			port = url.getPort();
		}
	}

	/**
	 * Only the first call sets the time, so repeated calls cannot move the start later.
	 */
	public final void markStart() {
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}

	public final void markRequestStart() {
		if (requestStartTime == 0) {
			requestStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Only the first call counts. A cproxyMethod of 0 means the method is read locally: 0 when
	 * cproxy is inactive, -2 when its native library is not loaded, and otherwise the native
	 * lookup for this host; HTTPS then gives requestType 2. A nonzero cproxyMethod is used as
	 * given and makes HTTPS 3. Plain HTTP is always 1.
	 */
	public final void recordResponse(int statusCode, int cproxyMethod) {
		try {
			if (responseTime == 0) {
				responseTime = System.currentTimeMillis();
				this.statusCode = statusCode;

				int method = 0;
				int requestType;

				if (cproxyMethod == 0) {
					method = !sdk.cproxy.active ? 0 : !CProxyJNI.libraryLoaded ? -2 : CProxyJNI.getValueByString(1, host);
					requestType = https ? 2 : 1;
				} else {
					// In this case, it's headers from the server with specific instructions on how the request was handled.
					method = cproxyMethod;
					requestType = https ? 3 : 1;
				}

				this.method = method;
				this.requestType = requestType;
			}
		} catch (Exception ex) {
			// Metrics are best effort; failures here are ignored.
		}
	}

	/**
	 * Sends at most once, because endTime doubles as the sent flag. Metrics with no URL, or whose
	 * path contains the keepalive marker, are dropped. With no dispatcher, endTime is still set,
	 * so a later call will not send the metric either. Exceptions go to the SDK's error reporter.
	 */
	public final void report() {
		try {
			if (endTime != 0 || url == null || path.contains("_ixmelor_/_keepalive_")) {
				return;
			}
			endTime = System.currentTimeMillis();


			StatsDispatcher dispatcher = sdk.statsDispatcher;
			if (dispatcher != null) {
				dispatcher.recordSdkMetric(this);
			}
		} catch (Exception ex) {
			IxmelorSdk.getInstance().reportError(RequestMetrics.class, ex);
		}
	}

	/**
	 * Sizes accumulate, so the per-write counts from MetricsOutputStream add up across writes.
	 */
	public final void addRequestBodySize(long size) {
		this.requestBodySize += size;
	}

	public final void addResponseBodySize(long size) {
		this.responseBodySize += size;
	}

	public static boolean shouldCollectMetrics(URL url) {
		if (url == null) {
			return false;
		}

		if (url.getHost() != null && url.getHost().equals("127.0.0.1")) {
			return false;
		}

		if (!IxmelorSdk.getInstance().initialized) {
			return false;
		}

		if (!IxmelorProxySelector.isRoutedThroughProxy(url)) {
			return false;
		}

		return true;
	}
}
