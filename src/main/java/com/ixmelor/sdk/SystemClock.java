/*
 * Default TimeSource for Clock, reading System.currentTimeMillis.
 */
package com.ixmelor.sdk;

final class SystemClock implements TimeSource
{
    @Override
    public final long now()
    {
        return System.currentTimeMillis();
    }
}
