/*
 * Reads a QVD source through a PositionChannel. open() loads the XML header and then, unless only
 * the header is wanted, reads each field's symbol table in file-offset order and notes where the
 * fixed-size row records begin. Each row is read by seeking to its record and pulling bit-packed
 * symbol indexes into a prototype, which may be cached. Those indexes plus each field's bias are
 * then mapped to symbols. The offset-sorted field list and the select filter are shared by symbol
 * loading, prototype extraction and row building, so all three see the same fields in the same
 * order; open() must precede getHeader, getRow or iteration.
 */
package com.caltenor.libqvd.impl.nio;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.api.model.Header.HeaderField;
import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.impl.model.RowImpl;
import com.caltenor.libqvd.impl.nio.cache.QVDRowPrototypeCache;
import com.caltenor.libqvd.impl.nio.header.AbstractXMLHeaderLoader;
import com.caltenor.libqvd.impl.nio.header.ChannelXMLHeaderLoader;
import com.caltenor.libqvd.service.I18n;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

@Slf4j
public class QVDReaderImpl implements QVDReader {
	@Getter
	private Path                                            path;
	private final QVDBufferOperations qvdBufferOperations;
	private PositionChannel channel;
	/**
	 * Decoded symbols for each accepted field; unselected fields have no entry, and the map is
	 * empty in header-only mode.
	 */
	private Map<Header.HeaderField, List<AbstractSymbol<?>>> symbolsMap;
	private List<Header.HeaderField>                          sortedFieldsBySymbolTableOffset;
	private ByteBuffer  rowChunk;           // rowChunk data : data byte array <--> rowChunk binary sample
	/**
	 * Copy of rowChunk's bytes, which getSymbolIndex reads by bit offset.
	 */
	private byte[] rowChunkArray;
	/**
	 * Channel position of row 0, set once every symbol table has been read.
	 */
	private long rowOffset;
	/**
	 * Field names to keep; an empty collection keeps every field, as acceptField shows.
	 */
	private final Collection<String> select;
	@Getter
	private AbstractXMLHeaderLoader xmlHeaderLoader;
	private final boolean                                   closeChannel;
	private final boolean                                   isDirectBuffer;
	private final boolean                                   loadOnlyHeader;
	private final RowLoadMode rowLoadMode;
	private final QVDRowPrototypeCache rowCache;

	/**
	 * Starting at -1 lets row 0 pass the sequential order check.
	 */
	private Integer                                         lastRequestedRowIndex              = -1; // used in sequential mode

	/**
	 * Constructor(QVDReaderBuilder) constructor for QVDReaderBuilder
	 *
	 * @param builder QVDReaderBuilder used to construct QVDReader
	 */
	public QVDReaderImpl(QVDReaderBuilder builder) {

		// ---------------------------
		// open channel from channel or file
		// ---------------------------

		if (builder.getChannel() != null) {
			// When a channel is supplied, path stays null, so close() closes it only if
			// closeChannel is set.
			this.channel = PositionChannel.Builder.from(builder.getChannel());
		} else {
			// Only the path is kept here; the channel is opened later in open().
			this.path = builder.getPath();
		}

		// --------------------------
		// adjust options
		// --------------------------

		this.qvdBufferOperations = new QVDBufferOperations();

		this.rowLoadMode = builder.getRowLoadMode();
		// Prototypes go into a map only when the load mode is cached; otherwise the no-op cache
		// makes every getRow read the channel again.
		this.rowCache = QVDRowPrototypeCache.Factory.create(!rowLoadMode.isCached());
		this.closeChannel = builder.isCloseChannel();
		this.isDirectBuffer = builder.isDirectBuffer();
		this.loadOnlyHeader = builder.isLoadOnlyHeader();
		this.select = Collections.unmodifiableCollection(builder.getSelect());
	}

	/**
	 * intialize the reader (load XML header and binary content)
	 */
	@Override public void open() throws IOException {
		log.debug(
				I18n.message("com.caltenor.libqvd.api.QVDReader.load_with_implmentation", getClass().getName()));

		// A channel built here from the path belongs to the reader, which is why close() closes it
		// whatever closeChannel says.
		if (channel == null && path != null) {
			if (!Files.isRegularFile(path)) {
				throw new IllegalArgumentException(I18n.message("com.caltenor.libqvd.api.QVDReader.open.file_not_found", path));
			}
			this.channel = PositionChannel.Builder.from(path);
		}

		xmlHeaderLoader = new ChannelXMLHeaderLoader(channel);
		xmlHeaderLoader.load();

		loadBinaryContent();

	}

