/*
 * Gathers device facts used in error reports: the platform SDK level, a display model name built
 * from the manufacturer and model strings, and a device id. initDeviceId must run before
 * getDeviceId returns anything other than "Unknown". Failures in the id or model lookup go to the
 * SDK's error reporter, and the result falls back to "Unknown" or an empty string.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceInfo {

    /**
     * Holds "Unknown" until initDeviceId succeeds, and is set back to "Unknown" if it fails.
     */
    private static String deviceId = "Unknown";

    public static int getSdkInt() {
        return (Build.VERSION.SDK_INT);
    }

    public static void initDeviceId(Context context) {
        try {
            // Joins the secure-settings id and the build serial with a dash; a null from either
            // part becomes the text "null" in the result.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Build.SERIAL;
        } catch (Exception e) {
            deviceId = "Unknown";
            IxmelorSdk.getInstance().reportError(DeviceInfo.class, e);
        }
    }

    public static String getModel() {
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // When the model already begins with the manufacturer name, the model is used alone,
            // so the manufacturer does not appear twice.
            if (model.startsWith(manufacturer)) {
                return capitalizeWords(model);
            } else if (manufacturer.equalsIgnoreCase("HTC")) {
                return "HTC " + model;
            } else {
                return capitalizeWords(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            IxmelorSdk.getInstance().reportError(DeviceInfo.class, e);
            return "";
        }
    }

    private static String capitalizeWords(String s) {
        try {
            if (TextUtils.isEmpty(s)) {
                return s;
            }
            char[] arr = s.toCharArray();
            boolean capitalizeNext = true;
            String phrase = "";
            for (char c : arr) {
                // Upper-cases the first letter seen at the start or after whitespace; a digit does
                // not use up the flag, so "pixel 3a" becomes "Pixel 3A".
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase += Character.toUpperCase(c);
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase += c;
            }
            return phrase;
        } catch (Exception e) {
            IxmelorSdk.getInstance().reportError(DeviceInfo.class, e);
            return "";
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

}
