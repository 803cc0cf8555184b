/*
 * Implements the public writer by gathering row values into a storage backend and then writing the
 * QVD file in one pass. init must be called once before anything else: it builds header fields
 * from the names, tags those listed as keys in the metadata with "$key", and picks H2-backed
 * storage in DB mode or in-memory storage otherwise. Each row is then built with newRow, the set
 * methods and finishRow, with dates and date-times stored as OLE date doubles. write ends data
 * collection, computes the final header, and emits the XML header, the symbols and the row index
 * to the destination channel.
 */
package com.caltenor.libqvd.writer.impl.nio;

import com.caltenor.libqvd.common.api.model.ConsolidatedType;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.DataConverter;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.impl.nio.h2.H2Storage;
import com.caltenor.libqvd.writer.impl.nio.header.ChannelXMLHeaderWriter;
import com.caltenor.libqvd.writer.impl.nio.memory.InMemoryStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class QVDWriterImpl implements QVDWriter {

    /**
     * 8 * 2048 = 16384 bytes; every symbol and record passes through a buffer of this size.
     */
    public static final int BUFFER_SIZE = 8 * 2048;

    private final QVDWriterBuilder.Destination destination;
    private final QVDWriterBuilder.WriterSettings settings;
    private final QVDWriterBuilder.Metadata metadata;

    /**
     * Null until init runs, which is how a second init is detected; the set and row methods call
     * it directly.
     */
    private BaseStorage storage;

    @Override
    public void init(List<String> fieldNames) {
        if (storage != null) {
            throw new QvdException("QVD writer is already initialized");
        }

        List<Header.HeaderField> fields = fieldNames.stream().map(it -> {
            Header.HeaderField field = new Header.HeaderField();
            field.setFieldName(it);
            field.setConsolidatedType(new ConsolidatedType());

            if (metadata.getKeys().contains(it)) {
                // Fields named among the metadata keys get the single tag "$key"; all others get
                // no tags.
                field.setTags(Collections.singletonList("$key"));
            } else {
                field.setTags(Collections.emptyList());
            }

            return field;
        }).collect(Collectors.toList());

        Header header = newHeader();
        header.setTableName(metadata.getTableName());
        header.setCreatorDoc(metadata.getCreatorDoc());
        header.setQvBuildNo(String.valueOf(metadata.getQvBuildNo()));
        header.setFields(fields);

        this.storage = settings.getMode() == QVDWriterBuilder.Mode.DB
                ? H2Storage.newState(header, settings.isEnableDeduplication())
                : InMemoryStorage.newState(header, settings.getMode(), settings.isEnableDeduplication());
    }

    /**
     * Fills the header's descriptive entries with empty strings and the source file size with
     * "-1".
     */
    private static Header newHeader() {
        Header header = new Header();
        header.setSourceCreateUtcTime("");
        header.setSourceFileUtcTime("");
        header.setStaleUtcTime("");
        header.setSourceFileSize("-1");
        header.setCompression("");
        header.setLineage("");
        header.setComment("");
        header.setEncryptionInfo("");
        header.setProfilingData("");
        return header;
    }

    @Override
    public void setInt(String fieldName, int value) {
        storage.setInt(fieldName, value);
    }

    @Override
    public void setDouble(String fieldName, double value) {
        storage.setDouble(fieldName, value);
    }

    @Override
    public void setString(String fieldName, String value) {
        storage.setString(fieldName, value);
    }

    @Override
    public void setLocalDateTime(String fieldName, LocalDateTime value) {
        storage.setDouble(fieldName, DataConverter.localDateTimeToOleDate(value));
    }

    @Override
    public void setLocalDate(String fieldName, LocalDate value) {
        // Fixes the time at midnight, so a date becomes the OLE value for the start of that day.
        storage.setDouble(fieldName, DataConverter.localDateTimeToOleDate(value.atTime(LocalTime.MIDNIGHT)));
    }

    @Override
    public void newRow() {
        storage.newRow();
    }

    @Override
    public void finishRow() {
        storage.finishRow();
    }

    @Override
    public void write() throws IOException {
        log.info("Start writing QVD file: {}", destination);

        // Runs before the header is calculated, so the calculation works from the complete data.
        storage.finishDataCollection();
        log.info("Data collection finished");

        HeaderCalculator headerCalculator = new HeaderCalculator(storage.getHeader(), storage);
        Header header = headerCalculator.calculateHeader();

        try (WritableByteChannel channel = destination.toChannel()) {
            new ChannelXMLHeaderWriter(channel).write(header);
            log.info("Header written");

            ByteBuffer buffer = settings.isDirectBuffer()
                    ? ByteBuffer.allocateDirect(BUFFER_SIZE)
                    : ByteBuffer.allocate(BUFFER_SIZE);
            // Numeric symbol payloads are written in little-endian order through this buffer.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            QVDInternalWriter writer = new QVDInternalWriter(storage, channel, buffer, header);
            writer.writeSymbols();
            log.info("Symbols written");
            // The symbol tables are cleared once written, since the row pass reads only the row
            // table.
            storage.getSymbolManager().clear();
            writer.writeDataIndex();

            log.info("Data index written");
        } finally {
            // Storage is closed even when writing fails, after try-with-resources has closed the
            // channel.
            storage.close();
        }
    }
}
