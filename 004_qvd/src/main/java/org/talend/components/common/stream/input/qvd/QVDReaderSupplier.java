/*
 * Supplies the reader for QVD content. It accepts only a QVD format configuration and builds a
 * row-to-record converter from that configuration's dual setting. It then wraps the converter in a
 * stream reader along with the direct-buffer flag and the selected columns.
 */
package org.talend.components.common.stream.input.qvd;

import org.talend.components.common.stream.api.input.RecordReader;
import org.talend.components.common.stream.api.input.RecordReaderSupplier;
import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.qvd.QVDReaderConfiguration;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class QVDReaderSupplier implements RecordReaderSupplier {

    /**
     * Get suitable reader for qvd format.
     */
    @Override
    public RecordReader getReader(RecordBuilderFactory factory, ContentFormat config) {
        // Delegates with a null extra parameter, which the three-argument form never reads.
        return getReader(factory, config, null);
    }

    @Override
    public RecordReader getReader(final RecordBuilderFactory factory, final ContentFormat config,
            final Object extraParameter) {
        if (config instanceof QVDReaderConfiguration qvdConfig) {
            QVDRowToRecord qvdRowToRecord = new QVDRowToRecord(factory, qvdConfig.isAsDual());
            return new QVDStreamIOReader(qvdRowToRecord, qvdConfig.isDirectBuffer(), qvdConfig.getSelect());
        }
        throw new IllegalArgumentException("Try to get a qvd-reader with other than qvd-config");
    }

}
