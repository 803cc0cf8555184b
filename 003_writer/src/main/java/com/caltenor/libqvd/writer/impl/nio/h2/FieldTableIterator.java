/*
 * Reads every symbol of one field by running five typed queries one after another: int, double,
 * string, int-string, then double-string. Rows from all five come out as one sequence. Rows are
 * pulled into a shared cache page by page. When a query yields nothing, its statement closes and
 * the next query starts. Once all queries are exhausted, hasNext closes every statement.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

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

@Slf4j
public final class FieldTableIterator implements Iterator<PermanentDual> {

    private static final int PAGE_SIZE = 25_000;

    private final List<Tuple> statements;
    private final Iterator<Tuple> iterator;
    private Tuple current;
    private final List<PermanentDual> cached = new ArrayList<>();
    /**
     * Counts the symbols read so far across all queries and is used as the lower bound of each
     * page.
     */
    private int noOfSymbols = 0;

    @RequiredArgsConstructor
    private static final class Tuple {
        private final PreparedStatement statement;
        private final Function<ResultSet, PermanentDual> function;

        public void close() throws SQLException {
            statement.close();
        }
    }

    FieldTableIterator(H2Access.ConnectionAccess dbAccess, int index) {
        this.statements = new ArrayList<>();
        statements.add(new Tuple(dbAccess.prepareStatement(Sqls.querySelectIntFields(index)), DBDualUtil::toIntPermanentDual));
        statements.add(new Tuple(dbAccess.prepareStatement(Sqls.querySelectDoubleFields(index)), DBDualUtil::toDoublePermanentDual));
        statements.add(new Tuple(dbAccess.prepareStatement(Sqls.querySelectStringFields(index)), DBDualUtil::toStringPermanentDual));
        statements.add(new Tuple(dbAccess.prepareStatement(Sqls.querySelectIntStrFields(index)), DBDualUtil::toIntStringPermanentDual));
        statements.add(new Tuple(dbAccess.prepareStatement(Sqls.querySelectDoubleStrFields(index)), DBDualUtil::toDoubleStringPermanentDual));
        iterator = statements.iterator();
        // Starts with the int query; the list always holds five entries, so this first next cannot
        // fail.
        current = iterator.next();
    }

    @Override
    @SneakyThrows
    public boolean hasNext()  {
        boolean hasNext = hasNext0();
        if (!hasNext) {
            // Closes all statements, including those already closed while advancing, since closing
            // a closed JDBC statement has no effect.
            for (Tuple tuple : statements) {
                tuple.close();
            }
        }
        return hasNext;
    }

    private boolean hasNext0() {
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
        return cached.remove(0);
    }

    @SneakyThrows
    private void readMoreRows() {
        // The loop lets an empty query hand over to the next one within a single call.
        while (current != null && cached.isEmpty()) {
            PreparedStatement stmt = current.statement;
            Function<ResultSet, PermanentDual> function = current.function;
            int from = noOfSymbols;
            // The upper bound is the next multiple of 25,000 above from: from 0 gives 0..25,000,
            // and from 30,000 gives 30,000..50,000.
            int to = (noOfSymbols / PAGE_SIZE + 1) * PAGE_SIZE;
            // Both parameters are bounds on a running count rather than a limit and offset.
            // noOfSymbols is not reset between queries, so each query's bounds continue from the
            // previous query's total.
            stmt.setInt(1, from);
            stmt.setInt(2, to);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    cached.add(function.apply(rs));
                }
            }
            noOfSymbols += cached.size();
            if (cached.isEmpty()) {
                current.close();
                if (iterator.hasNext()) {
                    current = iterator.next();
                } else {
                    current = null;
                }
            }
        }
    }
}