	private void loadBinaryContent() throws IOException {

		// binary content ?
		if (loadOnlyHeader) {
			symbolsMap = Collections.emptyMap();
			return;
		}

		// Sorting by symbol table offset makes the sequential reads in loadSymbols match the table
		// layout in the file.
		sortedFieldsBySymbolTableOffset = new ArrayList<>(getHeader().getFields());
		sortedFieldsBySymbolTableOffset.sort(Comparator.comparingLong(HeaderField::getOffset));

		// load symbol table
		final Map<HeaderField, List<AbstractSymbol<?>>> loadedSymbols = new HashMap<>();
		for (Header.HeaderField field : sortedFieldsBySymbolTableOffset) {
			final List<AbstractSymbol<?>> symbols = loadSymbols(field);
			// A null result marks a field that is not selected; its table was still read past.
			if (symbols == null) {
				continue;
			}
			loadedSymbols.put(field, symbols);
		}
		symbolsMap = Collections.unmodifiableMap(loadedSymbols);

		// rows start right after the symbol tables
		rowOffset = channel.position();

		// allocate buffers
		rowChunk = isDirectBuffer ?
				ByteBuffer.allocateDirect(getHeader().getRecordByteSize()) :
				ByteBuffer.allocate(getHeader().getRecordByteSize());
		rowChunk.order(LITTLE_ENDIAN);
		// getSymbolIndex works on a byte array, so each record is copied out of the buffer into
		// this array.
		rowChunkArray = new byte[rowChunk.capacity()];
		eagerLoading();
	}

	private void eagerLoading() {
		// Only EAGER_CACHED reads every row at open time, which sends each prototype through
		// rowCache.put.
		if(rowLoadMode != RowLoadMode.EAGER_CACHED) {
			return;
		}
		final Iterator<Row> rowIterator = getRowIterator();
		while(rowIterator.hasNext()) {
			rowIterator.next();
		}
	}

	private Long[] loadRowPrototype(int rowIndex , ByteBuffer rowChunk, byte[] rowChunkArray, List<Header.HeaderField> fields) throws IOException {

		// A cache hit returns before the channel and order checks, so cached rows can be fetched
		// again in any order.
		final Optional<Long[]> cache = rowCache.get(rowIndex);
		if(cache.isPresent()) {
			if (log.isTraceEnabled()) {
				log.trace(String.format("Row prototype %s found in cache", rowIndex));
			}
			return cache.get();
		}

		// is channel open?
		if (!channel.isOpen()) {
			throw new IllegalStateException(I18n.message("com.caltenor.libqvd.api.QVDReader.channel_closed", rowIndex));
		}

		// in sequential mode, rows must be requested in increasing order
		if (rowLoadMode.isSequential() && rowIndex <= lastRequestedRowIndex) {
			throw new IllegalArgumentException(
					I18n.message("com.caltenor.libqvd.api.QVDReader.row_index_out_of_order", rowIndex, lastRequestedRowIndex));
		}
		lastRequestedRowIndex = rowIndex;

		// Example: rowOffset 1000, record size 12 and row 3 give 1036; the cast to long keeps the
		// product from overflowing int.
		long position = rowOffset + getHeader().getRecordByteSize() * (long) rowIndex;
		channel.position(position);
		rowChunk.clear();

		channel.read(rowChunk);
		// flip limits reading to the bytes just filled, starting from index 0.
		rowChunk.flip();

		rowChunk.get(rowChunkArray);

		// search row prototype
		final Long[] rowPrototype = new Long[fields.size()];
		int i = 0;
		for (HeaderField field : fields) {
			// Slots are filled only for accepted fields, in sorted order, which is the order
			// buildRow consumes them with its own counter.
			final long index = qvdBufferOperations.getSymbolIndex(rowChunkArray, field.getBitOffset(), field.getBitWidth());
			if (acceptField(field)) {
				rowPrototype[i++] = index;
			}
		}

		if (log.isTraceEnabled()) {
			log.trace(String.format("Row prototype %s loaded", rowIndex));
		}
		rowCache.put(rowIndex, rowPrototype);
		return rowPrototype;
	}

