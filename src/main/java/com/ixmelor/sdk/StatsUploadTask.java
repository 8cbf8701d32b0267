/*
 * Uploads one batch of queued request metrics. run wraps the batch in an envelope with client,
 * device and app details, gzips the JSON and POSTs it over HTTPS with the fallback auth header.
 * StatsDispatcher creates one task per flush and runs it on its single-thread executor, so uploads
 * go out one at a time in flush order.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsUploadTask implements Runnable {
  private static final String TAG = StatsUploadTask.class.getSimpleName();
  private JSONArray requests;
  private String clientKey;
  private String deviceId;
  private String model;
  private int osVersion;
  private String appVersion;
  private boolean passthru;
  private boolean tlsWarmup;
  private String clientIp;
  private int spareConn;

  public StatsUploadTask(JSONArray requests,
                         String clientKey,
                         String appVersion,
                         String deviceId,
                         String model,
                         int osVersion,
                         String clientIp,
                         boolean passthru,
                         boolean tlsWarmup,
                         int spareConn) {
    this.requests = requests;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.clientIp = clientIp;
    this.deviceId = deviceId;
    this.model = model;
    this.osVersion = osVersion;
    this.passthru = passthru;
    this.tlsWarmup = tlsWarmup;
    this.spareConn = spareConn;
  }

  @Override
  public void run() {
    // A null or empty batch sends nothing and opens no connection.
    if (requests == null || requests.length() == 0) {
      return;
    }
    JSONObject jsonRequests = new JSONObject();
    try {
      jsonRequests.put("requests", requests);
      jsonRequests.put("clientkey", clientKey);
      jsonRequests.put("os", ReportConfig.getPlatform());
      jsonRequests.put("os_ver", Integer.toString(osVersion));
      // The model name is URL-encoded inside the JSON, the same way StatsDispatcher encodes the
      // operator name.
      jsonRequests.put("model", URLEncoder.encode(model, "UTF-8"));
      jsonRequests.put("app_ver", appVersion);
      jsonRequests.put("sdk_ver", Ixmelor.VERSION);
      jsonRequests.put("device_id", deviceId);
      jsonRequests.put("clientip", clientIp);
      jsonRequests.put("passthru", passthru);
      jsonRequests.put("tls_warmup", tlsWarmup);
      jsonRequests.put("spare_conn", spareConn);
    } catch (JSONException | UnsupportedEncodingException e) {
      IxmelorSdk.getInstance().reportError(StatsUploadTask.class, e);
      return;
    }

    HttpsURLConnection conn = null;
    try {
      URL metricsEndpointUrl = new URL(ReportConfig.getStatsUrl());
      // This upload uses createFallbackAuthHeader, whereas SessionInitTask uses createAuthHeader.
      String auth = AuthHeaderGenerator.createFallbackAuthHeader();
      conn = (HttpsURLConnection) metricsEndpointUrl.openConnection();
      conn.setUseCaches(false);
      conn.setRequestProperty("Authorization", auth);
      conn.setRequestProperty("Content-Type", "application/json");
      // This header declares the body compressed, so it has to change together with the
      // GZIPOutputStream below.
      conn.setRequestProperty("Content-Encoding", "gzip");
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      OutputStream os = conn.getOutputStream();
      GZIPOutputStream gzipOs = new GZIPOutputStream(os);
      // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
      gzipOs.write(jsonRequests.toString().getBytes());
      // Closing the gzip stream writes its trailer, which has to happen before getResponseCode or
      // the server receives a truncated stream.
      gzipOs.close();
      os.close();

      // Reading the response code completes the request. A batch the server refuses is neither
      // retried nor re-queued, so it is lost.
      conn.getResponseCode();
    } catch (IOException e) {
      // A batch that fails to send is lost in the same way.
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(StatsUploadTask.class, e);
    } finally {
      // The connection is disconnected whether the upload succeeded, failed or threw.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
