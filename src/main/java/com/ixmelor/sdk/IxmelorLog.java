/*
 * Writes SDK messages to Android's log through one shared instance, dropping any message whose
 * numeric level is below the threshold and prefixing every tag with "Ixmelor:". The static
 * logInfo, logWarning and logError helpers use levels 2, 3 and 4.
 */
package com.ixmelor.sdk;

import android.util.Log;

public final class IxmelorLog
{
    private static final IxmelorLog instance = new IxmelorLog();
    /**
     * With the default threshold of 3, info messages are dropped and only warnings and errors
     * print; setLevel(2) lets info through.
     */
    private int level = 3;

    public static IxmelorLog getInstance()
    {
        return instance;
    }

    public static int getLevel()
    {
        return instance.level;
    }

    public static void setLevel(int level)
    {
        instance.level = level;
    }

    public static void logInfo(String tag, String message, Throwable... errors)
    {
        instance.log(2, tag, message, errors);
    }

    public static void logWarning(String tag, String message, Throwable... errors)
    {
        instance.log(3, tag, message, errors);
    }

    public static void logError(String tag, String message, Throwable... errors)
    {
        instance.log(4, tag, message, errors);
    }

    private IxmelorLog()
    {
        level = 3;
    }

    public static void reset()
    {
    }

    /**
     * Maps levels onto Android priorities: 0 to debug, 1 and 2 to info, 3 to warn, 4 and 5 to
     * error; any other level gives 0.
     */
    private static int toAndroidPriority(int level)
    {
        if (level == 0)
        {
            return Log.DEBUG;
        }
        if (level == 1)
        {
            return Log.INFO;
        }
        if (level == 2)
        {
            return Log.INFO;
        }
        if (level == 3)
        {
            return Log.WARN;
        }
        if (level == 4)
        {
            return Log.ERROR;
        }
        if (level == 5)
        {
            return Log.ERROR;
        }
        return 0;
    }

    private void log(int level, String tag, String message, Throwable... errors)
    {
        if (level < this.level)
        {
            return;
        }

        tag = "Ixmelor:" + tag;
        // Only the first Throwable is used; its stack trace follows the message after a space.
        if (errors.length > 0)
        {
            String errorMessage = Log.getStackTraceString(errors[0]);
            Log.println(toAndroidPriority(level), tag, message + " " + errorMessage);
            return;
        }

        Log.println(toAndroidPriority(level), tag, message);
    }
}
