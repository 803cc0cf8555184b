/*
 * Holds each row's per-field symbol indices and iterates them back for writing.
 */
package com.caltenor.libqvd.writer.impl.nio;

import java.util.Iterator;

public interface RowTable {

    void save(int[] row);

    int getRowCount();

    Iterator<int[]> iterator();

    void finish();

    void close();

}
