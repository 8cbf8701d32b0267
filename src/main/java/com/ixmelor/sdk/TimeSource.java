package com.ixmelor.sdk;

/**
 * Current time in milliseconds, read through Clock.
 */
public abstract interface TimeSource
{
    public abstract long now();
}
