// Stand-in for the component framework's schema properties: the framework is not part of this
// project.
package org.talend.sdk.component.api.record;

public interface SchemaProperty {

    enum LogicalType {
        DATE,
        TIMESTAMP
    }
}
