/*
 * Runs 2000 ms after an activity pause unless a resume cancels it first, and stops the health
 * checker, the proxy selector and the local proxy, then records WAS_IN_BACKGROUND so that the next
 * resume restarts them.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.TimerTask;

final class BackgroundTimerTask extends TimerTask {
  final ActivityLifecycleTracker owner;
  private final Activity activity;

  BackgroundTimerTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
    this.owner = activityLifecycleTracker;
    this.activity = activity;
  }

  @Override
  public final void run() {
    try {
      owner.core.healthChecker.stop();
      owner.core.proxySelector.enabled = false;
      owner.core.localProxy.stop();
      // The flag is written last, so it is set only when every stop call before it returned
      // without throwing.
      activity.getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks",
              Context.MODE_PRIVATE).edit().putBoolean("WAS_IN_BACKGROUND", true).apply();
    } catch (Exception e) {
      IxmelorSdk.getInstance().shutdown();
      IxmelorSdk.getInstance().reportError(ActivityLifecycleTracker.class, e);
    }
  }
}
