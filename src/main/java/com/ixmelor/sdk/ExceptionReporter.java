/*
 * Collects exceptions into a map keyed by ExceptionRecord.hashKey, with at most 50 distinct
 * entries; a repeat raises the existing entry's count. Each recording calls saveToFile, which
 * queues an ErrorFileSaver on the executor. send drains the map into a ReportSender, which posts
 * it and then runs ReportFlushTask to save again. merge folds in records from another map under
 * the same cap. Only send creates the executor, so saveToFile does nothing until send has run or
 * an executor is assigned. Once disabled is set, nothing is recorded, saved or sent.
 */
package com.ixmelor.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExceptionReporter {

    public static final String TAG = ExceptionReporter.class.getSimpleName();

    public final Context context;
    private final String clientKey;
    public ExecutorService executor;
    public volatile boolean disabled = false;
    /**
     * Guarded by this object's monitor; ErrorFileSaver also locks the reporter before serializing
     * this map.
     */
    final Map<Integer, ExceptionRecord> exceptions = new HashMap<>();

    public ExceptionReporter(Context context, String clientKey) {
        this.context = context;
        this.clientKey = clientKey;
    }

    public final synchronized void recordException(Class type, Exception error) {
        // The size check comes first, so once 50 keys exist, repeats of known sites are dropped as
        // well and their counts stop rising.
        if (!this.disabled && this.exceptions.size() < 50) {
            try {
                ExceptionRecord record = new ExceptionRecord(type, error);
                int key = record.hashKey();
                if (!this.exceptions.containsKey(key)) {
                    this.exceptions.put(key, record);
                } else {
                    record = this.exceptions.get(key);
                    record.count++;
                }
                // Saves through the SDK singleton's errorReporter rather than through this
                // instance directly.
                IxmelorSdk.getInstance().errorReporter.saveToFile();
            } catch (Exception e) {
                // Stop reporting exceptions
                this.disabled = true;
            }
        }
    }

    final void saveToFile() {
        if (!this.disabled && this.context != null && this.executor != null && this.exceptions.size() > 0) {
            this.executor.submit(new ErrorFileSaver(this));
        }
    }

    public final synchronized void merge(Map<Integer, ExceptionRecord> source) {
        for (Integer key : source.keySet()) {
            ExceptionRecord localRec;
            ExceptionRecord tmpRec = source.get(key);
            if (this.exceptions.containsKey(key)) {
                localRec = this.exceptions.get(key);
                // Counts add up, so a local 3 plus an incoming 2 gives 5; for a new key, the
                // incoming record object itself is stored.
                localRec.count += tmpRec.count;
            } else if (this.exceptions.size() < 50) {
                this.exceptions.put(key, tmpRec);
            }
        }
    }

    /**
     * Copies and clears under the lock, so records added after this call wait for the next send.
     */
    private synchronized Map<Integer, ExceptionRecord> drainExceptions() {
        Map<Integer, ExceptionRecord> toSend = new HashMap<>();
        toSend.putAll(this.exceptions);
        this.exceptions.clear();
        return toSend;
    }

    public final void send() {
        if (!this.disabled && this.exceptions.size() > 0) {
            if (this.executor == null) {
                // Created lazily; because it has a single thread, the report upload and the saves
                // queued after it run in submission order.
                this.executor = Executors.newSingleThreadExecutor();
            }
            ReportFlushTask flushTask = new ReportFlushTask(this);
            this.executor.submit(new ReportSender(this.clientKey, this.drainExceptions(), this, flushTask));
        }
    }
}
