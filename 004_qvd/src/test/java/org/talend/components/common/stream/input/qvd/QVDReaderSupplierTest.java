/*
 * Tests the record reader that QVDReaderSupplier builds over an input stream. Each QVD row becomes
 * one record, typed by column, or, in dual mode, a record with a nested numeric and string part
 * per column. The fixture writes two rows whose mixed column holds a number in one row and text in
 * the other. read drains the iterator while the stream is open and closes the reader afterwards.
 * Other tests cover column selection, refusal of a foreign configuration and of a second read, and
 * renaming columns through QVDNameTranslator when rows are converted directly with QVDRowToRecord.
 */
package org.talend.components.common.stream.input.qvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.qvd.QVDReaderConfiguration;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

class QVDReaderSupplierTest {

    private static final LocalDateTime UPDATED = LocalDateTime.of(2026, 12, 17, 9, 30, 15);

    private final RecordBuilderFactory factory = new RecordBuilderFactory();

    @TempDir
    Path dir;

    private Path path;

    /**
     * Two rows: id INT, price DOUBLE, name STRING with a null, day DATE, updated DATETIME, and
     * mixed, a number in one row and a text in the other, so its type is undefined.
     */
    @BeforeEach
    void writeFile() throws Exception {
        path = dir.resolve("items.qvd");
        // No settings are given, so the writer runs with its defaults.
        QVDWriter writer = QVDWriterBuilder.create().destination(QVDWriterBuilder.newDestination(path))
                .metadata(QVDWriterBuilder.Metadata.builder().tableName("items").build()).build();
        writer.init(List.of("id", "price", "name", "day", "updated", "mixed"));
        for (int i = 0; i < 2; i++) {
            writer.newRow();
            writer.setInt("id", i + 1);
            writer.setDouble("price", 0.5 + i);
            writer.setString("name", i == 0 ? "apple" : null);
            writer.setLocalDate("day", LocalDate.of(2026, 12, 1 + i));
            writer.setLocalDateTime("updated", UPDATED.plusHours(i));
            // mixed gets an int in row 0 and a string in row 1, so no single type fits the column.
            if (i == 0) {
                writer.setInt("mixed", 5);
            } else {
                writer.setString("mixed", "five");
            }
            writer.finishRow();
        }
        writer.write();
    }

    private List<Record> read(QVDReaderConfiguration config) throws Exception {
        RecordReader reader = new QVDReaderSupplier().getReader(factory, config);
        try (InputStream in = Files.newInputStream(path)) {
            List<Record> records = new ArrayList<>();
            // The records are collected while the stream is still open.
            reader.read(in).forEachRemaining(records::add);
            return records;
        } finally {
            // close is in finally so the reader is closed even when reading fails.
            reader.close();
        }
    }

    @Test
    void readsOneRecordPerRowTypedByColumn() throws Exception {
        List<Record> records = read(new QVDReaderConfiguration());
        assertEquals(2, records.size());
        Record first = records.get(0);
        assertEquals(1, first.get(Integer.class, "id"));
        assertEquals(0.5, first.get(Double.class, "price"));
        assertEquals("apple", first.get(String.class, "name"));
        // A date becomes a ZonedDateTime at midnight UTC, and the timestamp also carries the UTC
        // zone.
        assertEquals(ZonedDateTime.of(2026, 12, 1, 0, 0, 0, 0, ZoneOffset.UTC), first.get(ZonedDateTime.class, "day"));
        ZonedDateTime updated = first.get(ZonedDateTime.class, "updated");
        assertEquals(ZoneOffset.UTC, updated.getZone());
        assertTrue(Duration.between(UPDATED, updated.toLocalDateTime()).abs().toNanos() < 1000, updated.toString());
        // The mixed column reads as text in both rows: the int 5 comes back as "5".
        assertEquals("5", first.get(String.class, "mixed"));
        Record second = records.get(1);
        assertNull(second.get(String.class, "name"));
        assertEquals("five", second.get(String.class, "mixed"));
        assertEquals(2, second.get(Integer.class, "id"));
    }

    @Test
    void asDualGivesANumericAndAStringPartPerColumn() throws Exception {
        QVDReaderConfiguration config = new QVDReaderConfiguration();
        config.setAsDual(true);
        Record first = read(config).get(0);
        assertEquals(1, first.get(Record.class, "id").get(Integer.class, "numeric"));
        assertNull(first.get(Record.class, "id").get(String.class, "string"));
        assertEquals(0.5, first.get(Record.class, "price").get(Double.class, "numeric"));
        // In dual mode the numeric part of a timestamp is a Double and that of a date an Integer.
        // A text column has a null numeric part, and an int column a null string part.
        assertTrue(first.get(Record.class, "updated").get(Object.class, "numeric") instanceof Double);
        assertTrue(first.get(Record.class, "day").get(Object.class, "numeric") instanceof Integer);
        assertNull(first.get(Record.class, "name").get(Object.class, "numeric"));
        assertEquals("apple", first.get(Record.class, "name").get(String.class, "string"));
    }

    @Test
    void selectKeepsOnlyTheNamedColumns() throws Exception {
        QVDReaderConfiguration config = new QVDReaderConfiguration();
        config.setSelect(List.of("price"));
        Record first = read(config).get(0);
        assertEquals(0.5, first.get(Double.class, "price"));
        // A column left out of the selection is absent from the record, so get returns null rather
        // than failing.
        assertNull(first.get(Integer.class, "id"));
    }

    @Test
    void refusesAnotherConfigurationAndASecondRead() throws Exception {
        assertThrows(IllegalArgumentException.class,
                () -> new QVDReaderSupplier().getReader(factory, new ContentFormat() { }));
        RecordReader reader = new QVDReaderSupplier().getReader(factory, new QVDReaderConfiguration());
        try (InputStream in = Files.newInputStream(path)) {
            Iterator<Record> records = reader.read(in);
            // A second read on the same reader is refused, and the first iterator stays usable
            // after that refusal.
            assertThrows(IllegalStateException.class, () -> reader.read(InputStream.nullInputStream()));
            assertEquals(1, records.next().get(Integer.class, "id"));
        }
        // close may be called twice without error.
        reader.close();
        reader.close();
    }

    @Test
    void nameTranslatorNamesTheColumnAndKeepsTheQvdName() throws Exception {
        // The map goes from QVD field name to record column name; fields not in it, like price,
        // keep their own names.
        QVDNameTranslator translator = new QVDNameTranslator(Map.of("id", "item_id", "name", "label"));
        try (QVDReader reader = QVDReaderBuilder.create().withPath(path).build()) {
            reader.open();
            Record plain = new QVDRowToRecord(factory, false, translator).toRecord(reader.getRow(0));
            assertEquals(1, plain.get(Integer.class, "item_id"));
            assertEquals("apple", plain.get(String.class, "label"));
            assertEquals(0.5, plain.get(Double.class, "price"));
            // The original name id is no longer a column of the record.
            assertNull(plain.get(Integer.class, "id"));
            Record dual = new QVDRowToRecord(factory, true, translator).toRecord(reader.getRow(1));
            assertEquals(2, dual.get(Record.class, "item_id").get(Integer.class, "numeric"));
            // In dual mode the renamed column holds the nested pair, and the second row's null
            // name leaves its string part null.
            assertNull(dual.get(Record.class, "label").get(Object.class, "string"));
        }
    }
}