	private List<AbstractSymbol<?>> loadSymbols(HeaderField field) throws IOException {
		// read symbols
		if (log.isDebugEnabled()) {
			log.debug(String.format("Load symbols for field %s...", field.getFieldName()));
		}
		// A field's whole symbol table is read in one buffer sized by its length, cast to int.
		ByteBuffer buffer = isDirectBuffer ?
				ByteBuffer.allocateDirect((int) field.getLength()) :
				ByteBuffer.allocate((int) field.getLength());
		buffer.order(LITTLE_ENDIAN);
		final List<AbstractSymbol<?>> symbols = new ArrayList<>();
		// The table is read even for unselected fields so that the channel moves past it and the
		// next read starts at the next table.
		channel.read(buffer);

		// field not selected, abort
		if (!acceptField(field)) {
			return null;
		}

		buffer.flip();
		// Each getSymbol call consumes one symbol's bytes until the table runs out.
		while (buffer.hasRemaining()) {
			symbols.add(qvdBufferOperations.getSymbol(buffer));
		}
		if (log.isTraceEnabled()) {
			log.debug(String.format("%s symbols loaded for field %s...", symbols.size(), field.getFieldName()));
		}
		return Collections.unmodifiableList(symbols);
	}

	@SneakyThrows
	private Row buildRow(int rowIndex) {

		if(loadOnlyHeader) {
			throw new IllegalStateException(I18n.message("com.caltenor.libqvd.api.QVDReader.only_header_loaded"));
		}
		final Long[] rowPrototype = loadRowPrototype(rowIndex, rowChunk, rowChunkArray, sortedFieldsBySymbolTableOffset);

		final RowImpl.Builder builder = new RowImpl.Builder();
		int i = 0;
		for (Header.HeaderField field : sortedFieldsBySymbolTableOffset) {
			if (!acceptField(field)) {
				continue;
			}
			final List<AbstractSymbol<?>> abstractSymbols = symbolsMap.get(field);
			// The bias shifts the stored index: a stored 0 with bias -2 gives -2, which maps to
			// the NULL symbol.
			final int index = rowPrototype[i++].intValue() + field.getBias();
			final AbstractSymbol<?> symbol;
			// A field with no symbols also yields NULL, whatever index was stored.
			if (index < 0 || abstractSymbols.isEmpty()) {
				symbol = AbstractSymbol.NULL;
			} else {
				symbol = abstractSymbols.get(index);
			}
			builder.with(field, symbol);
		}
		return builder.build();
	}


	/**
	 * Close file or channel
	 */
	@Override public void close() throws Exception {
		// The channel is closed only if the caller asked for it or the reader opened it from a
		// path.
		if ((closeChannel || path != null) && channel != null) {
			channel.close();
			// Replacing the channel rather than setting it to null keeps later calls from hitting
			// a null reference.
			channel = PositionChannel.Builder.silentClosed();
		}
	}

	private boolean acceptField(HeaderField field) {
		return select.isEmpty() || select.contains(field.getFieldName());
	}

	/**
	 * Get the XML header
	 */
	@Override public Header getHeader() {
		// Throws IllegalStateException if open() has not loaded the header yet.
		isOpen();
		return xmlHeaderLoader.getHeader();
	}

	/**
	 * Test if the reader is opened
	 *
	 * @throws IllegalStateException if header has not been loaded
	 */
	protected void isOpen() {
		if (xmlHeaderLoader == null) {
			throw new IllegalStateException(I18n.message("com.caltenor.libqvd.api.QVDReader.header_not_loaded"));
		}
	}

	/**
	 * Get one row in the QVD
	 * @param index index of the row
	 *
	 * @throws IOException throw by the underlying channel
	 */
	@Override public Row getRow(Integer index) throws IOException {
		isOpen();
		if (log.isDebugEnabled()) {
			log.debug(String.format("Get row %s", index));
		}
		return buildRow(index);
	}

	@Override public Iterator<Row> getRowIterator() {
		isOpen();
		// The record count is read once, when the iterator is created.
		final int nbRecords = (int) getHeader().getNoOfRecords();
		return new Iterator<Row>() {
			private int current = 0;

			@Override public boolean hasNext() {
				return current < nbRecords;
			}

			@SneakyThrows
			@Override public Row next() {
				if (current >= nbRecords) {
					throw new NoSuchElementException(I18n.message("com.caltenor.libqvd.api.QVDReader.iterator.noSuchElement"));
				}
				// Rows are requested in ascending order, which meets the sequential mode rule.
				final Row row = getRow(current);
				current++;
				return row;
			}
		};
	}

}// end of QVDReaderImpl
