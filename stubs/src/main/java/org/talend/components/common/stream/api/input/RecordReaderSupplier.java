// Stand-in for the stream framework's reader supplier: the framework is not part of this project.
package org.talend.components.common.stream.api.input;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public interface RecordReaderSupplier {

    RecordReader getReader(RecordBuilderFactory factory, ContentFormat config);

    RecordReader getReader(RecordBuilderFactory factory, ContentFormat config, Object extraParameter);
}
