/*
 * Looks up subtypes by their integer code. A static block fills byCode from every constant once at
 * class load, and fromCode returns the match or UNKNOWN; for example, fromCode(13) is LTE and
 * fromCode(99) is UNKNOWN.
 */
package com.ixmelor.sdk;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The radio subtypes of TelephonyManager's NETWORK_TYPE_* codes, filled into byCode like
 * NetworkType.
 */
public enum NetworkSubtype
{
    // Returned by fromCode for codes that are not listed here
    UNKNOWN(0, "UNKNOWN"),
    GPRS(1, "GPRS"),
    EDGE(2, "EDGE"),
    UMTS(3, "UMTS"),
    CDMA(4, "CDMA"),
    EVDO_0(5, "EVDO_0"),
    EVDO_A(6, "EVDO_A"),
    /**
     * The only constant whose label differs from its name.
     */
    RTT_1X(7, "1xRTT"),
    HSDPA(8, "HSDPA"),
    HSUPA(9, "HSUPA"),
    HSPA(10, "HSPA"),
    IDEN(11, "IDEN"),
    EVDO_B(12, "EVDO_B"),
    LTE(13, "LTE"),
    EHRPD(14, "EHRPD"),
    HSPAP(15, "HSPAP"),
    GSM(16, "GSM"),
    TD_SCDMA(17, "TD_SCDMA"),
    IWLAN(18, "IWLAN");

    private static final Map<Integer, NetworkSubtype> byCode = new HashMap<>();
    private final int code;
    public final String label;

    private NetworkSubtype(int code, String label)
    {
        this.code = code;
        this.label = label;
    }

    public static NetworkSubtype fromCode(int code)
    {
        NetworkSubtype type = byCode.get(code);
        return type == null ? UNKNOWN : type;
    }

    /**
     * The map is filled here rather than in the constructor because an enum constructor cannot
     * reach static fields, which are not yet set while the constants are built.
     */
    static
    {
        for (NetworkSubtype current : EnumSet.allOf(NetworkSubtype.class)) {
            byCode.put(current.code, current);
        }
    }
}
