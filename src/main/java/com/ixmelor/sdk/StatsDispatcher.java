/*
 * Batches per-request network metrics and uploads them periodically. Proxy-level measurements from
 * recordCproxyMetric and SDK-level ones from recordSdkMetric are flattened into one JSON field
 * set, tagged with the current network state from NetworkSessionManager, and appended to
 * pendingStats. flush hands the batch to a StatsUploadTask on a single-thread executor and starts
 * a fresh array. The DispatchRunnable loop calls flush every intervalMs on a dedicated handler
 * thread, and it is also called early once a batch reaches maxBatchSize after start. Every method
 * that touches pendingStats after construction is synchronized on this object.
 */
package com.ixmelor.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsDispatcher {
  public static final String TAG = StatsDispatcher.class.getSimpleName();

  /**
   * start sets this after the first loop run; until then metrics accumulate without any
   * size-triggered flush.
   */
  private boolean started = false;
  private JSONArray pendingStats;
  private int maxBatchSize;
  private NetworkSessionManager networkMonitor;
  private String clientKey;
  private String appVersion;
  private ExecutorService executor;
  int intervalMs;
  Handler handler;
  Runnable dispatchLoop = new DispatchRunnable(this);
  private CProxyJNI proxy;

  public StatsDispatcher(int intervalMs,
                         int maxBatchSize,
                         String clientKey,
                         String appVersion,
                         NetworkSessionManager networkMonitor,
                         CProxyJNI proxy) {
    this.intervalMs = intervalMs;
    this.maxBatchSize = maxBatchSize;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.networkMonitor = networkMonitor;
    this.proxy = proxy;
    pendingStats = new JSONArray();
  }

  /**
   * Creates the handler thread and upload executor, and both start and recordRequestMetrics call
   * it, so metrics recorded before start still get a handler and an executor.
   */
  private void startDispatchThread() {
    if (handler == null || executor == null) {
      HandlerThread thread = new HandlerThread("NMRequestStatsDispatcher");
      thread.start();
      handler = new Handler(thread.getLooper());
      executor = Executors.newSingleThreadExecutor();
    }
  }

  public final synchronized void start() {
    startDispatchThread();
    if (!started) {
      // The first tick runs synchronously on the caller's thread: it flushes anything queued so
      // far and posts the next tick onto the handler thread intervalMs later.
      dispatchLoop.run();
      started = true;
    }
  }

  private synchronized void recordRequestMetrics(JSONObject data) {
    // Metrics that arrive before the SDK reports itself initialized are dropped, not queued.
    if (!IxmelorSdk.getInstance().initialized) {
      return;
    }
    startDispatchThread();

    NetworkType networkType = networkMonitor.networkType;
    // Network state is read when the metric is recorded, so each metric carries the network seen
    // at that moment rather than at upload.
    String networkSubType = networkMonitor.networkSubtype.label;
    String clientIp = networkMonitor.clientLocalIp;
    Boolean isFastNetwork = networkMonitor.fastNetwork;

    try {
      data.put("net_type", networkType.label);
      data.put("net_sub_type", networkType == NetworkType.WIFI ? "WIFI" : networkSubType);
      // The operator name is URL-encoded inside the JSON; for example, "My Carrier" becomes
      // "My+Carrier".
      data.put("net_op", URLEncoder.encode(networkMonitor.networkOperator, "UTF-8"));
      data.put("is_fast", isFastNetwork);
      data.put("clientip", clientIp);
    } catch (JSONException | UnsupportedEncodingException e) {
      IxmelorLog.logError(StatsDispatcher.TAG, "Failed to process request metrics", e);
      IxmelorSdk.getInstance().reportError(StatsDispatcher.class, e);
      return;
    }

    pendingStats.put(data);

    // The size-triggered flush happens only after start; for example, with a maxBatchSize of 50
    // the 50th metric flushes at once instead of waiting for the next tick.
    if (pendingStats.length() >= maxBatchSize && started) {
      flush();
    }
  }

  public final synchronized void recordCproxyMetric(String host, String path, int method, int flag,
                                              long[] timings, long[] metadata, long[] stats,
                                              long[] ssl, String json) {
    try {
      // A json argument equal to this sentinel records nothing, and a null json throws and is
      // reported by the catch below.
      if (json.equals("DUMMY_REQUEST_JSONDATA")) {
        return;
      }

      JSONObject data = new JSONObject();
      JSONObject metrics = new JSONObject(json.trim());

      // Keys from the JSON go in first, so any fixed field written below under the same name
      // overwrites them.
      for (Iterator<String> keys = metrics.keys(); keys.hasNext(); ) {
        String name = keys.next();
        Object value = metrics.get(name);

        if (value != null) {
          data.put(name, value);
        }
      }

      data.put("cproxy_metric", true);
      data.put("host", host);
      // The arrays follow a fixed index layout: timings[0] is the timestamp and indices 1 to 8 are
      // phases, and tttfb adds indices 4 and 5 (30 + 12 gives 42). An array shorter than the
      // indices used throws, so the metric is reported and dropped.
      data.put("timestamp", timings[0]);
      data.put("method", method);
      data.put("flag", flag);
      data.put("treqheader", timings[1]);
      data.put("tdns", timings[2]);
      data.put("tconnect", timings[3]);
      data.put("tttfb", timings[4] + timings[5]);
      data.put("tcontent", timings[6]);
      data.put("treqbody", timings[7]);
      data.put("ttotal", timings[8]);
      // inbytes and outbytes add header size to body size: metadata indices 6 and 7 are incoming
      // and 4 and 5 outgoing, so a 300-byte header and a 1200-byte body give 1500 inbytes.
      data.put("inbytes", metadata[6] + metadata[7]);
      data.put("outbytes", metadata[4] + metadata[5]);
      data.put("header_in_size", metadata[6]);
      data.put("body_in_size", metadata[7]);
      data.put("header_out_size", metadata[4]);
      data.put("body_out_size", metadata[5]);
      data.put("nm_status", stats[0]);
      data.put("error_sys", stats[1]);
      data.put("error_aux", stats[2]);
      data.put("error_timeout", stats[3]);
      data.put("rc_client", stats[4]);
      data.put("rc_server", stats[5]);
      data.put("ssl_status", ssl[0]);
      data.put("ssl_aux", ssl[1]);
      data.put("ssl_version", ssl[2]);
      data.put("ssl_cipher", ssl[3]);
      data.put("ssl_tm_total", ssl[4]);
      data.put("ssl_req_count", ssl[5]);
      data.put("ssl_tm_start", ssl[6]);
      data.put("ssl_tm_nego", ssl[7]);
      data.put("ssl_tm_ttfb", ssl[8]);
      data.put("ssl_tm_ttlb", ssl[9]);
      data.put("ssl_tr_data_inb", ssl[10]);
      data.put("ssl_tr_data_outb", ssl[11]);
      data.put("path", path);

      recordRequestMetrics(data);
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(StatsDispatcher.class, e);
    }
  }

  /**
   * Fills the same field set as recordCproxyMetric, with zeros for the proxy-only phase, header
   * and SSL fields; sdk_error_code, ssl_alpn, metric_source, req_type and https are added only
   * here.
   */
  public final synchronized void recordSdkMetric(RequestMetrics metrics) {
    try {
      JSONObject data = new JSONObject();
      data.put("cproxy_metric", false);
      data.put("host", metrics.host);
      data.put("timestamp", metrics.startTime);
      data.put("method", metrics.method);
      data.put("flag", 0);
      data.put("treqheader", 0);
      data.put("tdns", 0);
      data.put("tconnect", 0);
      // A responseTime of 0 means no response was seen, so tttfb is 0 rather than a negative
      // difference; a start of 1000 and a response at 1250 give 250.
      data.put("tttfb", metrics.responseTime == 0L ? 0L : metrics.responseTime - metrics.startTime);
      data.put("tcontent", 0);
      data.put("treqbody", 0);
      data.put("ttotal", metrics.endTime - metrics.startTime);
      data.put("inbytes", metrics.responseBodySize);
      data.put("outbytes", metrics.requestBodySize);
      data.put("header_in_size", 0);
      data.put("body_in_size", metrics.responseBodySize);
      data.put("header_out_size", 0);
      data.put("body_out_size", metrics.requestBodySize);
      data.put("nm_status", 0);
      data.put("sdk_error_code", metrics.errorCode);
      data.put("error_sys", 0);
      data.put("error_aux", 0);
      data.put("error_timeout", 0);
      data.put("rc_client", metrics.statusCode);
      data.put("rc_server", 0);
      data.put("ssl_status", 0);
      data.put("ssl_aux", 0);
      data.put("ssl_version", 0);
      data.put("ssl_cipher", 0);
      data.put("ssl_tm_total", 0);
      data.put("ssl_req_count", 0);
      data.put("ssl_tm_start", 0);
      data.put("ssl_tm_nego", 0);
      data.put("ssl_tm_ttfb", 0);
      data.put("ssl_tm_ttlb", 0);
      data.put("ssl_tr_data_inb", 0);
      data.put("ssl_tr_data_outb", 0);
      data.put("ssl_alpn", "");
      data.put("metric_source", metrics.clientType);
      data.put("req_type", metrics.requestType);
      data.put("https", metrics.https);
      data.put("path", metrics.path);

      recordRequestMetrics(data);
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(StatsDispatcher.class, e);
    }
  }

  /**
   * The current array goes to the upload task and is then replaced rather than cleared, so the
   * task keeps the old batch while later metrics and recordPopChange touch only the new one.
   * tlsWarmup is false whenever the accelerator or its config is absent.
   */
  public final synchronized void flush() {
    if (pendingStats.length() > 0) {
      boolean tlsWarmup = IxmelorSdk.getInstance().sslAccelerator != null
          && IxmelorSdk.getInstance().sslAccelerator.config != null
          && IxmelorSdk.getInstance().sslAccelerator.config.tlsWarmup;
      executor.submit(new StatsUploadTask(pendingStats, clientKey, appVersion,
              DeviceInfo.getDeviceId(), DeviceInfo.getModel(), DeviceInfo.getSdkInt(),
              networkMonitor.clientLocalIp, proxy.isPassthrough(), tlsWarmup, proxy.spareConnections));
      pendingStats = new JSONArray();
    }
  }

  /**
   * Stamps "previous:current" onto each metric still pending, and metrics already flushed carry no
   * pop_change. If one entry throws, the remaining entries are skipped after the error is
   * reported.
   */
  public final synchronized void recordPopChange(String previousPop, String currentPop) {
    try {
      String token = previousPop + ":" + currentPop;
      for (int i = 0; i < pendingStats.length(); i++) {
        pendingStats.getJSONObject(i).put("pop_change", token);
      }
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(StatsDispatcher.class, e);
    }
  }
}
