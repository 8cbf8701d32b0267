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
    CProxyJNI proxy;
    private IxmelorProxySelector proxyState;
    private ProxyController listener;
    private boolean running = false;
    private boolean disabled = false;
    private ScheduledExecutorService executor;
    private ScheduledFuture future;
    private int intervalMs;

    public ProxyHealthChecker(int scheduleMs, CProxyJNI proxy, IxmelorProxySelector proxyState, ProxyController listener) {
        this.proxy = proxy;
        this.proxyState = proxyState;
        this.listener = listener;
        if (scheduleMs <= 0) {
            scheduleMs = 3000;
        }
        this.intervalMs = scheduleMs;
    }

    public synchronized void start3() {
        if (this.executor == null) {
            HandlerThread thread = new HandlerThread("NMHealthChecker");
            thread.start();
            this.executor = Executors.newSingleThreadScheduledExecutor();
        }
        if (this.disabled)
            return;
        if (!this.running) {
            this.future = this.executor.scheduleAtFixedRate(new HealthCheckTask(this), 0, this.intervalMs, TimeUnit.MILLISECONDS);
            this.running = true;
        }
    }

    public synchronized void stop() {
        if (this.running) {
            if (this.future != null) {
                this.future.cancel(true);
            }
            this.running = false;
        }
    }

    public synchronized void disable() {
        this.disabled = true;
    }

    final void check(boolean failed) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://127.0.0.1:" + CProxyJNI.queryPort());
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            int response = connection.getResponseCode();
            if (response != 200) {
                this.restartProxy();
            } else if (!this.proxyState.enabled) {
                this.proxyState.enabled = true;
                this.listener.start();
            }
        } catch (IOException e) {
            new StringBuilder("CProxy dead. Error: ").append(e.getMessage());
            if (!failed) {
                // refresh the native proxy state once, then check again
                if (CProxyJNI.libraryLoaded) {
                    CProxyJNI.refreshListener();
                }
                this.proxy.proxyState.setProxy(ProxySelectorInstaller.createProxy(CProxyJNI.queryPort()));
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
        this.proxyState.enabled = false;
        this.listener.stop();
        this.executor.submit(new HealthCheckRetryTask(this));
    }
}
