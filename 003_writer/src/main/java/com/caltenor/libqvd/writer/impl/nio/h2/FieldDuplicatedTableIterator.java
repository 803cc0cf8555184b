/*
 * Merges the five typed symbol tables of one field back into a single sequence ordered by id. Each
 * SymbolTable pages its query 25,000 rows at a time into a cache. On every hasNext, the outer
 * iterator picks the table whose cached head carries the next expected id, counting from 0. next
 * reads from the table chosen there, so hasNext must come first. Ids must run 0, 1, 2, … without
 * gaps across the tables: once no table holds the expected id, every table is closed and iteration
 * stops.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.writer.impl.nio.PermanentDual;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

public class FieldDuplicatedTableIterator implements Iterator<PermanentDual> {

    private final List<SymbolTable> tables;
    private SymbolTable currentTable;
    /**
     * This is the id the next returned dual must carry. It starts at 0 and rises by one on each
     * next call.
     */
    private int nextExpectedId = 0;

    public FieldDuplicatedTableIterator(H2Access.ConnectionAccess dbAccess, int fieldIndex) {
        this.tables = new ArrayList<>();
        // List order only breaks ties when two tables hold the same head id, and then the earlier
        // table wins.
        tables.add(new IntSymbolTable(dbAccess, fieldIndex));
        tables.add(new DoubleSymbolTable(dbAccess, fieldIndex));
        tables.add(new StringSymbolTable(dbAccess, fieldIndex));
        tables.add(new IntStringSymbolTable(dbAccess, fieldIndex));
        tables.add(new DoubleStringSymbolTable(dbAccess, fieldIndex));
    }

    @Override
    public boolean hasNext() {
        currentTable = pickCurrentTable();
        if (currentTable == null) {
            // No table holds the expected id, so all statements are closed and the list emptied,
            // which makes later hasNext calls return false.
            tables.forEach(SymbolTable::close);
            tables.clear();
        }
        return currentTable != null;
    }

    @Override
    public PermanentDual next() {
        // currentTable is null if hasNext was not called first or returned false, and then this
        // throws NullPointerException.
        nextExpectedId++;
        return currentTable.next();
    }

    private SymbolTable pickCurrentTable() {
        // Drops tables whose statement closed itself after reading an empty page.
        tables.removeIf(SymbolTable::isClosed);

        for (SymbolTable table : tables) {
            // Calling hasNext may load the next page, so the cache is filled before its head id is
            // compared.
            if (table.hasNext()) {
                if (table.isExpectedDual(nextExpectedId)) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Each subclass only binds one typed, paged query for the field to its DBDualUtil row
     * converter.
     */
    public static final class IntSymbolTable extends SymbolTable {

        public IntSymbolTable(H2Access.ConnectionAccess dbAccess, int fieldIndex) {
            super(dbAccess.prepareStatement(Sqls.querySelectLimitIntFields(fieldIndex)), DBDualUtil::toIntPermanentDual);
        }
    }

    public static final class DoubleSymbolTable extends SymbolTable {

        public DoubleSymbolTable(H2Access.ConnectionAccess dbAccess, int fieldIndex) {
            super(dbAccess.prepareStatement(Sqls.querySelectLimitDoubleFields(fieldIndex)), DBDualUtil::toDoublePermanentDual);
        }
    }

    public static final class StringSymbolTable extends SymbolTable {

        public StringSymbolTable(H2Access.ConnectionAccess dbAccess, int fieldIndex) {
            super(dbAccess.prepareStatement(Sqls.querySelectLimitStringFields(fieldIndex)), DBDualUtil::toStringPermanentDual);
        }
    }

    public static final class IntStringSymbolTable extends SymbolTable {

        public IntStringSymbolTable(H2Access.ConnectionAccess dbAccess, int fieldIndex) {
            super(dbAccess.prepareStatement(Sqls.querySelectLimitIntStrFields(fieldIndex)), DBDualUtil::toIntStringPermanentDual);
        }
    }

    public static final class DoubleStringSymbolTable extends SymbolTable {

        public DoubleStringSymbolTable(H2Access.ConnectionAccess dbAccess, int fieldIndex) {
            super(dbAccess.prepareStatement(Sqls.querySelectLimitDoubleStrFields(fieldIndex)), DBDualUtil::toDoubleStringPermanentDual);
        }
    }

    /**
     * Pages one query's rows into a list and closes the statement once a page comes back empty,
     * which marks the table as finished.
     */
    @Slf4j
    @RequiredArgsConstructor
    public static class SymbolTable implements Iterator<PermanentDual> {

        private static final int PAGE_SIZE = 25_000;

        private final PreparedStatement statement;
        private final Function<ResultSet, PermanentDual> function;
        private final List<PermanentDual> cached = new ArrayList<>();
        private int page = 0;

        @Override
        public boolean hasNext() {
            if (isClosed()) {
                return false;
            }
            if (cached.isEmpty()) {
                readMoreRows();
            }
            return !cached.isEmpty();
        }

        @Override
        public PermanentDual next() {
            if (cached.isEmpty()) {
                throw new NoSuchElementException();
            }
            // remove(0) on an ArrayList shifts the remaining entries, so each call costs time in
            // proportion to the cache size.
            return cached.remove(0);
        }

        private void readMoreRows() {
            // Page n starts at row n × 25,000: page 0 reads rows 0 to 24,999, and page 1 starts at
            // 25,000.
            int offset = page++ * PAGE_SIZE;
            try {
                // Parameter 1 is the limit and parameter 2 the offset, so the query's placeholders
                // must follow that order.
                statement.setInt(1, PAGE_SIZE);
                statement.setInt(2, offset);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        cached.add(function.apply(rs));
                    }
                }
                // An empty page means the query is exhausted, and closing the statement makes
                // isClosed report this table as done.
                if (cached.isEmpty()) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
                throw new QvdException(e);
            }
        }

        public boolean isExpectedDual(int expectedId) {
            // Only the head of the cache is checked, and an empty cache never matches.
            return !cached.isEmpty() && cached.get(0).getIndex() == expectedId;
        }

        @SneakyThrows
        public void close() {
            // The guard makes closing a table that already closed itself after an empty page do
            // nothing further.
            if (!statement.isClosed()) {
                statement.close();
            }
        }

        @SneakyThrows
        private boolean isClosed() {
            return statement.isClosed();
        }
    }
}
