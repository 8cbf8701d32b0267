/*
 * Returns current milliseconds from a TimeSource, by default SystemClock.
 */
package com.ixmelor.sdk;

public final class Clock
{
    private static TimeSource clock = new SystemClock();

    public static long currentTimeMillis()
    {
        return clock.now();
    }
}
