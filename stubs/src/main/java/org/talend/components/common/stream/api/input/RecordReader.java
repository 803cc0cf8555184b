// Stand-in for the stream framework's record reader: the framework is not part of this project.
package org.talend.components.common.stream.api.input;

import java.io.InputStream;
import java.util.Iterator;

import org.talend.sdk.component.api.record.Record;

public interface RecordReader {

    Iterator<Record> read(InputStream input);

    void close();
}
