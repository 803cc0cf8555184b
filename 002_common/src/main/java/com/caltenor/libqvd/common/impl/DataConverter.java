/*
 * Converts between OLE day counts, which are fractional days, and LocalDateTime values in both
 * directions, always reading and writing the LocalDateTime as UTC.
 */
package com.caltenor.libqvd.common.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

public class DataConverter {
    public static final ZoneId UTC = ZoneId.of("UTC");

    // OLE dates count days since 1899-12-30; 25569 days lie between that and the Unix epoch
    public static LocalDateTime oleDateToLocalDateTime(double oleDate) {
        double secsFull = (oleDate - 25569) * 24 * 3600;
        // Flooring rather than truncating keeps the nanosecond part non-negative for dates before
        // the Unix epoch.
        long secs = (long) Math.floor(secsFull);
        long nSecs = (long) ((secsFull - secs) * 1e9);
        Instant instant = Instant.ofEpochSecond(secs, nSecs);
        return LocalDateTime.ofInstant(instant, UTC);
    }

    public static double localDateTimeToOleDate(LocalDateTime localDateTime) {
        Instant instant = localDateTime.toInstant(ZoneOffset.UTC);
        long seconds = instant.getEpochSecond();
        long nanos = instant.getNano();
        // Example: 1970-01-02T00:00 gives 86400 / 86400.0 + 25569 = 25570, and any nanoseconds are
        // added as a fraction of a day.
        return seconds / 86400.0 + 25569.0 + nanos / 86400.0 / 1e9;
    }

    private DataConverter() {
    }
}
