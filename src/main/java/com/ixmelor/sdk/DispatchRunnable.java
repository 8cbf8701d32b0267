/*
 * Runs one tick of the stats loop: it flushes pending metrics, then reposts itself on the
 * dispatcher's handler after intervalMs, so a flush that throws is reported and ends the loop.
 */
package com.ixmelor.sdk;

final class DispatchRunnable implements Runnable {
  final StatsDispatcher owner;

  DispatchRunnable(StatsDispatcher statsDispatcher) {
    owner = statsDispatcher;
  }

  @Override
  public final void run() {
    try {
      owner.flush();
      owner.handler.postDelayed(owner.dispatchLoop, owner.intervalMs);
    } catch (Exception e) {
      IxmelorLog.logError(StatsDispatcher.TAG, "Failed to send metrics", e);
      IxmelorSdk.getInstance().reportError(StatsDispatcher.class, e);
    }
  }
}
