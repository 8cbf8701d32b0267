/*
 * Runs after a failed health check: it restarts the native proxy and resumes periodic checks if
 * the restart succeeds; otherwise checking stays stopped.
 */
package com.ixmelor.sdk;

final class HealthCheckRetryTask implements Runnable {

    final ProxyHealthChecker checker;

    HealthCheckRetryTask(ProxyHealthChecker checker) { this.checker = checker; }

    @Override
    public final void run() {
        if (this.checker.proxy.start()) {
            this.checker.start();
        } else {
            this.checker.stop();
        }
    }
}
