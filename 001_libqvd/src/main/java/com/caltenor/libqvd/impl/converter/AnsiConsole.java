/*
 * Renders the reader's header and rows as ANSI-colored, pipe-separated text tables on an output
 * stream. For rows, convertRows buffers up to 1024 rows, derives per-column widths from them, then
 * writes a title line, a dashed separator and one line per row, replaying the buffered rows before
 * the rest of the stream. getColumnMaxWidth also fills the columnNames field, which
 * writeRowsHeader and writeRow then read, so it has to run first in each rows conversion.
 * convertHeader writes fixed sections one after another, and writef puts a color escape before
 * each piece of text.
 */
package com.caltenor.libqvd.impl.converter;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.service.I18n;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * This {@link com.caltenor.libqvd.api.QVDConverter} writes the records and the header in a colorized tabulated console format on the output stream.
 * The maximum size of a column can be configured using the system property <b>com.caltenor.libqvd.impl.converter.AnsiConsole.COL_MAX_LENGTH</b>
 * By default it is at 40 characters
 */
@Slf4j
public class AnsiConsole extends AbstractConverter {

    /**
     * Platform line separator as UTF-8 bytes, written directly after each table or section ends.
     */
    private static final byte[] NEW_LINE = System.lineSeparator().getBytes(StandardCharsets.UTF_8);
    /**
     * Upper bound on a column width derived from values; it is static, so every instance in the
     * JVM shares it, and it stays 40 unless the system property below parses.
     */
    private static int colMaxLength = 40;

    static {
        // Read once when the class loads; a value that is not an integer logs a warning and leaves
        // the default of 40 in place.
        String colMaxLengthProp = System.getProperty("com.caltenor.libqvd.impl.converter.AnsiConsole.COL_MAX_LENGTH");
        if(colMaxLengthProp!= null) {
            try {
                colMaxLength = Integer.parseInt(colMaxLengthProp);
            } catch(NumberFormatException e) {
                String message = I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.COL_MAX_LENGTH.NumberFormatException");
                log.warn(message, e);
            }
        }
    }

    /**
     * Display order of the row table's columns; reassigned by every getColumnMaxWidth call and
     * read by the header and row writers of the same conversion.
     */
    private List<String> columnNames;

    /**
     * Default constructor
     *
     * @param qvdReader the current {@link QVDReader} to use to get the header and records
     */
    public AnsiConsole(QVDReader qvdReader) {
        super.setReader(qvdReader);
    }

    @Override
    protected void convertRows(OutputStream os, Supplier<Stream<Row>> supplier) throws IOException {
        // The supplier is called once and its iterator is shared: the first rows are taken here,
        // and the rest are read later through the same iterator.
        Iterator<Row> rowsIterator = supplier.get().iterator();
        List<Row> firstRows = new ArrayList<>();
        // Only up to 1024 rows are sampled for widths; later rows longer than a column are cut
        // when written instead of widening it.
        for(int i = 0; i < 1024 && rowsIterator.hasNext(); i++) {
            Row next = rowsIterator.next();
            firstRows.add(next);
        }
        // Has to come before writeRowsHeader because it also sets columnNames.
        Map<String, Integer> colsMaxWidth = getColumnMaxWidth(firstRows);

        writeRowsHeader(os, colsMaxWidth, getReader().getHeader().getFields());
        // The iterator has already moved past the buffered rows, so concatenating the buffer with
        // the remaining iterator writes each row once, in source order.
        Stream<Row> allRowsStream = Stream.concat(firstRows.stream(), StreamSupport.stream(Spliterators.spliteratorUnknownSize(rowsIterator, Spliterator.ORDERED), false));
        allRowsStream.forEach(r -> {
            try {
                writeRow(os, colsMaxWidth, r);
            } catch (IOException e) {
                // forEach's lambda cannot throw the checked IOException, so it is rethrown as the
                // unchecked QvdException.
                throw new QvdException(e);
            }
        });
        // Resets the terminal attributes so the color of the last written text does not carry past
        // the table.
        os.write(AnsiColor.DEFAULT.getCode());
        os.write(NEW_LINE);
    }

