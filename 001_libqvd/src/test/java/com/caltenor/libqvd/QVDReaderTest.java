/*
 * Exercises the QVD reader end to end on the test table. It covers header values, typed getters on
 * each row, random access, every row load mode over a channel that cannot seek, field selection,
 * header-only loading, and failures in the builder and in open. Every test writes the file through
 * TestQvd and opens the reader with TestQvd.open, which builds the reader and then calls open, so
 * the reader is open before the header or any row is read. Values are fetched by looking up a
 * schema entry by field name and passing that entry to a getter.
 */
package com.caltenor.libqvd;

import static com.caltenor.libqvd.TestQvd.assertSameTime;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.QVDReader.RowLoadMode;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.factory.QVDReaderBuilder;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class QVDReaderTest {

    @TempDir
    Path dir;

    /**
     * Fails the test with NoSuchElementException when the row has no field of that name, instead
     * of handing an empty entry to a getter.
     */
    private static Row.Entry entry(Row row, String name) {
        return row.getFirstEntryByName(name).orElseThrow();
    }

    @Test
    void readsHeaderAndTypedRowsFromPath() throws Exception {
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(TestQvd.write(dir)))) {
            assertEquals("products", reader.getHeader().getTableName());
            assertEquals(TestQvd.ROWS, reader.getHeader().getNoOfRecords());
            assertEquals(TestQvd.FIELDS, reader.getHeader().getFields().stream()
                    .map(f -> f.getFieldName()).collect(Collectors.toList()));

            Iterator<Row> rows = reader.getRowIterator();
            // The iterator walks rows in file order, so row i matches TestQvd's values for index
            // i.
            for (int i = 0; i < TestQvd.ROWS; i++) {
                Row row = rows.next();
                assertEquals(TestQvd.id(i), row.getSymbolAsInt(entry(row, "id")));
                assertEquals(TestQvd.name(i), row.getSymbolAsString(entry(row, "name")));
                assertEquals(TestQvd.price(i), row.getSymbolAsDouble(entry(row, "price")));
                assertEquals(TestQvd.day(i), row.getSymbolAsLocalDate(entry(row, "day")));
                assertSameTime(TestQvd.updated(i), row.getSymbolAsLocalDateTime(entry(row, "updated")));
                // get and getSymbolValue pick the getter from the column type
                Integer id = row.get(entry(row, "id"));
                // Assigning the generic get result to Integer or LocalDate would throw
                // ClassCastException if the getter chosen for the column returned another type.
                assertEquals(TestQvd.id(i), id);
                LocalDate day = row.get(entry(row, "day"));
                assertEquals(TestQvd.day(i), day);
                assertSameTime(TestQvd.updated(i), (LocalDateTime) row.getSymbolValue(entry(row, "updated")));
                assertEquals(TestQvd.name(i), row.getSymbolValue(entry(row, "name")));
            }
            assertTrue(!rows.hasNext());

            // random access, backwards on a file
            Row last = reader.getRow(4);
            assertEquals("plum", last.get(entry(last, "name")));
            Row second = reader.getRow(1);
            // Index 1 is the second row, whose name was written as null, so get returns null
            // rather than throwing.
            assertNull(second.get(entry(second, "name")));
        }
    }

    @Test
    void getterOfTheWrongTypeIsRefused() throws Exception {
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(TestQvd.write(dir)))) {
            Row row = reader.getRow(0);
            // Each typed getter checks the column's type. A text column refuses int, an int column
            // refuses string, and a double column refuses LocalDate, each with an
            // IllegalStateException that names the field.
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> row.getSymbolAsInt(entry(row, "name")));
            assertTrue(e.getMessage().contains("'name' cannot be read as integer"), e.getMessage());
            assertThrows(IllegalStateException.class, () -> row.getSymbolAsString(entry(row, "id")));
            assertThrows(IllegalStateException.class, () -> row.getSymbolAsLocalDate(entry(row, "price")));
        }
    }

    @ParameterizedTest
    @EnumSource(RowLoadMode.class)
    void readsANonSeekableChannelInEveryLoadMode(RowLoadMode mode) throws Exception {
        // Channels.newChannel over an InputStream gives a channel that can only be read forward,
        // and the test runs once for each RowLoadMode constant, so every mode must cope without
        // seeking.
        try (InputStream in = Files.newInputStream(TestQvd.write(dir));
             QVDReader reader = TestQvd.open(QVDReaderBuilder.create()
                     .withChannel(Channels.newChannel(in), false).withRowLoadMode(mode))) {
            List<Integer> ids = new ArrayList<>();
            reader.getRowIterator().forEachRemaining(row -> ids.add(row.get(entry(row, "id"))));
            assertEquals(List.of(1, 2, 3, 4, 5), ids);
        }
    }

    @Test
    void sequentialModeRefusesAnEarlierRowUnlessCached() throws Exception {
        Path path = TestQvd.write(dir);
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path)
                .withRowLoadMode(RowLoadMode.SEQUENTIAL))) {
            // Reading row 2 in SEQUENTIAL mode moves past row 1, so row 1 is then refused with a
            // message that names both indexes.
            reader.getRow(2);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> reader.getRow(1));
            assertTrue(e.getMessage().contains("Row 1 was requested after row 2"), e.getMessage());
        }
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path)
                .withRowLoadMode(RowLoadMode.SEQUENTIAL_CACHED))) {
            reader.getRow(2);
            // SEQUENTIAL_CACHED serves row 2 a second time, with id 3, but still refuses row 1,
            // which was never read.
            Row again = reader.getRow(2);
            assertEquals(3, (Integer) again.get(entry(again, "id")));
            assertThrows(IllegalArgumentException.class, () -> reader.getRow(1));
        }
    }

    @Test
    void selectReadsOnlyTheNamedFields() throws Exception {
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(TestQvd.write(dir))
                .withSelect("price", "name").withDirectBuffer(true))) {
            Row row = reader.getRow(2);
            // withSelect names price before name, yet the schema comes back as name then price,
            // which is the order of the fields in the file.
            assertEquals(List.of("name", "price"),
                    row.getSchema().stream().map(Row.Entry::getName).collect(Collectors.toList()));
            assertEquals("cherry", row.get(entry(row, "name")));
            assertEquals(1.5, (Double) row.get(entry(row, "price")));
        }
    }

    @Test
    void headerOnlyLoadRefusesRows() throws Exception {
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(TestQvd.write(dir))
                .withLoadOnlyHeader(true))) {
            // With only the header loaded, the record count is still known, but both getRow and
            // the iterator's next throw IllegalStateException.
            assertEquals(TestQvd.ROWS, reader.getHeader().getNoOfRecords());
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> reader.getRow(0));
            assertEquals("Only the header was loaded: rows cannot be read.", e.getMessage());
            assertThrows(IllegalStateException.class, () -> reader.getRowIterator().next());
        }
    }

    @Test
    void builderAndOpenRefuseABadSource() throws Exception {
        Path path = TestQvd.write(dir);
        // A second source is refused as soon as it is set, whether it is the same path again or a
        // channel after a path; build with no source is refused too.
        IllegalStateException twoSources = assertThrows(IllegalStateException.class,
                () -> QVDReaderBuilder.create().withPath(path).withPath(path));
        assertTrue(twoSources.getMessage().startsWith("A source is already set"));
        assertThrows(IllegalStateException.class, () -> QVDReaderBuilder.create().withPath(path)
                .withChannel(Channels.newChannel(InputStream.nullInputStream()), true));
        assertThrows(IllegalStateException.class, () -> QVDReaderBuilder.create().build());

        // A missing file passes build and fails only at open, with IllegalArgumentException; after
        // that, getHeader throws IllegalStateException because no header was loaded.
        QVDReader missing = QVDReaderBuilder.create().withPath(dir.resolve("missing.qvd")).build();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, missing::open);
        assertTrue(e.getMessage().startsWith("QVD file not found: "), e.getMessage());
        assertThrows(IllegalStateException.class, missing::getHeader);
    }

    @Test
    void closeClosesTheFileItOpenedEvenWhenAskedToKeepChannelsOpen() throws Exception {
        // A null channel followed by withPath is accepted. The reader opens the file itself, and
        // close still closes it, so a later getRow reports the closed channel.
        QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withChannel(null, false).withPath(TestQvd.write(dir)));
        reader.close();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> reader.getRow(0));
        assertEquals("Cannot read row 0: the channel is closed.", e.getMessage());
    }
}
