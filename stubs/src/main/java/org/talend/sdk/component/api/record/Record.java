// Stand-in for the component framework's record: the framework is not part of this project.
// A record holds the values its builder was given, under the entries of its schema.
package org.talend.sdk.component.api.record;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class Record {

    private final Map<String, Object> values;

    /**
     * The value stored under the entry of that name, or null when none was given.
     */
    public <T> T get(final Class<T> expectedType, final String name) {
        return expectedType.cast(values.get(name));
    }

    @RequiredArgsConstructor
    public static class Builder {

        private final Schema schema;

        private final Map<String, Object> values = new HashMap<>();

        public Builder with(final Schema.Entry entry, final Object value) {
            if (!schema.getEntries().contains(entry)) {
                throw new IllegalArgumentException("No such entry in the record's schema: " + entry.getName());
            }
            values.put(entry.getName(), value);
            return this;
        }

        public Builder withInt(final Schema.Entry entry, final int value) {
            return with(entry, value);
        }

        public Builder withDouble(final Schema.Entry entry, final double value) {
            return with(entry, value);
        }

        public Builder withString(final String name, final String value) {
            return with(schema.getEntry(name), value);
        }

        public Builder withRecord(final Schema.Entry entry, final Record value) {
            return with(entry, value);
        }

        public Record build() {
            return new Record(new HashMap<>(values));
        }
    }
}
