/*
 * Holds a snapshot of the device's network state and submits the session-init request built from
 * it. refreshNetworkState reads the active NetworkInfo and fills networkType, networkSubtype,
 * fastNetwork and networkOperator. submitSessionInit copies those public fields, with
 * clientLocalIp and device data, into a SessionInitTask that runs on a lazily created
 * single-thread executor. The task takes whatever values the fields hold when it is submitted, so
 * a refresh has to come first for the snapshot to be current.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class NetworkSessionManager {
  private static final String TAG = NetworkSessionManager.class.getSimpleName();
  private Context context;
  private String clientKey;
  private String appVersion;
  private String packageName;
  private ExecutorService executor;
  /**
   * These fields stay null until refreshNetworkState first runs, and StatsDispatcher dereferences
   * them when tagging each metric, so a metric recorded earlier fails and is dropped through its
   * caller's catch.
   */
  public NetworkType networkType;
  public NetworkSubtype networkSubtype;
  public boolean fastNetwork;
  public String networkOperator;
  /**
   * This starts as an empty string rather than null and is passed unchanged into SessionInitTask
   * and into each stats record and upload.
   */
  public String clientLocalIp = "";

  public NetworkSessionManager(Context context, String clientKey, String appVersion,
                               String packageName) {
    this.context = context;
    this.clientKey = clientKey;
    this.appVersion = appVersion;
    this.packageName = packageName;
  }

  public final void refreshNetworkState() {
    boolean isFastNetwork;
    NetworkInfo networkInfo = ConnectivityHelper.getActiveNetworkInfo(context);
    // With no active network the type becomes NONE and the subtype UNKNOWN; otherwise the raw
    // platform codes are mapped through fromCode.
    networkType = networkInfo == null ? NetworkType.NONE : NetworkType.fromCode(networkInfo.getType());
    networkSubtype = networkInfo == null ? NetworkSubtype.UNKNOWN : NetworkSubtype.fromCode(networkInfo.getSubtype());

    // A network that exists but is not connected counts as slow, the same as having no network.
    if (networkInfo == null || !networkInfo.isConnected()) {
      isFastNetwork = false;
    } else {
      int networkType = networkInfo.getType();
      int networkSubType = networkInfo.getSubtype();

      // Wi-Fi is always fast, mobile depends on the radio subtype, and any other connection type
      // counts as slow.
      switch (networkType) {
        case ConnectivityManager.TYPE_WIFI:
          isFastNetwork = true;
          break;
        case ConnectivityManager.TYPE_MOBILE:
          // The 2G-era subtypes (1xRTT, CDMA, EDGE, GPRS, iDEN) are slow and the listed 3G and 4G
          // ones (EVDO, the HSPA family, UMTS, eHRPD, LTE) are fast; any subtype not listed,
          // including unknown ones, falls to the default and counts as slow.
          switch (networkSubType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
              isFastNetwork = false;
              break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
              isFastNetwork = false;
              break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
              isFastNetwork = false;
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
              isFastNetwork = false;
              break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
              isFastNetwork = false;
              break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_LTE:
              isFastNetwork = true;
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
              isFastNetwork = true;
              break;
            default:
              isFastNetwork = false;
              break;
          }
          break;
        default:
          isFastNetwork = false;
          break;
      }
    }
    fastNetwork = isFastNetwork;
    // fetchNetworkOperator also assigns the field itself; this line then stores its return value,
    // which is an empty string when the lookup throws.
    networkOperator = fetchNetworkOperator(context);
  }

  /**
   * Because the method is synchronized, two concurrent first calls cannot each create an executor.
   * Tasks run one at a time in submission order, and the returned Future yields null whenever the
   * request did not produce a usable response.
   */
  public final synchronized Future<SessionInitResponse> submitSessionInit(JSONObject overrideProperties) {
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }
    return executor.submit(new SessionInitTask(
            overrideProperties, clientKey, appVersion, packageName,
            ReportConfig.getPlatform(), DeviceInfo.getDeviceId(),
            DeviceInfo.getModel(), DeviceInfo.getSdkInt(),
            networkType, networkSubtype, networkOperator, fastNetwork,
            this.clientLocalIp));
  }

  /**
   * Reads the carrier name from TelephonyManager; any exception is reported to the SDK and turned
   * into an empty string.
   */
  private String fetchNetworkOperator(Context context) {
    try {
      networkOperator = ((TelephonyManager) context.
              getSystemService(
                      Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

      return networkOperator;
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(NetworkSessionManager.class, e);
      return "";
    }
  }
}
