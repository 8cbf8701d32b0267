/*
 * Builds one JSON report and POSTs it gzip-compressed over HTTPS to the configured endpoint with
 * an authorization header. The report holds the timestamp, client key, OS and SDK versions, device
 * model and every drained ExceptionRecord. The callback runs only after a response status has been
 * read. Any failure while building the JSON or sending disables the reporter, and the drained
 * records are not put back.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class ReportSender implements Runnable {

    private static final String TAG = ReportSender.class.getSimpleName();

    private final ExceptionReporter reporter;
    /**
     * A drained copy owned by this task; the reporter's own map was already cleared.
     */
    private final Map<Integer, ExceptionRecord> exceptions;
    private final String clientKey;
    private final Runnable callback;

    ReportSender(String clientKey, Map<Integer, ExceptionRecord> exceptions, ExceptionReporter reporter, Runnable callback) {
        this.clientKey = clientKey;
        this.exceptions = exceptions;
        this.reporter = reporter;
        this.callback = callback;
    }

    @Override
    public void run() {
        final JSONObject json;
        try {
            json = new JSONObject();
            json.put("timestamp", System.currentTimeMillis());
            json.put("clientkey", this.clientKey);
            json.put("os", ReportConfig.getOs());
            json.put("os_ver", Integer.toString(DeviceInfo.getSdkInt()));
            json.put("sdk_ver", Ixmelor.VERSION);
            // The model is URL-encoded inside the JSON, so a space arrives as "+", turning "Pixel
            // 7" into "Pixel+7".
            json.put("model", URLEncoder.encode(DeviceInfo.getModel(), "UTF-8"));
            JSONArray exceptionsJson = new JSONArray();
            for (ExceptionRecord e : this.exceptions.values()) {
                // toJson may return null, and that value is added to the array as is.
                exceptionsJson.put(e.toJson());
            }
            json.put("exceptions", exceptionsJson);
        } catch (Exception e) {
            this.reporter.disabled = true;
            return;
        }
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(ReportConfig.getEndpoint());
            String authHeader = AuthHeaderGenerator.createFallbackAuthHeader();
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Authorization", authHeader);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            GZIPOutputStream gzipOs = new GZIPOutputStream(os);
            // getBytes uses the platform default charset.
            gzipOs.write(json.toString().getBytes());
            // Closing the gzip stream writes its trailer and also closes os.
            gzipOs.close();

            os.close();
            // Reading the status sends the request and waits for the reply; the code itself is
            // ignored, so any status counts as delivered.
            urlConnection.getResponseCode();
            if (this.callback != null) {
                this.callback.run();
            }
        } catch (IOException e) {
            // A network error stops all further reporting from this reporter, and the records in
            // this report are dropped.
            this.reporter.disabled = true;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

}
