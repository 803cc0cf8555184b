/*
 * Reads one QVD input stream into records. read wraps the stream in a channel and builds a library
 * reader that loads rows sequentially with the configured buffer mode and column selection. It
 * then opens that reader and returns an iterator that converts each row lazily. The reader is kept
 * so that close can release it afterwards, and a second read call is refused.
 */
package org.talend.components.common.stream.input.qvd;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.QVDReader.RowLoadMode;
import com.caltenor.libqvd.factory.QVDReaderBuilder;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.sdk.component.api.record.Record;

public class QVDStreamIOReader implements RecordReader {

    private final QVDRowToRecord qvdRowToRecord;

    private final boolean directBuffer;

    private final String[] select;

    private QVDReader reader;

    private boolean closed = false;

    public QVDStreamIOReader(final QVDRowToRecord qvdRowToRecord, final boolean directBuffer,
            final List<String> select) {
        this.qvdRowToRecord = qvdRowToRecord;
        this.directBuffer = directBuffer;
        // The selection list is turned into an array once, the form the builder's withSelect
        // takes.
        this.select = select.toArray(new String[0]);
    }

    @Override
    public Iterator<Record> read(InputStream input) {
        if (this.reader != null) {
            throw new IllegalStateException("A stream has already been provided to this QVD RecordReader.");
        }

        ReadableByteChannel readableByteChannel = Channels.newChannel(input);
        QVDReaderBuilder qvdReaderBuilder = QVDReaderBuilder.create().withChannel(readableByteChannel, false)
                .withDirectBuffer(directBuffer).withRowLoadMode(RowLoadMode.SEQUENTIAL)
                .withSelect(this.select).withLoadOnlyHeader(false);

        try {
            // keep a reference of the reader to close it in close(), once the records are read
            this.reader = qvdReaderBuilder.build();

            reader.open();
            return new QVDToRecordIterator(qvdRowToRecord, reader.getRowIterator());
        } catch (Exception e) {
            // Any failure while building or opening is rethrown unchecked, keeping the cause.
            throw new IllegalStateException("Can't load the QVD stream: " + e.getMessage(), e);
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        // The closed flag makes repeated close calls no-ops, and closing before read does nothing.
        if (!this.closed && reader != null) {
            reader.close();
            this.closed = true;
        }
    }
}
