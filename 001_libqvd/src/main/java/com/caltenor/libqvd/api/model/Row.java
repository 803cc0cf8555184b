package com.caltenor.libqvd.api.model;

import com.caltenor.libqvd.common.api.model.ConsolidatedType;
import com.caltenor.libqvd.service.I18n;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A row is "virtual structure" where QVD data is represented. Its cells (symbols) are typed following Qlik
 * conventions.
 * <p>To reduce the overhead of access, read and cast of the implementations' values, the details of the schema are
 * dependent upon every implementation of this API, because it depends on how the library reads data.
 * Therefore, the best way to access the right cell in the right Symbol object is precisely by using this
 * Row.Entry object.
 *
 * @see AbstractSymbol
 */
public interface Row {

    /**
     * Get the schema for this row.
     *
     * @return the schema for this row.
     */
    List<Entry> getSchema();

    /**
     * Get the symbols corresponding to the QVD fields.
     *
     * @return list of symbols for QVD fields.
     */
    List<AbstractSymbol<? extends Number>> getSymbols();

    /**
     * Get the symbol associated with this schema entry.
     *
     * @param entry a field from the schema
     * @return the symbol associated with this schema entry.
     */
    AbstractSymbol<? extends Number> getSymbol(Entry entry);

    /**
     * Get the {@link AbstractSymbol symbol} value as an {@link Integer integer}.
     *
     * @param entry the schema identifier.
     * @return the cell value as an integer or {@code null} if the symbol value is {@code null}
     */
    Integer getSymbolAsInt(Entry entry);

    /**
     * Get the {@link AbstractSymbol symbol} value as a {@link Double double}.
     *
     * @param entry the schema identifier.
     * @return the cell value as a double or {@code null} if the symbol value is {@code null}
     */
    Double getSymbolAsDouble(Entry entry);

    /**
     * Get the {@link AbstractSymbol symbol} value as a {@link LocalDate date}.
     *
     * @param entry the schema identifier.
     * @return the cell value as a date or {@code null} if the symbol value is {@code null}
     */
    LocalDate getSymbolAsLocalDate(Entry entry);

    /**
     * Get the {@link AbstractSymbol symbol} value as a {@link LocalDateTime timestamp}.
     *
     * @param entry the schema identifier.
     * @return the cell value as a timestamp or {@code null} if the symbol value is {@code null}
     */
    LocalDateTime getSymbolAsLocalDateTime(Entry entry);

    /**
     * Get the {@link AbstractSymbol} value as a {@link String string}.
     *
     * @param entry the schema identifier.
     * @return the cell value as a string or {@code null} if the symbol value is {@code null}
     */
    String getSymbolAsString(Entry entry);

    /**
     * Find entry by name and return the first one, if there is one.
     *
     * @param name Entry name to search for.
     * @return Found entry or empty optional.
     */
    default Optional<Entry> getFirstEntryByName(String name) {
        // Scans in schema order with a case-sensitive match, so with duplicate field names the
        // earliest entry wins. A null name matches nothing, because equals is called on the
        // entry's name.
        for (Entry entry : getSchema()) {
            if (entry.getName().equals(name)) return Optional.of(entry);
        }
        return Optional.empty();
    }

    /**
     * Get {@link AbstractSymbol symbol} value converted to desired Java type.
     *
     * @param entry Schema entry.
     * @return {@link AbstractSymbol symbol} value converted to Java {@link Object}.
     */
    default Object getSymbolValue(Entry entry) {
        ConsolidatedType consolidatedType = entry.getConsolidatedType();
        AbstractSymbol<?> symbol = getSymbol(entry);

        // This identity check against the shared NULL constant must come before the UNDEFINED
        // branch. Otherwise NULL's getAsString would return the text "null", since both its views
        // are null. Other symbols go on to the typed getters.
        if (symbol == AbstractSymbol.NULL) return null;
        // UNDEFINED skips the typed getters. It returns the string value, or the numeric value as
        // text when the string is null, for example "5" for numeric 5.
        if (consolidatedType.getType() == ConsolidatedType.JavaType.UNDEFINED) {
            return symbol.getAsString();
        }

        ConsolidatedType.JavaType javaType = consolidatedType.getType();
        switch (javaType) {
            case STRING:
                return getSymbolAsString(entry);
            case INT:
                return getSymbolAsInt(entry);
            case DOUBLE:
                return getSymbolAsDouble(entry);
            case DATE:
                return getSymbolAsLocalDate(entry);
            case DATETIME:
                return getSymbolAsLocalDateTime(entry);
            // Reached for any JavaType constant other than the five cases above and UNDEFINED. It
            // fails here rather than return a value of the wrong type.
            default:
                throw new IllegalStateException(I18n.message(
                        "com.caltenor.libqvd.api.model.Row.undefined_consolidated_javatype",
                        javaType, consolidatedType));
        }
    }

    /**
     * Get {@link AbstractSymbol symbol} value as any Java {@link Object}, based on the expected type of the QVD schema.
     *
     * @param entry Schema entry.
     * @param <T>   Type of the return object.
     * @return The symbol value.
     */
    default <T> T get(Entry entry) {
        // Unlike getSymbolValue, the NULL symbol is not checked first. For UNDEFINED, a null cell
        // therefore comes back through getAsString rather than as null.
        ConsolidatedType.JavaType type = entry.getConsolidatedType().getType();
        switch (type) {
            case STRING:
                // The casts are unchecked and T is inferred from the caller's target. A mismatched
                // target type fails with ClassCastException at the call site, not here.
                return (T) getSymbolAsString(entry);
            case INT:
                return (T) getSymbolAsInt(entry);
            case DOUBLE:
                return (T) getSymbolAsDouble(entry);
            case DATE:
                return (T) getSymbolAsLocalDate(entry);
            case DATETIME:
                return (T) getSymbolAsLocalDateTime(entry);
            case UNDEFINED:
                AbstractSymbol<?> symbol = getSymbol(entry);
                return (T) symbol.getAsString();
            // The message lists the Java class names of every JavaType constant, joined by ", ".
            default:
                throw new IllegalStateException(I18n.message(
                        "com.caltenor.libqvd.api.model.Row.wrong_expected_type",
                        entry.getName(),
                        Stream.of(ConsolidatedType.JavaType.values())
                                .map(ConsolidatedType.JavaType::getJavaClass)
                                .map(Class::getName)
                                .collect(Collectors.joining(", "))));
        }
    }

    /**
     * An entry for a schema is a field, it has a particular type and an index within its row.
     */
    interface Entry {

        /**
         * The field name of this entry.
         *
         * @return the field name of this entry.
         */
        String getName();

        /**
         * Selects which typed getter getSymbolValue and get use. It must not be null, because both
         * methods dereference it.
         */
        ConsolidatedType getConsolidatedType();

        /**
         * In which position this field is within its row.
         *
         * @return in which position this field is within its row.
         */
        int getIndex();
    }
}
