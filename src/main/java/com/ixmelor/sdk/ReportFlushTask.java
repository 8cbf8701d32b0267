/*
 * Runs after a report is posted and queues a save of the reporter's map; saveToFile only acts if
 * records arrived since the drain.
 */
package com.ixmelor.sdk;

final class ReportFlushTask implements Runnable {

    final ExceptionReporter reporter;

    ReportFlushTask(ExceptionReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        this.reporter.saveToFile();
    }

}
