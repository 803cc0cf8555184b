/*
 * Assigns each distinct value of a field a dense symbol index and keeps one dual table per field,
 * each created by the storage backend. saveDual turns a built value into a permanent dual. It
 * returns the existing index for a repeat and otherwise stores the dual under the next free index.
 * The writer later reads each table back through getSymbolIterator.
 */
package com.caltenor.libqvd.writer.impl.nio;

import com.caltenor.libqvd.common.impl.QVDConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SymbolManager {

    private final Map<Integer, DualTable> dualTables;
    /**
     * The next free symbol index per field, equal to the number of distinct values saved so far.
     */
    private final int[] fieldSizes;

    public SymbolManager(int fieldSize, Storage storage) {
        this.dualTables = new HashMap<>();
        fieldSizes = new int[fieldSize];
        for (int i = 0; i < fieldSize; i++) {
            dualTables.put(i, storage.createSymbolTable(i));
        }
    }

    public int saveDual(int fieldIndex, BuildRow.BuildDual dual) {
        // The candidate index is passed in so a newly stored dual carries the index returned
        // below.
        PermanentDual permanent = dual.toPermanent(fieldSizes[fieldIndex]);
        if (permanent == null) {
            // index used for null values
            return QVDConstants.NULL;
        }

        DualTable dualTable = this.dualTables.get(fieldIndex);
        int index = dualTable.getIfExistedIndex(permanent);
        if (index < 0) {
            dualTable.save(permanent);
            // Returns and then increments, so the first distinct value gets 0 and the second gets
            // 1, while a repeat of the first gets the index found above.
            return fieldSizes[fieldIndex]++;
        } else {
            return index;
        }
    }

    public int noOfSymbols(int fieldIndex) {
        return dualTables.get(fieldIndex).noOfSymbols();
    }

    public long byteSize(int fieldIndex) {
        return dualTables.get(fieldIndex).byteSize();
    }

    public Iterator<PermanentDual> getSymbolIterator(int fieldIndex) {
        return dualTables.get(fieldIndex).getSymbolIterator();
    }

    public void clear() {
        dualTables.values().forEach(DualTable::clear);
    }

    public interface DualTable {

        void save(PermanentDual dual);

        int getIfExistedIndex(PermanentDual dual);

        int noOfSymbols();

        long byteSize();

        void clear();

        Iterator<PermanentDual> getSymbolIterator();
    }

}
