/*
 * Builds a three-row, five-column table on disk, then shows that same data four ways: an ANSI
 * console view with header, JSON rows, plain records and dual records. The writer must be given
 * its field list before any row, and each row is framed by newRow and finishRow before a single
 * write. The read-back steps all reopen the file by path, so they depend only on that write having
 * finished. FIELDS drives both the columns written and the names looked up in each record.
 */
package com.caltenor.libqvd.example;

import com.caltenor.libqvd.api.QVDConverter;
import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.factory.QVDConverterFactory;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.format.qvd.QVDReaderConfiguration;
import org.talend.components.common.stream.input.qvd.QVDReaderSupplier;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.studio.components.tck.qvd.output.QvdOutputInstaller;

/**
 * Writes a small QVD to the path given as first argument, reads it back through the converters,
 * then does the host's part: reads it as records, plain and dual, and runs the output installer.
 */
public class Example {

    /**
     * The order here is the column order handed to the writer and the order of the name=value
     * pairs printed per record.
     */
    private static final List<String> FIELDS = List.of("id", "name", "price", "day", "updated");

    public static void main(String[] args) throws Exception {
        Path path = Paths.get(args[0]);
        QVDWriter writer = QVDWriterBuilder.create()
                .destination(QVDWriterBuilder.newDestination(path, QVDWriterBuilder.WriteMode.OVERWRITE))
                .metadata(QVDWriterBuilder.Metadata.builder().tableName("products").creatorDoc("example").build())
                .build();
        writer.init(FIELDS);
        // The null at index 1 gives the second row a missing name, so each read-back shows how an
        // empty value comes through.
        String[] names = {"apple", null, "cherry"};
        for (int i = 0; i < names.length; i++) {
            writer.newRow();
            writer.setInt("id", i + 1);
            writer.setString("name", names[i]);
            // Worked values: i of 0, 1 and 2 give prices 1.25, 2.5 and 3.75 and ids 1, 2 and 3.
            writer.setDouble("price", 1.25 * (i + 1));
            writer.setLocalDate("day", LocalDate.of(2026, 12, 15 + i));
            writer.setLocalDateTime("updated", LocalDateTime.of(2026, 12, 17, 9 + i, 30, 15));
            writer.finishRow();
        }
        writer.write();

        try (QVDReader reader = QVDReaderBuilder.create().withPath(path).build()) {
            // open runs before either converter is created, and both converters read from this one
            // open reader, closed when the try block ends.
            reader.open();
            QVDConverter console = QVDConverterFactory.createConverter(QVDConverterFactory.Format.ANSI_CONSOLE, reader);
            console.convertHeader(System.out);
            console.convertRows(System.out, new QVDConverter.QVDConverterConfiguration(false, 0, 0, Collections.emptyList()));
            QVDConverterFactory.createConverter(QVDConverterFactory.Format.JSON, reader)
                    .convertRows(System.out, new QVDConverter.QVDConverterConfiguration(false, 0, 0, Collections.emptyList()));
            System.out.println();
        }

        printRecords(path, false);
        printRecords(path, true);
        System.out.println(new QvdOutputInstaller().run());
    }

    /**
     * Builds a fresh reader for each call, so the plain and dual passes are independent and each
     * parses the file from the start.
     */
    private static void printRecords(Path path, boolean asDual) throws Exception {
        QVDReaderConfiguration config = new QVDReaderConfiguration();
        config.setAsDual(asDual);
        RecordReader recordReader = new QVDReaderSupplier().getReader(new RecordBuilderFactory(), config);
        try (InputStream in = Files.newInputStream(path)) {
            Iterator<Record> records = recordReader.read(in);
            while (records.hasNext()) {
                Record record = records.next();
                // In dual mode each field is taken as a nested Record and formatted by dual,
                // otherwise as a plain Object; a field with no value prints as null.
                System.out.println((asDual ? "dual record: " : "record: ") + FIELDS.stream()
                        .map(f -> f + "=" + (asDual ? dual(record.get(Record.class, f)) : record.get(Object.class, f)))
                        .collect(Collectors.joining(", ")));
            }
        } finally {
            // Runs even when reading throws, after the try has already closed the input stream.
            recordReader.close();
        }
    }

    /**
     * Expects the nested record to hold entries named numeric and string, printed as a pair.
     */
    private static String dual(Record dual) {
        return "(" + dual.get(Object.class, "numeric") + ", " + dual.get(String.class, "string") + ")";
    }
}