    private void writeRowsHeader(OutputStream os, Map<String, Integer> colsMaxWidth, List<Header.HeaderField> fields) throws IOException {
        for (String f : columnNames) {
            // Left-justifies the name within its column width, e.g. width 8 gives "%-8s " and "id"
            // becomes "id" followed by seven spaces in all.
            String format = "%-" + colsMaxWidth.get(f) + "s ";
            writef(os, AnsiColor.DEFAULT, "| ");
            writef(os, AnsiColor.BRIGHT_WHITE, format, f);
        }
        writef(os, AnsiColor.DEFAULT, "|");
        os.write(NEW_LINE);

        for (String name : columnNames) {
            int l = colsMaxWidth.get(name);
            // Formats "| ", l spaces and " " and then turns every space into '-', so for l = 3 the
            // result is "|-----": a pipe and l + 2 dashes, the same width as "| ", a padded value
            // and the trailing space of a data cell.
            String sep = String.format("| %-" + l + "s ", " ").replace(' ', '-');
            writef(os, AnsiColor.DEFAULT, sep);
        }
        writef(os, AnsiColor.DEFAULT, withNewLine("|"));
    }

    private void writeRow(OutputStream os, Map<String, Integer> colsMaxWidth, Row row) throws IOException {
        for (String field: columnNames) {
            writef(os, AnsiColor.DEFAULT, "| ");
            Integer l = colsMaxWidth.get(field);
            String symbolValue = getSymbolValue(row, field);
            // Keeps the cell at exactly l characters: with l = 10, "abcdefghijkl" (12 chars)
            // becomes "abcde[...]".
            if(symbolValue.length() > l) {
                symbolValue = symbolValue.substring(0, l - 5) + "[...]";
            }
            // The precision in "%-l.ls" also cuts the text to l characters, on top of left-padding
            // it.
            writef(os, AnsiColor.GREEN, "%-"+l+"."+l+"s ", symbolValue);
        }
        writef(os, AnsiColor.DEFAULT, withNewLine("|"));
    }

    private Map<String, Integer> getColumnMaxWidth(List<Row> rows) {
        // For each entry the width starts at name length + 5 and grows to the largest
        // min(colMaxLength, value length + 5) seen; e.g. name "city" starts at 9, value "Paris"
        // raises it to 10, and a 60-char value gives min(40, 65) = 40.
        Map<Row.Entry, Integer> maxLengths = new HashMap<>();
        rows.forEach(r -> {
            for(Row.Entry f : r.getSchema()) {
                maxLengths.compute(f, (k, v) -> {
                    if(v == null) {
                        v = k.getName().length() + 5;
                    }
                    String value = getSymbolValue(r, f.getName());
                    int symbolLength = value.length() + 5;
                    int length = Math.min(colMaxLength, symbolLength);
                    if(length > v) {
                        return length;
                    }
                    return v;
                });
            }

        });
        // Re-keys the widths by entry name, because the writers look columns up by name.
        Map<String, Integer> maxLengthByHeader = maxLengths.entrySet().stream().collect(Collectors.toMap(e -> e.getKey()
                .getName(), Map.Entry::getValue));

        /*
         * Column names come from the first row's schema, or from the header when there are no rows;
         * columns without a computed width get the length of their name
         */
        if(!rows.isEmpty()) {
            columnNames = rows.get(0).getSchema().stream().map(Row.Entry::getName).collect(Collectors.toList());
        } else {
            columnNames = getReader().getHeader().getFields().stream().map(Header.HeaderField::getFieldName).collect(Collectors.toList());
        }
        // Columns with no sampled width, such as header fields when there are no rows, get just
        // their name length, without the 5 extra characters.
        columnNames.forEach(n -> maxLengthByHeader.computeIfAbsent(n, String::length));
        return maxLengthByHeader;
    }

    /**
     * Output the header in a tabulated text format on the output stream
     *
     * @param os           the destination output stream
     */
    @Override
    public void convertHeader(OutputStream os) throws IOException {
        Header header = getReader().getHeader();
        // Width of the name column: the longest field name plus one, or 5 + 1 = 6 when the header
        // has no fields.
        int maxLengthName = header.getFields().stream().map(Header.HeaderField::getFieldName).mapToInt(String::length).max().orElse(5) + 1;
        // Sections go out in this order: general info, column layout, tags, number formats,
        // lineage, then the file-level footer.
        appendHeaderGeneralInfo(os, header);
        appendHeaderColumnsInfo(os, header, maxLengthName);
        appendHeaderColumnsTags(os, maxLengthName, header);
        appendHeaderColumnNumberFormat(os, maxLengthName, header);
        appendHeaderLineage(os, maxLengthName);
        appendHeaderFooter(os, header);
        // Ends with the reset code so the last section's color does not carry on in the terminal.
        os.write(AnsiColor.DEFAULT.getCode());
        os.write(NEW_LINE);
    }

