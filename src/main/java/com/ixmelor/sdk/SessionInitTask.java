/*
 * Performs one session-init request and parses the reply. The constructor captures a network and
 * device snapshot together with caller-supplied properties. call builds a form-encoded query from
 * them, POSTs it over HTTPS with an auth header and, on HTTP 200, turns the JSON body into a
 * SessionInitResponse. It returns null when the server reports failure; otherwise it returns
 * whatever response it holds when the request ends, which is null unless a 200 reply was parsed.
 */
package com.ixmelor.sdk;

import android.net.Uri;

import com.ixmelor.api.Ixmelor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInitTask implements Callable<SessionInitResponse> {
  public static final String TAG = SessionInitTask.class.getSimpleName();
  private String clientKey;
  private String appVersion;
  private String packageName;
  private String platform;
  private String deviceId;
  private String model;
  private int osVersion;
  private NetworkType networkType;
  private NetworkSubtype networkSubtype;
  private String networkOperator;
  private boolean fastNetwork;
  private String clientLocalIp;
  private JSONObject initProperties;
  private final Runnable completionCallback = null;
  private SessionInitResponse response;
  private boolean active = true;
  //Prevents sending reserved property keys in querystring params
  private static HashSet<String> reservedKeys = new HashSet<>();
  static {
    // The names must match the appendQueryParameter keys below exactly, because a caller property
    // is dropped only on an exact, case-sensitive match; for example, "appversion" would still be
    // sent alongside AppVersion.
    reservedKeys.add("AppVersion");
    reservedKeys.add("PackageName");
    reservedKeys.add("Platform");
    reservedKeys.add("ClientKey");
    reservedKeys.add("DeviceID");
    reservedKeys.add("Model");
    reservedKeys.add("OSVersion");
    reservedKeys.add("NetworkType");
    reservedKeys.add("NetworkSubType");
    reservedKeys.add("NetworkOperator");
    reservedKeys.add("SDKVersion");
    reservedKeys.add("IsFastNetwork");
    reservedKeys.add("ClientLocalIP");
  }

  public SessionInitTask(JSONObject overrideProperties,
                         String clientKey,
                         String appVersion,
                         String packageName,
                         String platform,
                         String deviceId,
                         String model,
                         int osVersion,
                         NetworkType networkType,
                         NetworkSubtype networkSubtype,
                         String networkOperator,
                         boolean fastNetwork,
                         String clientLocalIp) {
    this.initProperties = overrideProperties;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.packageName = packageName;
    this.platform = platform;
    this.deviceId = deviceId;
    this.model = model;
    this.osVersion = osVersion;
    this.networkType = networkType;
    this.networkSubtype = networkSubtype;
    this.networkOperator = networkOperator;
    this.fastNetwork = fastNetwork;
    this.clientLocalIp = clientLocalIp;
  }

  private SessionInitResponse requestSession() {
    if (!active) {
      return null;
    }

    HttpsURLConnection conn = null;
    try {
      // The auth header is built before the connection opens; if it throws, the generic catch
      // reports the error and the method returns the still-null response.
      String auth = AuthHeaderGenerator.createAuthHeader();
      URL sessionInitEndPoint = new URL(ReportConfig.getSessionInitUrl());
      conn = (HttpsURLConnection) sessionInitEndPoint.openConnection();
      conn.setUseCaches(false);
      conn.setRequestProperty("Authorization", auth);
      conn.setReadTimeout(ReportConfig.getReadTimeout());
      conn.setConnectTimeout(ReportConfig.getConnectTimeout());
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);

      Uri.Builder builder = new Uri.Builder();

      if (active) {
        if (initProperties != null) {
          // Caller properties are appended first and read as strings; a JSONException logs the key
          // and abandons the whole request, returning the response field (null at that point)
          // without sending anything.
          for (Iterator<String> keys = initProperties.keys(); keys.hasNext();) {
            String key = keys.next();
            try {
              String val = initProperties.getString(key);
              if (!reservedKeys.contains(key)) {
                builder.appendQueryParameter(key, val);
              }
            } catch (JSONException e) {
              IxmelorLog.logError(TAG, "Invalid init property: " + key);
              return response;
            }
          }
        }
        // The fixed fields follow the caller properties, and since reserved names were filtered
        // out each one appears once; for example, properties {"AppVersion":"x","Tier":"gold"}
        // yield Tier=gold followed by the real AppVersion.
        builder.appendQueryParameter("AppVersion", appVersion);
        builder.appendQueryParameter("PackageName", packageName);
        builder.appendQueryParameter("Platform", platform);
        builder.appendQueryParameter("ClientKey", clientKey);
        builder.appendQueryParameter("DeviceID", deviceId);
        builder.appendQueryParameter("Model", model);
        builder.appendQueryParameter("OSVersion", Integer.toString(osVersion));
        builder.appendQueryParameter("NetworkType", networkType.toString());
        // On Wi-Fi the subtype is sent as the literal WIFI instead of the mobile subtype, matching
        // what StatsDispatcher records as net_sub_type.
        builder.appendQueryParameter("NetworkSubType", networkType == NetworkType.WIFI
                        ? "WIFI" : networkSubtype.toString());
        builder.appendQueryParameter("NetworkOperator", networkOperator);
        builder.appendQueryParameter("SDKVersion", Ixmelor.VERSION);
        builder.appendQueryParameter("IsFastNetwork", fastNetwork ? "1" : "0");
        builder.appendQueryParameter("ClientLocalIP", clientLocalIp);
        // The percent-encoded a=b&c=d string becomes the POST body, not part of the URL.
        String query = builder.build().getEncodedQuery();

        // The body is written and closed before getResponseCode, which sends the request and
        // blocks for the reply within the configured timeouts.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(query);
        writer.flush();
        writer.close();
        os.close();

        int responseCode = conn.getResponseCode();

        // Only status 200 is handled; any other status skips parsing and leaves the response
        // unchanged.
        switch (responseCode) {
          case HttpURLConnection.HTTP_OK:
            InputStream is = new BufferedInputStream(conn.getInputStream());
            String result = ReportConfig.readStream(is);
            try {
              JSONObject object = new JSONObject(result);
              if (!active) {
                return null;
              }
              response = new SessionInitResponse(object);
              // A parsed reply whose success flag is false is discarded so the caller gets null,
              // and a malformed body throws a JSONException that is ignored, which also leaves the
              // response unchanged.
              if (response.success) {
                if (response.enabled) {
                  is.close();
                }
              } else {
                response = null;
              }
            } catch (JSONException e) {
            }
            break;
        }
      } else {
        return null;
      }
    } catch (IOException e) {
      // A failed request returns the response held so far.
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(SessionInitTask.class, e);
    } finally {
      // The connection is disconnected on every path, including the early return for an unreadable
      // property.
      if (conn != null) conn.disconnect();
    }

    if (!active) {
      return null;
    } else if (completionCallback != null) {
      completionCallback.run();
    }

    return response;
  }

  @Override
  public SessionInitResponse call() {
    return requestSession();
  }
}
