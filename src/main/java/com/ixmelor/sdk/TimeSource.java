/*
 * Source of millisecond timestamps that Clock reads the time through.
 */
package com.ixmelor.sdk;

public interface TimeSource
{
    long now();
}
