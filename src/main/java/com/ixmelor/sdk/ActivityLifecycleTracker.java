/*
 * Detects when the app goes to the background and comes back by pairing activity pause and resume
 * callbacks. A pause schedules a BackgroundTimerTask to run 2000 ms later; that task stops the
 * SDK's networking pieces and sets a WAS_IN_BACKGROUND flag in shared preferences. A resume inside
 * that window cancels the task, so a quick switch between activities never counts as
 * backgrounding. When a resume finds the flag set, it restarts the health checker and, on a new
 * thread, the SSL accelerator, then clears the flag.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
  private final String TAG = ActivityLifecycleTracker.class.getSimpleName();

  /**
   * BackgroundTimerTask and ResumeRunnable reach the health checker, proxy selector, local proxy
   * and SSL accelerator through this field.
   */
  IxmelorSdk core;
  private TimerTask backgroundTask;
  private Timer timer;

  public ActivityLifecycleTracker(IxmelorSdk core) {
    this.core = core;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
    try {
      // Each pause replaces both fields, so a later resume can cancel only the most recently
      // scheduled task.
      timer = new Timer();
      backgroundTask = new BackgroundTimerTask(this, activity);
      timer.schedule(backgroundTask, 2000L);
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(ActivityLifecycleTracker.class, e);
      IxmelorSdk.getInstance().shutdown();
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    try {
      SharedPreferences preferences = activity.getSharedPreferences(
                    "com.ixmelor.NMActivityLifeCycleCallbacks", Context.MODE_PRIVATE);
      boolean wasInBackground = preferences.getBoolean("WAS_IN_BACKGROUND", false);

      if (wasInBackground) {
        core.healthChecker.start();
        new Thread(new ResumeRunnable(this)).start();
      }

      // Cancelling before the 2000 ms delay runs out keeps a pause followed by a resume, such as
      // moving from one activity to the next, from being treated as backgrounding.
      if (backgroundTask != null) {
        backgroundTask.cancel();
      }
      if (timer != null) {
        timer.cancel();
      }
      // The flag is cleared on every resume, so the restart above runs once per return from the
      // background.
      preferences.edit().putBoolean("WAS_IN_BACKGROUND", false).apply();
    } catch (Exception e) {
      IxmelorSdk.getInstance().reportError(ActivityLifecycleTracker.class, e);
      IxmelorSdk.getInstance().shutdown();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }
}
