// Stand-in for the component framework's record builder factory, which the host hands in: the
// framework is not part of this project.
package org.talend.sdk.component.api.service.record;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public class RecordBuilderFactory {

    public Schema.Builder newSchemaBuilder(final Schema.Type type) {
        return new Schema.Builder(type);
    }

    public Schema.Entry.Builder newEntryBuilder() {
        return Schema.Entry.builder();
    }

    public Record.Builder newRecordBuilder(final Schema schema) {
        return new Record.Builder(schema);
    }
}
