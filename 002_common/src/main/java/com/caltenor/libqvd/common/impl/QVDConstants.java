/*
 * Holds shared constants: the UTF-8 charset, byte codes tagging value types, and an int NULL
 * marker.
 */
package com.caltenor.libqvd.common.impl;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class QVDConstants {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final byte INT_TYPE = 1;
    public static final byte DOUBLE_TYPE = 2;
    public static final byte STRING_TYPE = 4;
    /**
     * Each combined code is the bitwise OR of a numeric code with STRING_TYPE: 2|4 gives 6 and 1|4
     * gives 5.
     */
    public static final byte DOUBLE_STRING_TYPE = 6;
    public static final byte INT_STRING_TYPE = 5;
    public static final int NULL = -2;

    private QVDConstants() {
    }
}
