/*
 * Adapts a row iterator into a record iterator. hasNext delegates directly, and each next call
 * converts one row, so records are produced only as the caller advances.
 */
package org.talend.components.common.stream.input.qvd;

import com.caltenor.libqvd.api.model.Row;

import java.util.Iterator;

import org.talend.sdk.component.api.record.Record;

public class QVDToRecordIterator implements Iterator<Record> {

    private QVDRowToRecord qvdRowToRecord;

    private Iterator<Row> rowsIterator;

    public QVDToRecordIterator(QVDRowToRecord qvdRowToRecord, Iterator<Row> rowsIterator) {
        this.rowsIterator = rowsIterator;
        this.qvdRowToRecord = qvdRowToRecord;
    }

    @Override
    public boolean hasNext() {
        return rowsIterator.hasNext();
    }

    @Override
    public Record next() {
        return this.qvdRowToRecord.toRecord(rowsIterator.next());
    }
}
