/*
 * Builds the caller's Retrofit builder with a fresh SDK OkHttp 3 client, replacing any client set
 * on it.
 */
package com.ixmelor.sdk;

import retrofit2.Retrofit;

public final class RetrofitFactory
{
    public static Retrofit create(Retrofit.Builder builder)
    {
        return builder.client(OkHttp3ClientFactory.newClient()).build();
    }
}
