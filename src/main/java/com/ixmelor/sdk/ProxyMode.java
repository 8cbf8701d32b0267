/*
 * Integer codes for proxyMode; SessionInitResponse uses ALL_HOSTS when the reply omits the key.
 */
package com.ixmelor.sdk;

/**
 * The values of SessionInitResponse.proxyMode.
 */
public final class ProxyMode
{
    public static final int ALL_HOSTS = 0;
    public static final int SELECTED_HOSTS = 1;
    public static final int EXCLUDED_HOSTS = 2;
}
