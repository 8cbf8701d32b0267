package com.ixmelor.sdk;

import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProxyHealthChecker {

    private static final String TAG = ProxyHealthChecker.class.getSimpleName();
    /**
     * Package-visible so HealthCheckRetryTask can restart it.
     */
    CProxyJNI proxy;
    private IxmelorProxySelector proxySelector;
    private ProxyController localProxy;
    private boolean running = false;
    private boolean disabled = false;
    private ScheduledExecutorService executor;
    private ScheduledFuture future;
    private int intervalMs;

    public ProxyHealthChecker(int intervalMs, CProxyJNI proxy, IxmelorProxySelector proxySelector, ProxyController localProxy) {
        this.proxy = proxy;
        this.proxySelector = proxySelector;
        this.localProxy = localProxy;
        if (intervalMs <= 0) {
            // A zero or negative interval becomes 3000 ms.
            intervalMs = 3000;
        }
        this.intervalMs = intervalMs;
    }

    public synchronized void start() {
        if (this.executor == null) {
            HandlerThread thread = new HandlerThread("NMHealthChecker");
            thread.start();
            // Created once and kept across stop and start, so restartProxy can still submit to it
            // after stop cancels the periodic task.
            this.executor = Executors.newSingleThreadScheduledExecutor();
        }
        // Once disabled, start does nothing, including when HealthCheckRetryTask calls it.
        if (this.disabled)
            return;
        if (!this.running) {
            // The first check runs at once (initial delay 0); the running flag keeps a second
            // periodic task from being scheduled.
            this.future = this.executor.scheduleAtFixedRate(new HealthCheckTask(this), 0, this.intervalMs, TimeUnit.MILLISECONDS);
            this.running = true;
        }
    }

    public synchronized void stop() {
        if (this.running) {
            if (this.future != null) {
                // cancel(true) may interrupt a check in progress; the executor itself stays alive
                // for the retry task.
                this.future.cancel(true);
            }
            this.running = false;
        }
    }

    public synchronized void disable() {
        this.disabled = true;
    }

    /**
     * failed is false on the first attempt and true on the retry after a refresh, so a second
     * IOException restarts the proxy instead of recursing again.
     */
    final void check(boolean failed) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://127.0.0.1:" + CProxyJNI.queryPort());
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            int response = connection.getResponseCode();
            // Any reply other than 200, such as 404 or 503, counts as unhealthy.
            if (response != HttpURLConnection.HTTP_OK) {
                this.restartProxy();
            } else if (!this.proxySelector.enabled) {
                this.proxySelector.enabled = true;
                this.localProxy.start();
            }
        } catch (IOException e) {
            if (!failed) {
                // refresh the native proxy state once, then check again
                if (CProxyJNI.libraryLoaded) {
                    CProxyJNI.refreshListener();
                }
                this.proxy.proxySelector.setProxy(ProxySelectorInstaller.createProxy(CProxyJNI.queryPort()));
                // Passing true limits the recursion to one level.
                check(true);
            } else {
                restartProxy();
            }
        } catch (Exception e) {
            IxmelorSdk.getInstance().reportError(ProxyHealthChecker.class, e);
            IxmelorSdk.getInstance().shutdown();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void restartProxy() {
        this.stop();
        this.proxySelector.enabled = false;
        this.localProxy.stop();
        // Queued on the same scheduler after stop, so the periodic check no longer fires while the
        // native proxy restarts.
        this.executor.submit(new HealthCheckRetryTask(this));
    }
}
