package com.ixmelor.sdk;

/**
 * Restarts the SSL accelerator after the app returns from background.
 */
final class ResumeRunnable implements Runnable {
  final ActivityLifecycleTracker owner;

  ResumeRunnable(ActivityLifecycleTracker activityLifecycleTracker) {
    owner = activityLifecycleTracker;
  }

  @Override
  public final void run() {
    owner.core.sslAccelerator.restart();
  }
}
