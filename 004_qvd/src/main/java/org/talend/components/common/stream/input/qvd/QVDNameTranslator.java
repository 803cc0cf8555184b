/*
 * Maps each QVD column name to its TCK column name; a name absent from the map yields null.
 */
package org.talend.components.common.stream.input.qvd;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class QVDNameTranslator implements Serializable {

    private final Map<String, String> qvdNameToTCKName;

    public String getTCKColumnName(final String qvdName) {
        return qvdNameToTCKName.get(qvdName);
    }

}
