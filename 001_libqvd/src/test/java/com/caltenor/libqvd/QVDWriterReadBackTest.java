/*
 * Writes the test table with QVDWriter in each storage mode, with and without deduplication, to a
 * path or a channel, and reads it back with QVDReader to compare values and header details.
 * assertTable checks every cell of the five rows through getSymbolValue. symbolCounts reads the
 * number of symbols the header reports for each field. holdsAnH2File scans this process's open
 * file descriptors to confirm that the database-backed modes release their files after write.
 * Further tests cover overwriting an existing file with custom metadata, and storing NaN.
 */
package com.caltenor.libqvd;

import static com.caltenor.libqvd.TestQvd.assertSameTime;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Mode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The writer in each mode, read back typed by the reader.
 */
class QVDWriterReadBackTest {

    @TempDir
    Path dir;

    private static void assertTable(QVDReader reader) throws Exception {
        assertEquals("products", reader.getHeader().getTableName());
        Iterator<Row> rows = reader.getRowIterator();
        for (int i = 0; i < TestQvd.ROWS; i++) {
            Row row = rows.next();
            // Values come out in field order: id, name, price, day, updated. name is compared on
            // its own because it may be null, which List.of refuses, and updated needs the
            // tolerant time comparison.
            List<Object> values = row.getSchema().stream().map(row::getSymbolValue).collect(Collectors.toList());
            assertEquals(List.of(TestQvd.id(i), TestQvd.price(i), TestQvd.day(i)),
                    List.of(values.get(0), values.get(2), values.get(3)));
            assertEquals(TestQvd.name(i), values.get(1));
            assertSameTime(TestQvd.updated(i), (LocalDateTime) values.get(4));
        }
    }

    private static List<Integer> symbolCounts(QVDReader reader) {
        return reader.getHeader().getFields().stream().map(Header.HeaderField::getNoOfSymbols)
                .collect(Collectors.toList());
    }

    /**
     * Whether this process still holds an H2 database file of the writer open.
     */
    private static boolean holdsAnH2File() throws IOException {
        // /proc/self/fd lists this process's open descriptors as symbolic links to their targets,
        // so this check depends on a Linux-like system.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("testdb_");
                } catch (IOException closedWhileListed) {
                    return false;
                }
            });
        }
    }

    @ParameterizedTest
    @CsvSource({"MEMORY, true, 3", "MEMORY, false, 4", "MIXED_MEMORY_DB, true, 3", "MIXED_MEMORY_DB, false, 4",
            "DB, true, 3", "DB, false, 4"})
    void writesToAPathInEveryModeWithAndWithoutDeduplication(Mode mode, boolean dedup, int nameSymbols)
            throws Exception {
        Path path = dir.resolve("products.qvd");
        TestQvd.fill(TestQvd.writer(QVDWriterBuilder.newDestination(path), mode, dedup));
        // Checked right after write and before any reader opens, so a match can only be a file the
        // writer left open.
        assertFalse(holdsAnH2File());
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path))) {
            assertTable(reader);
            // the name column holds apple twice and one null; price repeats 1.5 and 2.25
            int prices = dedup ? 2 : 5;
            // id, day and updated have five distinct values each, so their counts are 5 in either
            // setting.
            assertEquals(List.of(5, nameSymbols, prices, 5, 5), symbolCounts(reader));
            assertEquals(-2, reader.getHeader().getFields().get(1).getBias());
        }
    }

    @Test
    void writesToAChannel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer targets a channel over a byte array, and the bytes are read back through
        // another channel over a copy of that array, so no file is used on either side.
        TestQvd.fill(TestQvd.writer(QVDWriterBuilder.newDestination(Channels.newChannel(out)), Mode.MEMORY, true));
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create()
                .withChannel(Channels.newChannel(new ByteArrayInputStream(out.toByteArray())), true))) {
            assertTable(reader);
        }
    }

    @Test
    void overwritesAFileAndWritesMetadata() throws Exception {
        // The file already exists with unrelated content; the OVERWRITE write mode replaces it,
        // whereas newDestination without a write mode fails on an existing file.
        Path path = Files.writeString(dir.resolve("old.qvd"), "old content");
        QVDWriterBuilder.Metadata metadata = QVDWriterBuilder.Metadata.builder()
                .tableName("stock").creatorDoc("inventory.qvw").qvBuildNo(42).build();
        // getKeys is changed in place to mark id as a key, and the header then lists $key after
        // the $numeric and $integer tags that setInt produces.
        metadata.getKeys().add("id");
        QVDWriter writer = QVDWriterBuilder.create()
                .destination(QVDWriterBuilder.newDestination(path, QVDWriterBuilder.WriteMode.OVERWRITE))
                .metadata(metadata).build();
        writer.init(List.of("id"));
        writer.newRow();
        writer.setInt("id", 7);
        writer.finishRow();
        writer.write();
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path))) {
            Header header = reader.getHeader();
            // The build number 42 is read back as the string "42".
            assertEquals(List.of("stock", "inventory.qvw", "42"),
                    List.of(header.getTableName(), header.getCreatorDoc(), header.getQvBuildNo()));
            assertEquals(List.of("$numeric", "$integer", "$key"), header.getFields().get(0).getTags());
            Row row = reader.getRow(0);
            assertEquals(7, row.getSymbolAsInt(row.getSchema().get(0)));
        }
    }

    @Test
    void writesNaNAsADouble() throws Exception {
        Path path = dir.resolve("nan.qvd");
        QVDWriter writer = TestQvd.writer(QVDWriterBuilder.newDestination(path), Mode.MEMORY, true);
        writer.init(List.of("x"));
        writer.newRow();
        writer.setDouble("x", Double.NaN);
        writer.finishRow();
        writer.write();
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path))) {
            // NaN gets only the $numeric tag, with no $integer.
            assertEquals(List.of("$numeric"), reader.getHeader().getFields().get(0).getTags());
            Row row = reader.getRow(0);
            // assertEquals on doubles treats NaN as equal to NaN, which a plain == comparison
            // would not.
            assertEquals(Double.NaN, row.getSymbolAsDouble(row.getSchema().get(0)));
        }
    }
}
