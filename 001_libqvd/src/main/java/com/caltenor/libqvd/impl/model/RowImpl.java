/*
 * Holds one decoded row as a read-only list of symbols, paired with a schema of entries that give
 * each column's name, consolidated type and position. Builder.with adds a symbol and its entry
 * together, so an entry's index always equals its symbol's position. The typed getters find the
 * symbol by that index. They throw IllegalStateException when the entry's type forbids the
 * requested type, return null for a missing value, and otherwise convert the symbol's numeric or
 * string side.
 */
package com.caltenor.libqvd.impl.model;

import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.DataConverter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import static com.caltenor.libqvd.service.I18n.message;

@ToString
public class RowImpl implements Row {

	@SuppressWarnings("JavaDoc")
	@Getter
	private List<AbstractSymbol<? extends Number>> symbols;

	@Getter
	private List<Entry> schema;

	/**
	 * Private, so rows come only from Builder.build; both lists are wrapped so callers cannot
	 * change the row.
	 */
	private RowImpl(List<AbstractSymbol<?>> symbols, List<Entry> schema) {
		this.symbols = Collections.unmodifiableList(symbols);
		this.schema = Collections.unmodifiableList(schema);
	}

	@Override
	@SuppressWarnings("JavaDoc")
	public AbstractSymbol<? extends Number> getSymbol(Row.Entry entry) {
		// Relies on the entry's index matching this row's layout; an entry from a schema with more
		// columns makes List.get throw IndexOutOfBoundsException.
		return symbols.get(entry.getIndex());
	}

	@Override
	public Double getSymbolAsDouble(Entry entry) {
		AbstractSymbol<?> symbol = getSymbol(entry);
		// The type check comes before the null check, so a null value in a non-numeric column
		// still throws rather than returning null.
		if (!entry.getConsolidatedType().isNumeric()) throw new IllegalStateException(message("com.caltenor.libqvd.api.model.Row.cant_get_asType", entry.getName(), "double", symbol.dualAsString(), entry.getConsolidatedType()));
		if (symbol.isNumericNull()) return null;
		return symbol.getNumeric().doubleValue();
	}

	@Override
	public  Integer getSymbolAsInt(Entry entry) {
		AbstractSymbol<?> symbol = getSymbol(entry);
		if (!entry.getConsolidatedType().isInteger()) throw new IllegalStateException(message("com.caltenor.libqvd.api.model.Row.cant_get_asType", entry.getName(), "integer", symbol.dualAsString(), entry.getConsolidatedType()));
		if (symbol.isNumericNull()) return null;
		// Reached only for integer-typed columns; intValue narrows the stored number to an int.
		return symbol.getNumeric().intValue();
	}

	@Override
	public LocalDateTime getSymbolAsLocalDateTime(Entry entry) {
		AbstractSymbol<?> symbol = getSymbol(entry);
		if (!entry.getConsolidatedType().isTimestamp()) throw new IllegalStateException(message("com.caltenor.libqvd.api.model.Row.cant_get_asType", entry.getName(), "timestamp", symbol.dualAsString(), entry.getConsolidatedType()));
		if (symbol.isNumericNull()) return null;
		// The numeric value is passed as a double to DataConverter, which builds the date-time.
		return DataConverter.oleDateToLocalDateTime(symbol.getNumeric().doubleValue());
	}

	@Override
	public LocalDate getSymbolAsLocalDate(Entry entry) {
		AbstractSymbol<?> symbol = getSymbol(entry);
		if (!entry.getConsolidatedType().isTimestamp()) throw new IllegalStateException(message("com.caltenor.libqvd.api.model.Row.cant_get_asType", entry.getName(), "date", symbol.dualAsString(), entry.getConsolidatedType()));
		if (symbol.isNumericNull()) return null;
		LocalDateTime localDateTime = DataConverter.oleDateToLocalDateTime(symbol.getNumeric().doubleValue());
		// Accepts any timestamp column and discards the time-of-day part of the converted value.
		return localDateTime.toLocalDate();
	}
	@Override
	public String getSymbolAsString(Entry entry) {
		AbstractSymbol<?> symbol = getSymbol(entry);
		if (!entry.getConsolidatedType().isText()) throw new IllegalStateException(message("com.caltenor.libqvd.api.model.Row.cant_get_asType", entry.getName(), "text", symbol.dualAsString(), entry.getConsolidatedType()));
		// Text columns read the symbol's string side, not its numeric side.
		if (symbol.isStringNull()) return null;
		return symbol.getString();
	}

	public static class Builder {

		private List<AbstractSymbol<?>> values = new ArrayList<>();

		private List<Entry> schema = new ArrayList<>();

		public Builder with(Header.HeaderField column, AbstractSymbol<?> symbol) {
			values.add(symbol);
			// The index is read before the entry is added, so the first column gets 0 and the
			// second 1, matching their positions in values.
			schema.add(new EntryImpl(column.getFieldName(), column.getConsolidatedType(), schema.size()));
			return this;
		}

		public Row build() {
			return new RowImpl(Collections.unmodifiableList(values), Collections.unmodifiableList(schema));
		}

	}

	@Getter
	@EqualsAndHashCode
	@ToString
	public static class EntryImpl implements Entry {

		private String name;
		private ConsolidatedType consolidatedType;
		/**
		 * Zero-based position of this column's symbol in the row's symbol list.
		 */
		private int index;

		@SuppressWarnings("JavaDoc")
		public EntryImpl(final String name, final ConsolidatedType consolidatedType, final int index) {
			this.name = name;
			this.consolidatedType = consolidatedType;
			this.index = index;
		}

	}

}
