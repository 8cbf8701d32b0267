/*
 * Background job that serializes the reporter's exception map to a file in the app cache
 * directory. It holds the reporter's lock while writing so records are not changed mid-write. On
 * an I/O failure it records that error, sends whatever is pending, and then disables the reporter.
 */
package com.ixmelor.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

final class ErrorFileSaver implements Runnable {

    final ExceptionReporter reporter;

    ErrorFileSaver(ExceptionReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        try {
            FileOutputStream fos = new FileOutputStream(this.reporter.context.getCacheDir().getPath() + "/com.ixmelor.NMErrorFile.ser");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            synchronized (this.reporter) {
                oos.writeObject(this.reporter.exceptions);
            }
            oos.close();
        } catch (IOException e) {
            this.reporter.recordException(ExceptionReporter.class, e);
            // Send pending errors and stop reporting errors
            this.reporter.send();
            // Set only after send() because send checks this flag first and would otherwise skip
            // the pending records.
            this.reporter.disabled = true;
        }
    }
}
