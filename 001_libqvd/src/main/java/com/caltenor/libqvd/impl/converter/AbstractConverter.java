package com.caltenor.libqvd.impl.converter;

import com.caltenor.libqvd.api.QVDConverter;
import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.service.I18n;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * An abstract class that implements common logic for all the converters 
 */
public abstract class AbstractConverter implements QVDConverter {

	/**
	 * Set once by each subclass constructor through setReader; every row and header lookup goes
	 * through it.
	 */
	private QVDReader reader;
	/**
	 * Stored by convertRows before any row is written, because getSymbolValue reads the as-dual
	 * flag from it.
	 */
	private QVDConverter.QVDConverterConfiguration configuration;
	
	/**
	 * The QVD reader to be set 
	 * @param reader the reader
	 */
	protected void setReader(QVDReader reader) {
		this.reader = reader;
	}

	/**
	 * The records to transform.
	 * It will use in order below the options of the {@link QVDConverter.QVDConverterConfiguration} :
	 * <ul>
	 *     <li>pick only the records at indexes between the list of {@link QVDConverter.QVDConverterConfiguration#getIndexes()}
	 *     <li>if both tail and top are used, only transform {@link QVDConverter.QVDConverterConfiguration#getTop()} top records and the {@link QVDConverter.QVDConverterConfiguration#getTail()} last records
	 *     <li>if only top is used, only transform the top records
	 *     <li>if only tail is used, only transform the last records
	 *     <li>otherwise transform all the records
	 * </ul>
	 */
	@Override
	public void convertRows(OutputStream os, QVDConverterConfiguration qvdConverterConfiguration) throws IOException {
		this.configuration = qvdConverterConfiguration;
		// A non-empty index list takes precedence, so top and tail are ignored whenever indexes
		// are given.
		if(!qvdConverterConfiguration.getIndexes().isEmpty()) {
			this.convertRows(os, streamForIndexes(qvdConverterConfiguration.getIndexes()));
		} else if(qvdConverterConfiguration.getTop() > 0 && qvdConverterConfiguration.getTail() > 0) {
			this.convertRows(os, qvdConverterConfiguration.getTop(), qvdConverterConfiguration.getTail());
		} else if(qvdConverterConfiguration.getTop() > 0) {
			this.convertTopRows(os, qvdConverterConfiguration.getTop());
		} else if(qvdConverterConfiguration.getTail() > 0) {
			this.convertTailRows(os, qvdConverterConfiguration.getTail());
		} else {
			this.convertAllRows(os);
		}
	}

	/**
	 * The internal method that writes the records on the output stream for the supplier provider
	 *
	 * @param os         the destination output stream
	 * @param supplier   the supplier of stream of rows
	 * @throws IOException signals that an I/O exception occurred
	 */
	protected abstract void convertRows(OutputStream os, Supplier<Stream<Row>> supplier) throws IOException;

	/**
	 * @return the reader
	 */
	protected QVDReader getReader() {
		return this.reader;
	}

	/**
	 * Creates a supplier that will return a stream of rows for a list of indexes
	 *
	 * @param indexes the list of indexes
	 * @return a supplier of row stream
	 */
	private Supplier<Stream<Row>> streamForIndexes(List<Integer> indexes) {
		// Sorts the caller's list in place, so rows come out in ascending index order; duplicate
		// indexes stay and are emitted again.
		Collections.sort(indexes);
		return () -> indexes.stream().map(i -> {
			try {
				return getReader().getRow(i);
			} catch (IOException e) {
				// The row index goes into the message so the failing record can be identified; the
				// unchecked exception lets the failure leave the stream lambda.
				throw new QvdException(I18n.message("com.caltenor.libqvd.impl.converter.AbstractConverter.get_row_exception", i, e.getMessage()), e);
			}
		});
	}

	/**
	 * Creates a supplier that will return a stream of all rows
	 *
	 * @return a supplier of row stream
	 */
	private Supplier<Stream<Row>> streamForAll() {
		// The stream is only built when the supplier is called, not when the supplier is created.
		return () -> StreamSupport.stream(Spliterators.spliteratorUnknownSize(getReader().getRowIterator(), Spliterator.ORDERED), false);
	}

	/**
	 * Creates a supplier that will return a stream of the top rows
	 *
	 * @param top the number of rows to pick from the top
	 * @return a supplier of row stream
	 */
	private Supplier<Stream<Row>> streamForTop(int top) {
		return () -> streamForAll().get().limit(top);
	}

	/**
	 * Creates a supplier that will return a stream of the tail rows
	 *
	 * @param tail the number of rows to pick from the tail
	 * @return a supplier of row stream
	 */
	private Supplier<Stream<Row>> streamForTail(int tail) {
		// Checked when the supplier is created, so a too-large tail fails before any row is
		// written. A tail equal to the record count is allowed.
		if(tail > getReader().getHeader().getNoOfRecords()) {
			throw new IllegalArgumentException(
					I18n.message("com.caltenor.libqvd.impl.converter.AbstractConverter.tail_greater_than_nbrecords", reader.getHeader().getNoOfRecords(), tail));
		}
		// Example: with 10 records and a tail of 3, first is 7 and rows 7, 8 and 9 are read.
		int first = (int) getReader().getHeader().getNoOfRecords() - tail;
		return () -> IntStream.range(first, (int) getReader().getHeader().getNoOfRecords()).mapToObj(i -> {
			try {
				return getReader().getRow(i);
			} catch (IOException e) {
				throw new QvdException(e);
			}
		});
	}

	/**
	 * Creates a supplier that will return a stream of the top and tail rows
	 *
	 * @param top  the number of rows to pick from the top
	 * @param tail the number of rows to pick from the tail
	 * @return a supplier of row stream
	 */
	private Supplier<Stream<Row>> streamForTopTail(int top, int tail) {
		// The tail check runs only when this supplier is called, because streamForTail is invoked
		// inside the lambda.
		return () -> Stream.concat(streamForTop(top).get(), streamForTail(tail).get());
	}

	private void convertAllRows(OutputStream os) throws IOException {
		this.convertRows(os, streamForAll());
	}

	private void convertTopRows(OutputStream os, int top) throws IOException {
		this.convertRows(os, streamForTop(top));
	}

	private void convertTailRows(OutputStream os, int tail) throws IOException {
		this.convertRows(os, streamForTail(tail));
	}

	private void convertRows(OutputStream os, int top, int tail) throws IOException {
		this.convertRows(os, streamForTopTail(top, tail));
	}

	/**
	 * Utility method to get the value of a field entry of a row
	 *
	 * @param row       the row
	 * @param fieldName the name of the field to get the entry value
	 * @return the value of the entry if available, otherwise empty string
	 */
	protected String getSymbolValue(Row row, String fieldName) {
		// Only the first entry with this name is used. A missing field gives an empty string
		// instead of failing.
		Optional<Row.Entry> optFirstEntryByName = row.getFirstEntryByName(fieldName);
		if(optFirstEntryByName.isEmpty()) {
			return "";
		} else {
			String value;
			// This relies on convertRows having stored the configuration first.
			if (configuration.isAsDual()) {
				AbstractSymbol<?> symbol = row.getSymbol(optFirstEntryByName.get());
				value = symbol.dualAsString();
			} else {
				Object v = row.get(optFirstEntryByName.get());
				value = String.valueOf(v);
			}
			return value;
		}
	}
}
