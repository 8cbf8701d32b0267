/*
 * Header interceptor for the com.squareup.okhttp client: while the SDK is accelerating, it adds
 * X-Ixmelor with the clientKeyDigest, and otherwise sends the request as is.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OkHttpIxmelorHeaderInterceptor implements Interceptor {
	
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();
		
		if(!IxmelorSdk.getInstance().isAccelerating()) {
			return chain.proceed(originalRequest);
		}

		Request newRequest;
		try {
			String ixmelorSignature = IxmelorSdk.getInstance().clientKeyDigest;
			newRequest = originalRequest.newBuilder()
					.addHeader("X-Ixmelor", ixmelorSignature).build();
		} catch (Exception e) {
			// If building the new request throws, the error is reported and the unmodified request
			// is sent.
			IxmelorSdk.getInstance().reportError(OkHttpIxmelorHeaderInterceptor.class, e);
			// Proceed with the original request.
			return chain.proceed(originalRequest);
		}
		
		return chain.proceed(newRequest);
	}
}
