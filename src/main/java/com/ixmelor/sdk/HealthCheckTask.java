/*
 * Periodic task that runs one health check with its single retry still unused.
 */
package com.ixmelor.sdk;

final class HealthCheckTask implements Runnable {

    final ProxyHealthChecker checker;

    HealthCheckTask(ProxyHealthChecker checker) { this.checker = checker; }

    @Override
    public void run() { this.checker.check(false); }
}
