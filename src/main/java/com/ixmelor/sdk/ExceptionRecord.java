/*
 * Serializable summary of one exception: the reporting class, the first stack frame from that
 * class, the exception type and message, and an occurrence count. hashKey groups repeats of the
 * same failure site, and toJson gives the shape used in reports.
 */
package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

final class ExceptionRecord implements Serializable {

    String className;
    String methodName = "?";
    String exceptionClass;
    String message;
    int count = 1;
    int lineNumber = -1;

    ExceptionRecord(Class type, Exception ex) {
        this.className = type.getName();
        this.exceptionClass = ex.getClass().getSimpleName();
        this.message = ex.getMessage();
        // Scans from the innermost frame and stops at the first frame whose class equals the
        // reporting class; if none matches, method stays "?" and line stays -1.
        for (StackTraceElement s : ex.getStackTrace()) {
            if (s.getClassName().equals(this.className)) {
                this.methodName = s.getMethodName();
                this.lineNumber = s.getLineNumber();
                return;
            }
        }
    }

    final int hashKey() {
        // The message and count are left out, so the same site and exception type with different
        // messages share one key.
        return (this.className + this.methodName + this.lineNumber + this.exceptionClass).hashCode();
    }

    final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.hashKey());
            json.put("count", this.count);
            json.put("class", this.className);
            json.put("method", this.methodName);
            json.put("line", this.lineNumber);
            json.put("e_class", this.exceptionClass);
            json.put("e_msg", this.message);
            return json;
        } catch (JSONException e) {
            // Returns null on failure, and ReportSender adds whatever is returned to its array.
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
