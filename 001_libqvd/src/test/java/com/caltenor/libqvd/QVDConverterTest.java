/*
 * Runs the console and JSON converters over the five-row test table and checks the text they
 * produce. Each test writes a fresh file first. convert opens a reader on that file, asks the
 * factory for a converter of the chosen format, and renders either the header or the rows into
 * memory, stripping colour escapes before the text is parsed. cells and ids turn the console table
 * back into lists, so that row selection by top, tail and indexes, and the dual rendering, can be
 * compared value by value. The JSON output is parsed with Jackson.
 */
package com.caltenor.libqvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.libqvd.api.QVDConverter;
import com.caltenor.libqvd.api.QVDConverter.QVDConverterConfiguration;
import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.factory.QVDConverterFactory;
import com.caltenor.libqvd.factory.QVDConverterFactory.Format;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QVDConverterTest {

    @TempDir
    Path dir;

    private Path path;

    @BeforeEach
    void writeFile() throws Exception {
        path = TestQvd.write(dir);
    }

    private String convert(Format format, QVDConverterConfiguration config) throws Exception {
        try (QVDReader reader = TestQvd.open(QVDReaderBuilder.create().withPath(path))) {
            QVDConverter converter = QVDConverterFactory.createConverter(format, reader);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A null configuration selects the header output; any configuration, even one that
            // selects all rows, selects row output.
            if (config == null) {
                converter.convertHeader(out);
            } else {
                converter.convertRows(out, config);
            }
            // drop the colour codes
            return out.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
        }
    }

    private static QVDConverterConfiguration rows(boolean asDual, int top, int tail, Integer... indexes) {
        // The indexes are wrapped in a resizable ArrayList rather than left as the fixed-size view
        // that Arrays.asList returns.
        return new QVDConverterConfiguration(asDual, top, tail, new ArrayList<>(Arrays.asList(indexes)));
    }

    /**
     * The trimmed cells of each table row, the header row and its separator excluded.
     */
    private static List<List<String>> cells(String table) {
        // skip(2) drops the header line and its separator, and the filter keeps only table lines.
        // Splitting on the bar gives an empty first piece before the leading bar, which skip(1)
        // drops, while split itself discards the trailing empty piece; so "| 3 | cherry |" becomes
        // [3, cherry].
        return table.lines().skip(2).filter(l -> l.startsWith("|"))
                .map(l -> Arrays.stream(l.split("\\|")).skip(1).map(String::trim).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private static List<String> ids(String table) {
        // The first cell is the id column, so this lists which rows a selection returned.
        return cells(table).stream().map(row -> row.get(0)).collect(Collectors.toList());
    }

    @Test
    void consoleHeaderShowsTableFieldsAndLabels() throws Exception {
        String header = convert(Format.ANSI_CONSOLE, null);
        // The padding after each label is part of the expected text, so a change in column width
        // breaks these checks. Tags print as a comma list, while day prints as its consolidated
        // type.
        assertTrue(header.contains("Table name      products"), header);
        assertTrue(header.contains("Records         5"), header);
        assertTrue(header.contains("name     $text, $ascii"), header);
        assertTrue(header.contains("day      DATE"), header);
        assertTrue(header.contains("updated  $numeric, $timestamp"), header);
    }

    @Test
    void consoleRowsByTopTailAndIndexes() throws Exception {
        String all = convert(Format.ANSI_CONSOLE, rows(false, 0, 0));
        // The first line is the column header, one cell per field in declaration order.
        assertTrue(all.lines().findFirst().orElseThrow().matches("\\| id +\\| name +\\| price +\\| day +\\| updated +\\|"), all);
        assertEquals(List.of("1", "2", "3", "4", "5"), ids(all));
        assertEquals(List.of("3", "cherry", "1.5", "2026-12-03"), cells(all).get(2).subList(0, 4));
        assertTrue(cells(all).get(2).get(4).startsWith("2026-12-17T10:30"), all);
        // The second row's missing name is printed as the word null.
        assertEquals("null", cells(all).get(1).get(1));
        // top 2 gives ids 1 and 2, tail 2 gives ids 4 and 5, and top 1 with tail 1 gives the first
        // and last rows, so top and tail combine.
        assertEquals(List.of("1", "2"), ids(convert(Format.ANSI_CONSOLE, rows(false, 2, 0))));
        assertEquals(List.of("4", "5"), ids(convert(Format.ANSI_CONSOLE, rows(false, 0, 2))));
        assertEquals(List.of("1", "5"), ids(convert(Format.ANSI_CONSOLE, rows(false, 1, 1))));
        // indexes win over top and tail and come out sorted
        assertEquals(List.of("2", "4"), ids(convert(Format.ANSI_CONSOLE, rows(false, 1, 1, 3, 1))));
    }

    @Test
    void consoleRowsAsDual() throws Exception {
        String dual = convert(Format.ANSI_CONSOLE, rows(true, 2, 0));
        // Each dual cell is a (numeric, string) pair. An int or a double fills only the numeric
        // part and a text fills only the string part, while a null cell prints as <null> instead
        // of a pair.
        assertEquals(List.of("(1, null)", "(null, apple)", "(1.5, null)"), cells(dual).get(0).subList(0, 3));
        assertEquals(List.of("(2, null)", "<null>", "(2.25, null)"), cells(dual).get(1).subList(0, 3));
    }

    @Test
    void tailPastTheEndIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> convert(Format.ANSI_CONSOLE, rows(false, 0, 6)));
        // A tail larger than the five records is rejected with this exact message rather than
        // clipped.
        assertEquals("The QVD holds 5 records; a tail of 6 is too large.", e.getMessage());
    }

    @Test
    void jsonHeaderAndRows() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode header = mapper.readTree(convert(Format.JSON, null));
        assertEquals("products", header.get("tableName").asText());
        assertEquals(5, header.get("noOfRecords").asInt());
        // Fields are addressed by position: fields[3] is day, and its consolidatedType is an
        // object with a type member.
        assertEquals("day", header.get("fields").get(3).get("fieldName").asText());
        assertEquals("DATE", header.get("fields").get(3).get("consolidatedType").get("type").asText());

        JsonNode rows = mapper.readTree(convert(Format.JSON, rows(false, 0, 0)));
        // Rows come back as a JSON array of five objects, each holding a schema next to its
        // symbols, so that symbols[i] lines up with schema[i].
        assertEquals(5, rows.size());
        JsonNode third = rows.get(2);
        assertEquals("name", third.get("schema").get(1).get("name").asText());
        assertEquals("cherry", third.get("symbols").get(1).get("string").asText());
        assertEquals(1.5, third.get("symbols").get(2).get("numeric").asDouble());
        // The second row's null name appears as a JSON null in the string slot.
        assertTrue(rows.get(1).get("symbols").get(1).get("string").isNull());
    }
}
