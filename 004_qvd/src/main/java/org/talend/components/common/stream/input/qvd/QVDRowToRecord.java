/*
 * Converts QVD rows into records. For every row, toRecord builds a record schema from the row's
 * column types and remembers each schema entry under its raw QVD name. It then writes plain typed
 * fields, or in dual mode a nested record per column holding a numeric and a string value. Column
 * names come from the optional translator. The entry map is shared across rows and refreshed on
 * each call, so the build methods rely on the schema having just been resolved for the same row.
 */
package org.talend.components.common.stream.input.qvd;

import static java.util.Optional.ofNullable;
import static org.talend.sdk.component.api.record.Schema.Type.INT;

import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.api.model.Row.Entry;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;
import com.caltenor.libqvd.common.api.model.ConsolidatedType.JavaType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class QVDRowToRecord {

    private final RecordBuilderFactory factory;

    private final QVDSchemaHelper schemaHelper;

    private final boolean asDual;

    private final QVDNameTranslator nameTranslator;

    /**
     * Raw QVD column name to the schema entry built for it, refreshed by every toRecord call and
     * read by both build methods.
     */
    private final Map<String, Schema.Entry> qvdToTckEntryMap = new HashMap<>();

    /**
     * Without a translator every column keeps its QVD name.
     */
    public QVDRowToRecord(final RecordBuilderFactory factory, final boolean asDual) {
        this(factory, asDual, null);
    }

    public QVDRowToRecord(final RecordBuilderFactory factory, final boolean asDual,
            final QVDNameTranslator nameTranslator) {
        this.factory = factory;
        this.schemaHelper = new QVDSchemaHelper(factory);
        this.asDual = asDual;
        this.nameTranslator = nameTranslator;
    }

    /**
     * Process a row in remote dataset to a Record object.
     *
     * @param row a row in data set.
     * @return Record object same as "row".
     */
    public Record toRecord(final Row row) {
        Schema schema = resolveSchema(row);
        // Keyed by raw name because the record name may differ: a column "Sales" translated to
        // "amount" is stored under "Sales", which is what the build loops look up.
        schema.getAllEntries().forEach(entry -> qvdToTckEntryMap.put(entry.getRawName(), entry));
        if (asDual) {
            return buildRecordAsDual(row, schema);
        } else {
            return buildRecord(row, schema);
        }
    }

    /**
     * The schema is rebuilt for each row, with one entry per QVD column in row order. Each entry
     * is a dual nested record or a plain typed field, depending on asDual.
     */
    private Schema resolveSchema(final Row row) {
        Schema.Builder schemaBuilder = this.factory.newSchemaBuilder(Type.RECORD);
        for (Entry qvdEntry : row.getSchema()) {
            final String qvdName = qvdEntry.getName();
            final String columnName = resolveTckName(qvdName);
            final ConsolidatedType.JavaType javaType = qvdEntry.getConsolidatedType().getType();
            Schema.Entry tckEntry;
            if (asDual) {
                tckEntry = schemaHelper.buildDualColumnEntry(javaType, qvdName, columnName);
            } else {
                tckEntry = schemaHelper.buildColumnEntry(javaType, qvdName, columnName);
            }
            schemaBuilder.withEntry(tckEntry);
        }
        return schemaBuilder.build();
    }

    private String resolveTckName(final String qvdName) {
        // Null when there is no translator or the name is unmapped, which makes the schema helper
        // fall back to the QVD name.
        return ofNullable(nameTranslator).map(it -> it.getTCKColumnName(qvdName)).orElse(null);
    }

    private Record buildRecordAsDual(Row qvdEntries, Schema schema) {
        Record.Builder recordBuilder = factory.newRecordBuilder(schema);
        for (Entry qvdEntry : qvdEntries.getSchema()) {
            String qvdName = qvdEntry.getName();
            Schema.Entry currentEntry = qvdToTckEntryMap.get(qvdName);
            Schema dualSchema = currentEntry.getElementSchema();
            // The numeric field's type was fixed by the schema helper: DOUBLE for double and
            // datetime columns, INT otherwise.
            Schema.Entry numericEntry = dualSchema.getEntry(QVDSchemaHelper.FIELD_NUMERIC);

            AbstractSymbol symbol = qvdEntries.getSymbol(qvdEntry);

            Record.Builder dualBuilder = factory.newRecordBuilder(dualSchema);

            // When the symbol has no numeric value the numeric field is not written. The string
            // side is always written, as null when absent.
            if (!symbol.isNumericNull()) {
                if (numericEntry.getType() == INT) {
                    dualBuilder.withInt(numericEntry, symbol.getNumeric().intValue());
                } else {
                    dualBuilder.withDouble(numericEntry, symbol.getNumeric().doubleValue());
                }
            }
            dualBuilder.withString(QVDSchemaHelper.FIELD_STRING, symbol.isStringNull() ? null : symbol.getString());

            recordBuilder.withRecord(currentEntry, dualBuilder.build());
        }
        return recordBuilder.build();
    }

    private Record buildRecord(Row qvdEntries, Schema schema) {
        Record.Builder recordBuilder = factory.newRecordBuilder(schema);
        for (final Entry qvdEntry : qvdEntries.getSchema()) {
            String qvdName = qvdEntry.getName();
            Schema.Entry currentEntry = qvdToTckEntryMap.get(qvdName);
            JavaType javaType = qvdEntry.getConsolidatedType().getType();
            switch (javaType) {
            case STRING:
                recordBuilder.with(currentEntry, qvdEntries.getSymbolAsString(qvdEntry));
                break;
            case INT:
                recordBuilder.with(currentEntry, qvdEntries.getSymbolAsInt(qvdEntry));
                break;
            case DOUBLE:
                recordBuilder.with(currentEntry, qvdEntries.getSymbolAsDouble(qvdEntry));
                break;
            case DATE:
                // A local date becomes the start of that day at UTC offset zero; a null date stays
                // null.
                final LocalDate symbolAsLocalDate = qvdEntries.getSymbolAsLocalDate(qvdEntry);
                recordBuilder.with(currentEntry,
                        symbolAsLocalDate == null ? null : symbolAsLocalDate.atStartOfDay(ZoneOffset.UTC));
                break;
            case DATETIME:
                // Local date-times are taken as UTC wall-clock times, with no shift applied.
                final LocalDateTime symbolAsLocalDateTime = qvdEntries.getSymbolAsLocalDateTime(qvdEntry);
                recordBuilder.with(currentEntry,
                        symbolAsLocalDateTime == null ? null : symbolAsLocalDateTime.atZone(ZoneOffset.UTC));
                break;
            // Undefined columns fall back to the symbol's text form. They stay null only when both
            // the string and numeric sides are null.
            case UNDEFINED:
                // Try to store the str value if defined
                String value = null;
                if (!qvdEntries.getSymbol(qvdEntry).isStringNull() || !qvdEntries.getSymbol(qvdEntry).isNumericNull()) {
                    value = qvdEntries.getSymbol(qvdEntry).getAsString();
                }
                recordBuilder.with(currentEntry, value);
                break;
            }
        }
        return recordBuilder.build();
    }
}
