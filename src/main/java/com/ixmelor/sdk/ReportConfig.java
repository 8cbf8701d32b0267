/*
 * load reads the properties resource into one cached instance on first use. Every getter then goes
 * through get, which checks System properties on each call and falls back to the loaded file. A
 * value can therefore be changed at runtime by setting the system property, while the file is read
 * only once.
 */
package com.ixmelor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read once from ixmelor.properties beside this class. A system property of
 * the same name overrides each value.
 */
public final class ReportConfig
{
    private static ReportConfig instance;
    private final Properties settings = new Properties();

    public static synchronized ReportConfig load()
    {
        if (instance == null) {
            ReportConfig config = new ReportConfig();
            try (InputStream in = ReportConfig.class.getResourceAsStream("ixmelor.properties")) {
                config.settings.load(in);
            } catch (IOException e) {
                // After a read error the instance is still cached with whatever was loaded, and
                // the file is not read again.
                IxmelorLog.logError("ReportConfig", "Failed to read ixmelor.properties", e);
            }
            instance = config;
        }
        return instance;
    }

    private static String get(String name)
    {
        // Returns null when neither the system property nor the file has the name.
        return System.getProperty(name, load().settings.getProperty(name));
    }

    public static String getSessionInitUrl()
    {
        return get("ixmelor.session_init_url");
    }

    public static String getStatsUrl()
    {
        return get("ixmelor.stats_url");
    }

    public static String getEndpoint()
    {
        return get("ixmelor.error_report_url");
    }

    public static int getReadTimeout()
    {
        // A missing or non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(get("ixmelor.read_timeout_ms"));
    }

    public static int getConnectTimeout()
    {
        return Integer.parseInt(get("ixmelor.connect_timeout_ms"));
    }

    public static String getPlatform()
    {
        return get("ixmelor.platform");
    }

    public static String getOs()
    {
        return get("ixmelor.os");
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 and decodes the whole as UTF-8; the stream
     * is left open for the caller to close.
     */
    public static String readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
