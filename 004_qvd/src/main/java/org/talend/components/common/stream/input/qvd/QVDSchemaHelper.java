/*
 * Builds schema entries for QVD columns, either as plain typed fields or as dual nested records
 * with a nullable numeric field and a nullable string field. Every entry is nullable. It is named
 * by the translated name when one is given and by the QVD name otherwise. It keeps the QVD name as
 * its raw name so that rows can be matched back to entries. The nested dual schemas depend only on
 * the column type and are cached per type.
 */
package org.talend.components.common.stream.input.qvd;

import com.caltenor.libqvd.common.api.model.ConsolidatedType;

import java.util.EnumMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.SchemaProperty;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@RequiredArgsConstructor
public class QVDSchemaHelper {

    public static final String FIELD_NUMERIC = "numeric";

    public static final String FIELD_STRING = "string";

    private final RecordBuilderFactory factory;

    /**
     * Filled lazily through computeIfAbsent, so the same Schema instance is reused for every dual
     * column of a given type.
     */
    private final Map<ConsolidatedType.JavaType, Schema> cachedSchemas = new EnumMap<>(
            ConsolidatedType.JavaType.class);

    private Schema buildDualColumnEntrySchema(final ConsolidatedType.JavaType javaType) {
        // INT is the default for INT, DATE, STRING and UNDEFINED columns. Only DOUBLE and DATETIME
        // switch to DOUBLE, so in dual mode a datetime carries its number as a double while a date
        // carries an int.
        Schema.Type numericType = Schema.Type.INT;
        if (javaType == ConsolidatedType.JavaType.DOUBLE || javaType == ConsolidatedType.JavaType.DATETIME) {
            numericType = Schema.Type.DOUBLE;
        }

        Schema.Entry numericEntrySchema = factory.newEntryBuilder().withName(FIELD_NUMERIC).withType(numericType)
                .withNullable(true).build();

        Schema.Entry stringEntrySchema = factory.newEntryBuilder().withName(FIELD_STRING).withType(Schema.Type.STRING)
                .withNullable(true).build();

        return factory.newSchemaBuilder(Schema.Type.RECORD).withEntry(numericEntrySchema)
                .withEntry(stringEntrySchema)
                .build();
    }

    public Schema.Entry buildDualColumnEntry(final ConsolidatedType.JavaType javaType, final String qvdName,
            final String tckName) {
        Schema dualSchema = cachedSchemas.computeIfAbsent(javaType, this::buildDualColumnEntrySchema);

        return this.factory.newEntryBuilder()
                .withName(tckName != null ? tckName : qvdName)
                .withRawName(qvdName)
                .withNullable(true)
                .withType(Schema.Type.RECORD)
                .withElementSchema(dualSchema)
                .build();
    }

    public Schema.Entry buildColumnEntry(final ConsolidatedType.JavaType javaType, final String qvdName,
            final String tckName) {
        Schema.Entry.Builder entryBuilder = this.factory.newEntryBuilder()
                .withName(tckName != null ? tckName : qvdName)
                .withRawName(qvdName)
                .withNullable(true);

        switch (javaType) {
        case INT:
            entryBuilder.withType(Schema.Type.INT);
            break;
        case DOUBLE:
            entryBuilder.withType(Schema.Type.DOUBLE);
            break;
        case DATE:
            // Dates and timestamps share the DATETIME type and differ only in logical type.
            entryBuilder.withType(Schema.Type.DATETIME).withLogicalType(SchemaProperty.LogicalType.DATE);
            break;
        case DATETIME:
            entryBuilder.withType(Schema.Type.DATETIME).withLogicalType(SchemaProperty.LogicalType.TIMESTAMP);
            break;
        case STRING:
        // Undefined columns are declared as strings, matching the text value written for them.
        case UNDEFINED:
            entryBuilder.withType(Schema.Type.STRING);
            break;
        }

        return entryBuilder.build();
    }

}
