package org.talend.components.common.stream.format.qvd;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.common.stream.format.ContentFormat;

/**
 * Options of the QVD record reader: dual records, direct buffers, and the fields to read (all of
 * them while the list is empty).
 */
@Data
public class QVDReaderConfiguration implements ContentFormat {

    private boolean asDual;

    private boolean directBuffer;

    private List<String> select = new ArrayList<>();
}
