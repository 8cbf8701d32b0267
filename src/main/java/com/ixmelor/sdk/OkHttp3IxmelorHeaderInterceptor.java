/*
 * OkHttp 3 interceptor that, while the SDK is accelerating, adds an X-Ixmelor header carrying the
 * SDK's clientKeyDigest; otherwise the request passes through unchanged.
 */
package com.ixmelor.sdk;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttp3IxmelorHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        if(!IxmelorSdk.getInstance().isAccelerating()) {
            return chain.proceed(originalRequest);
        }

        Request newRequest;
        try {
            String ixmelorSignature = IxmelorSdk.getInstance().clientKeyDigest;
            // addHeader appends, so an X-Ixmelor header already on the request is kept alongside
            // the new one.
            newRequest = originalRequest.newBuilder()
                    .addHeader("X-Ixmelor", ixmelorSignature).build();
        } catch (Exception e) {
            IxmelorSdk.getInstance().reportError(OkHttp3IxmelorHeaderInterceptor.class, e);
            // Proceed with the original request.
            return chain.proceed(originalRequest);
        }

        return chain.proceed(newRequest);
    }
}
