/*
 * Holds the rows and per-field symbol tables of a QVD being written, built only through newState
 * since the constructor is private. The mode picks the row store: a plain in-memory list for
 * MEMORY, otherwise an H2-backed table that needs the header's field count. createSymbolTable
 * gives each field its own table, either a map that keeps one entry per equal symbol or a list
 * that keeps every saved symbol, chosen by the deduplication flag fixed at creation.
 */
package com.caltenor.libqvd.writer.impl.nio.memory;

import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.impl.nio.BaseStorage;
import com.caltenor.libqvd.writer.impl.nio.PermanentDual;
import com.caltenor.libqvd.writer.impl.nio.RowTable;
import com.caltenor.libqvd.writer.impl.nio.SymbolManager;
import com.caltenor.libqvd.writer.impl.nio.h2.H2Access;
import com.caltenor.libqvd.writer.impl.nio.h2.H2Row;
import com.caltenor.libqvd.writer.impl.nio.h2.H2Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InMemoryStorage extends BaseStorage {

    private InMemoryStorage(final Header header,
                            final RowTable rowTable,
                            final boolean enableDeduplication) {
        super(header, rowTable, enableDeduplication);
    }

    public static InMemoryStorage newState(final Header header,
                                           final QVDWriterBuilder.Mode mode,
                                           final boolean enableDeduplication) {
        final RowTable rowTable = createRowTable(mode, header.getFields().size());

        return new InMemoryStorage(header, rowTable, enableDeduplication);
    }

    /**
     * Example: MEMORY with 0 fields gives an ArrayRowTable; any other mode with 0 fields throws
     * QvdException; any other mode with 3 fields gives an H2RowTable sized for 3.
     */
    private static RowTable createRowTable(final QVDWriterBuilder.Mode mode, final int fieldSize) {
        if (mode == QVDWriterBuilder.Mode.MEMORY) {
            return new ArrayRowTable();
        } else if (fieldSize == 0) {
            throw new QvdException("No fields in header. '" + mode.name()
                    + "' mode doesn't support that. Use memory mode.");
        } else {
            return new H2Storage.H2RowTable(new H2Row(new H2Access.ConnectionAccess(), false, fieldSize));
        }
    }

    @Override
    public SymbolManager.DualTable createSymbolTable(final int fieldIndex) {
        // Each call returns a new empty table, so no two fields share symbols.
        return enableDeduplication ? new UniqueDualTable() : new DuplicatedDualTable();
    }

    /**
     * Removes duplicated items
     */
    private static class UniqueDualTable implements SymbolManager.DualTable {
        /**
         * Lookups rely on PermanentDual equality; insertion order keeps the iterator in first-save
         * order.
         */
        private final Map<PermanentDual, PermanentDual> dualTable = new LinkedHashMap<>();

        @Override
        public void save(final PermanentDual dual) {
            // Saving an equal dual keeps the original key but replaces the value, so the iterator
            // yields the first instance while getIfExistedIndex returns the index of the last one
            // saved.
            dualTable.put(dual, dual);
        }

        @Override
        public int getIfExistedIndex(final PermanentDual dual) {
            final PermanentDual cachedValue = dualTable.get(dual);
            // -2 means no equal symbol is stored yet.
            return cachedValue == null ? -2 : cachedValue.getIndex();
        }

        @Override
        public int noOfSymbols() {
            return dualTable.size();
        }

        @Override
        public long byteSize() {
            // Sums over the stored values, one per distinct symbol.
            return dualTable.values().stream()
                    .mapToLong(PermanentDual::calcByteSize)
                    .sum();
        }

        @Override
        public Iterator<PermanentDual> getSymbolIterator() {
            return dualTable.keySet().iterator();
        }

        @Override
        public void clear() {
            dualTable.clear();
        }
    }

    /**
     * Not removes duplicated items
     */
    private static class DuplicatedDualTable implements SymbolManager.DualTable {
        private final List<PermanentDual> dualTable = new ArrayList<>();

        @Override
        public void save(final PermanentDual dual) {
            dualTable.add(dual);
        }

        @Override
        public int getIfExistedIndex(final PermanentDual dual) {
            // Never reports a match, so every saved dual is kept and counted, duplicates included.
            return -2;
        }

        @Override
        public int noOfSymbols() {
            return dualTable.size();
        }

        @Override
        public long byteSize() {
            // Counts each saved dual, so duplicates add to the size.
            return dualTable.stream()
                    .mapToLong(PermanentDual::calcByteSize)
                    .sum();
        }

        @Override
        public Iterator<PermanentDual> getSymbolIterator() {
            return dualTable.iterator();
        }

        @Override
        public void clear() {
            dualTable.clear();
        }
    }

    private static class ArrayRowTable implements RowTable {
        /**
         * Each saved array is stored as is, so changing it after save alters the stored row.
         */
        private final List<int[]> rows = new ArrayList<>();

        @Override
        public void save(final int[] row) {
            rows.add(row);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Iterator<int[]> iterator() {
            return rows.iterator();
        }

        @Override
        public void finish() {
        }

        @Override
        public void close() {
            // Drops all held rows, after which getRowCount returns 0.
            rows.clear();
        }
    }
}
