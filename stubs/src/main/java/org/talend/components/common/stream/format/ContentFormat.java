// Stand-in for the stream framework's content format type: the framework is not part of this
// project, so this marker only lets a reader configuration be handed to a RecordReaderSupplier.
package org.talend.components.common.stream.format;

public interface ContentFormat {
}
