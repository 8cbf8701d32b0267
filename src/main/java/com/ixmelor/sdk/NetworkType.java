/*
 * Lists network connection types with numeric codes and display labels, and maps a code back to
 * its constant through a table filled once when the enum class loads.
 */
package com.ixmelor.sdk;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum NetworkType
{
    // Returned by fromCode for codes that are not listed here
    UNKNOWN(-2, "UNKNOWN"),
    NONE(-1, "NONE"),
    MOBILE(0, "MOBILE"),
    WIFI(1, "WIFI"),
    MOBILE_MMS(2, "MOBILE_MMS"),
    MOBILE_SUPL(3, "MOBILE_SUPL"),
    MOBILE_DUN(4, "MOBILE_DUN"),
    MOBILE_HIPRI(5, "MOBILE_HIPRI"),
    MOBILE_WIMAX(6, "WIMAX"),
    BLUETOOTH(7, "BLUETOOTH"),
    DUMMY(8,"DUMMY"),
    ETHERNET(9, "ETHERNET"),
    MOBILE_FOTA(10, "MOBILE_FOTA"),
    MOBILE_IMS(11, "MOBILE_IMS"),
    MOBILE_CBS(12, "MOBILE_CBS"),
    WIFI_P2P(13, "WIFI_P2P"),
    MOBILE_IA(14, "MOBILE_IA"),
    MOBILE_EMERGENCY(15, "MOBILE_EMERGENCY"),
    PROXY(16, "PROXY");

    private static final Map<Integer, NetworkType> byCode = new HashMap<>();
    private final int code;
    public final String label;

    private NetworkType(int code, String label)
    {
        this.code = code;
        this.label = label;
    }

    /**
     * Example: fromCode(1) gives WIFI, while fromCode(42) finds no entry and gives UNKNOWN.
     */
    public static NetworkType fromCode(int code)
    {
        NetworkType type = byCode.get(code);
        return type == null ? UNKNOWN : type;
    }

    static
    {
        // Runs after every constant exists, so all nineteen distinct codes land in the table.
        for (NetworkType current : EnumSet.allOf(NetworkType.class)) {
            byCode.put(current.code, current);
        }
    }
}