    private void appendHeaderFooter(OutputStream os, Header header) throws IOException {
        // Each label is left-padded to 25 characters so all values start in the same column.
        String title = "%-25s";
        String value = withNewLine("%s");
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.creator"));
        writef(os, AnsiColor.DEFAULT, value, header.getCreatorDoc());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.creator_time"));
        writef(os, AnsiColor.DEFAULT, value, header.getCreateUtcTime());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.source_creator_time"));
        writef(os, AnsiColor.DEFAULT, value, header.getSourceCreateUtcTime());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.source_file_time"));
        writef(os, AnsiColor.DEFAULT, value, header.getSourceFileUtcTime());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.stale_time"));
        writef(os, AnsiColor.DEFAULT, value, header.getStaleUtcTime());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.source_file_size"));
        writef(os, AnsiColor.DEFAULT, value, header.getSourceFileSize());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.record_byte_size"));
        writef(os, AnsiColor.DEFAULT, value, header.getRecordByteSize());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.offset"));
        writef(os, AnsiColor.DEFAULT, value, header.getOffset());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.length"));
        writef(os, AnsiColor.DEFAULT, value, header.getLength());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.build_no"));
        writef(os, AnsiColor.DEFAULT, value, header.getQvBuildNo());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.compression"));
        // The compression line always shows the not_supported message instead of a value taken
        // from the header.
        writef(os, AnsiColor.DEFAULT, value, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.not_supported"));
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.encryption_info"));
        writef(os, AnsiColor.DEFAULT, value, header.getEncryptionInfo());
        os.write(NEW_LINE);
    }

    private static void appendHeaderLineage(OutputStream os, int maxLengthName) throws IOException {
        writef(os, AnsiColor.DARK_CYAN, withNewLine("%s"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.lineage"));

        // "%-30.30s %-50.50s" pads and also cuts the two titles to 30 and 50 characters.
        writef(os, AnsiColor.DARK_CYAN, withNewLine("%-30.30s %-50.50s"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.lineage_discriminator"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.lineage_statement"));
        // The dashed rule is maxLengthName + 85 wide, e.g. 6 + 85 = 91 dashes when the header has
        // no fields.
        writef(os, AnsiColor.DEFAULT, withNewLine("%s"), expandString("", '-', maxLengthName + 85));
        writef(os, AnsiColor.DEFAULT, withNewLine("%-30.30s %-50.50s"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.not_supported"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.not_supported"));
        os.write(NEW_LINE);
    }

    private static void appendHeaderColumnNumberFormat(OutputStream os, int maxLengthName, Header header)
            throws IOException {
        // The title line and each field line below use the same seven-column pattern, so the
        // values line up under the titles; text longer than a column's precision is cut.
        writef(os, AnsiColor.DARK_CYAN, withNewLine(
                "%-" + maxLengthName + "s %-10.10s %-13.13s %-13.13s %-15.15s %-15.15s %-20.20s"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_name"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_type"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_thousand_sep"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_decimal_sep"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_format"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_number_decimals"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_format_use_thousand_sep"));
        writef(os, AnsiColor.DEFAULT, withNewLine("%s"), expandString("", '-', maxLengthName + 85));
        for (Header.HeaderField field : header.getFields()) {
            writef(os, AnsiColor.DEFAULT, withNewLine(
                            "%-" + maxLengthName + "s %-10.10s %-13.13s %-13.13s %-15.15s %-15.15s %-20.20s"),
                    field.getFieldName(), field.getNumberFormat().getType(), field.getNumberFormat().getThou(),
                    field.getNumberFormat().getDec(), field.getNumberFormat().getFmt(),
                    field.getNumberFormat().getNDec(), field.getNumberFormat().isUseThou());
        }
        os.write(NEW_LINE);
    }

    private static void appendHeaderColumnsTags(OutputStream os, int maxLengthName, Header header) throws IOException {
        writef(os, AnsiColor.DARK_CYAN, withNewLine("%-" + maxLengthName + "s %s"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_tags_name"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_tags_tags"));
        writef(os, AnsiColor.DEFAULT, withNewLine("%s"), expandString("", '-', maxLengthName + 85));
        for (Header.HeaderField field : header.getFields()) {
            // A field's tags are joined with ", " on one line; an empty tag list leaves the second
            // column blank.
            writef(os, AnsiColor.DEFAULT, withNewLine("%-" + maxLengthName + "s %s"), field.getFieldName(),
                    String.join(", ", field.getTags()));
        }
        os.write(NEW_LINE);
    }

    private static void appendHeaderGeneralInfo(OutputStream os, Header header) throws IOException {
        String value = withNewLine("%s");
        String title = "%-15s ";
        writef(os, AnsiColor.DARK_CYAN, value, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.title"));
        // The rule under the title is a fixed 85 '=' characters, not tied to maxLengthName.
        writef(os, AnsiColor.DARK_CYAN, value, "=".repeat(85));
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.name"));
        writef(os, AnsiColor.DEFAULT, value, header.getTableName());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.nb_records"));
        writef(os, AnsiColor.DEFAULT, value, header.getNoOfRecords());
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.tags"));
        writef(os, AnsiColor.DEFAULT, value, String.join(", ", header.getTableTags()));
        writef(os, AnsiColor.DARK_CYAN, title, I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.comment"));
        writef(os, AnsiColor.DEFAULT, value, header.getComment());
        os.write(NEW_LINE);
    }

    private static void appendHeaderColumnsInfo(OutputStream os, Header header, int maxLengthName) throws IOException {
        writef(os, AnsiColor.DARK_CYAN, withNewLine("%s"), I18n.message(
                "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.columns"));
        // The name title is padded with expandString instead of a width specifier, so a title
        // longer than maxLengthName is written in full rather than cut.
        writef(os, AnsiColor.DARK_CYAN, withNewLine("%s %-15s %-10s %-10s %-10s %-10s %-10s %-30s"),
                expandString(
                        I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_name"), ' ',
                        maxLengthName), I18n.message(
                        "com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_nb_symbols"),
                I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_bit_offset"),
                I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_bit_width"),
                I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_bias"),
                I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_offset"),
                I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_length"),
                I18n.message("com.caltenor.libqvd.impl.converter.AnsiConsole.convertHeader.column_comment"));
        writef(os, AnsiColor.DEFAULT, withNewLine("%s"), expandString("", '-', maxLengthName + 85));
        for (Header.HeaderField field : header.getFields()) {
            writef(os, AnsiColor.DEFAULT, withNewLine(
                            "%-" + maxLengthName + "s %-15.15s %-10.10s %-10.10s %-10.10s %-10.10s %-10.10s %-30.30s"),
                    field.getFieldName(), field.getNoOfSymbols(), field.getBitOffset(), field.getBitWidth(),
                    field.getBias(), field.getOffset(), field.getLength(), field.getComment());
        }
        os.write(NEW_LINE);
    }

    /**
     * Writes the color's escape bytes first and then the formatted text as UTF-8, so each piece of
     * text carries its own color, which stays in effect until the next escape.
     */
    private static void writef(OutputStream os, AnsiColor color, String str, Object...values) throws IOException {
        os.write(color.getCode());
        os.write(String.format(str, values).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends c until s reaches the length; a longer s comes back unchanged, e.g. ("", '-', 5)
     * gives "-----".
     */
    private static String expandString(String s, char c, int length) {
        StringBuilder sb = new StringBuilder(s);
        while(sb.length() < length) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Uses the same platform separator as NEW_LINE, so formatted lines and raw line breaks match.
     */
    private static String withNewLine(String s) {
        return s + System.lineSeparator();
    }

    @Getter
    private enum AnsiColor {
        /**
         * SGR codes: 32, 34, 36 and 37 set basic foreground colors, 0 resets all attributes,
         * 38;5;n picks entry n of the 256-color palette, and 37;1 adds the bold or bright
         * attribute to white.
         */
        GREEN("\u001B[32m"), BLUE("\u001B[34m"), CYAN("\u001B[36m"), DEFAULT("\u001B[0m"), DARK_CYAN("\u001B[38;5;36m"),
        BRIGHT_WHITE("\u001B[37;1m"), WHITE("\u001B[37m");


        private final byte[] code;
        AnsiColor(String ansiCode) {
            // Encoded once per constant, so writef writes the stored bytes without converting the
            // string on each call.
            this.code = ansiCode.getBytes(StandardCharsets.UTF_8);
        }
    }
}
