/*
 * Shared fixture for the reader and writer tests. Row values come from small functions of the
 * zero-based row index, and fill feeds them to a writer in FIELDS order. write stores the table as
 * products.qvd under the given directory in MEMORY mode with deduplication. open builds a reader
 * and opens it before returning it. Tests compare what they read against the same functions, so
 * changing one value changes every expectation derived from it.
 */
package com.caltenor.libqvd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Writes the test table with the project's writer: five rows of an int, a text with one null and
 * one repeat, a double with repeats, a date and a timestamp.
 */
final class TestQvd {

    static final List<String> FIELDS = List.of("id", "name", "price", "day", "updated");
    static final int ROWS = 5;
    /**
     * Index 1 is null and index 3 repeats index 0, giving one missing value and one duplicate in
     * the column.
     */
    private static final String[] NAMES = {"apple", null, "cherry", "apple", "plum"};

    private TestQvd() {
    }

    static QVDWriter writer(QVDWriterBuilder.Destination destination, QVDWriterBuilder.Mode mode, boolean dedup) {
        return QVDWriterBuilder.create().destination(destination)
                .settings(QVDWriterBuilder.WriterSettings.builder().mode(mode).enableDeduplication(dedup).build())
                .metadata(QVDWriterBuilder.Metadata.builder().tableName("products").build())
                .build();
    }

    static void fill(QVDWriter writer) throws IOException {
        // init declares the fields before any row; each row is framed by newRow and finishRow, and
        // the file is produced only by the final write.
        writer.init(FIELDS);
        for (int i = 0; i < ROWS; i++) {
            writer.newRow();
            writer.setInt("id", id(i));
            writer.setString("name", name(i));
            writer.setDouble("price", price(i));
            writer.setLocalDate("day", day(i));
            writer.setLocalDateTime("updated", updated(i));
            writer.finishRow();
        }
        writer.write();
    }

    static Path write(Path dir) throws IOException {
        Path path = dir.resolve("products.qvd");
        fill(writer(QVDWriterBuilder.newDestination(path), QVDWriterBuilder.Mode.MEMORY, true));
        return path;
    }

    static QVDReader open(QVDReaderBuilder builder) throws IOException {
        QVDReader reader = builder.build();
        reader.open();
        return reader;
    }

    static int id(int row) {
        // Ids start at 1: row 0 has id 1.
        return row + 1;
    }

    static String name(int row) {
        return NAMES[row];
    }

    static double price(int row) {
        // Even rows give 1.5 and odd rows 2.25, so row 2 gives 1.5 and the column has only two
        // distinct values.
        return row % 2 == 0 ? 1.5 : 2.25;
    }

    static LocalDate day(int row) {
        // The day of the month is row plus one, so consecutive rows are one day apart.
        return LocalDate.of(2026, 12, 1 + row);
    }

    static LocalDateTime updated(int row) {
        // The hour is 8 plus the row, so row 2 is at 10:30:15.
        return LocalDateTime.of(2026, 12, 17, 8 + row, 30, 15);
    }

    /**
     * A timestamp is stored as an OLE day count in a double, so it may differ below the
     * microsecond.
     */
    static void assertSameTime(LocalDateTime expected, LocalDateTime actual) {
        // The bound is 1000 nanoseconds, one microsecond, in either direction.
        assertTrue(Duration.between(expected, actual).abs().toNanos() < 1000, expected + " != " + actual);
    }
}
