package com.ixmelor.externals;

import android.app.Application;
import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.IxmelorLog;

public class UnityAPI {
  /**
   * Initializes Ixmelor with the specified client key and success callback.
   */
  public static void initialize(Context context, String clientId, Runnable successCallback) {
    // getApplication returns null when the context cannot give an Application, and that null is
    // passed straight to Ixmelor.initialize.
    Ixmelor.initialize(getApplication(context), clientId, null, successCallback);
  }

  /**
   * Whether Ixmelor has finished initializing.
   */
  public static boolean initialized() {
    return Ixmelor.isInitialized();
  }

  /**
   * Whether connections can be accelerated.
   */
  public static boolean accelerated() {
    return Ixmelor.isAccelerated();
  }

  /**
   * Set the Ixmelor logging level.
   */
  public static void setLogLevel(int level) {
    Ixmelor.setLogLevel(level);
  }

  /**
   * Extracts the application context. If extraction fails for any reason, returns null.
   */
  private static Application getApplication(Context context) {
    try {
      // A context whose application context is not an Application fails this cast and ends up in
      // the catch below.
      return (Application) context.getApplicationContext();
    } catch (Throwable t) {
      // Any failure, including a failed cast, is logged and leaves the SDK uninitialized.
      IxmelorLog.logError(
          "Initialization",
          "Error getting application context. Ixmelor will not be initialized.");
    }
    return null;
  }
}
