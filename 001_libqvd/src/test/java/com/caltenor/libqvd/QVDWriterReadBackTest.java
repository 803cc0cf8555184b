package com.caltenor.libqvd;

import static com.caltenor.libqvd.TestQvd.assertSameTime;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Mode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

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

    @ParameterizedTest
    @CsvSource({"MEMORY, true, 3", "MEMORY, false, 4", "MIXED_MEMORY_DB, true, 3", "MIXED_MEMORY_DB, false, 4",
            "DB, true, 3", "DB, false, 4"})
    void writesToAPathInEveryModeWithAndWithoutDeduplication(Mode mode, boolean dedup, int nameSymbols)
            throws Exception {
        Path path = dir.resolve("products.qvd");
        TestQvd.fill(TestQvd.writer(QVDWriterBuilder.newDestination(path), mode, dedup));
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path))) {
            assertTable(reader);
            // the name column holds apple twice and one null; price repeats 1.5 and 2.25
            int prices = dedup ? 2 : 5;
            assertEquals(List.of(5, nameSymbols, prices, 5, 5), symbolCounts(reader));
            assertEquals(-2, reader.getHeader().getFields().get(1).getBias());
        }
    }

    @Test
    void writesToAChannel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestQvd.fill(TestQvd.writer(QVDWriterBuilder.newDestination(Channels.newChannel(out)), Mode.MEMORY, true));
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create()
                .withChannel(Channels.newChannel(new ByteArrayInputStream(out.toByteArray())), true))) {
            assertTable(reader);
        }
    }

    @Test
    void overwritesAFileAndWritesMetadata() throws Exception {
        Path path = Files.writeString(dir.resolve("old.qvd"), "old content");
        QVDWriterBuilder.Metadata metadata = QVDWriterBuilder.Metadata.builder()
                .tableName("stock").creatorDoc("inventory.qvw").qvBuildNo(42).build();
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
            assertEquals(List.of("stock", "inventory.qvw", "42"),
                    List.of(header.getTableName(), header.getCreatorDoc(), header.getQvBuildNo()));
            assertEquals(List.of("$numeric", "$integer", "$key"), header.getFields().get(0).getTags());
            Row row = reader.getRow(0);
            assertEquals(7, row.getSymbolAsInt(row.getSchema().get(0)));
        }
    }
}
