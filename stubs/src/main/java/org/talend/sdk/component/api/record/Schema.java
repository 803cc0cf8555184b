// Stand-in for the component framework's record schema: the framework is not part of this
// project. A schema holds the entries it was built with, in order.
package org.talend.sdk.component.api.record;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class Schema {

    private final Type type;

    private final List<Entry> entries;

    public Stream<Entry> getAllEntries() {
        return entries.stream();
    }

    /**
     * The first entry of that name, or null.
     */
    public Entry getEntry(final String name) {
        return getAllEntries().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
    }

    public enum Type {
        RECORD,
        STRING,
        INT,
        DOUBLE,
        DATETIME
    }

    @RequiredArgsConstructor
    public static class Builder {

        private final Type type;

        private final List<Entry> entries = new ArrayList<>();

        public Builder withEntry(final Entry entry) {
            entries.add(entry);
            return this;
        }

        public Schema build() {
            return new Schema(type, List.copyOf(entries));
        }
    }

    @Getter
    @lombok.Builder(builderClassName = "Builder", setterPrefix = "with")
    public static class Entry {

        private final String name;

        private final String rawName;

        private final Type type;

        private final boolean nullable;

        private final Schema elementSchema;

        private final SchemaProperty.LogicalType logicalType;
    }
}
