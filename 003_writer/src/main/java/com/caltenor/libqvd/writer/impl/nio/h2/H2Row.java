/*
 * Stores encoded rows in one H2 table and reads them back in pages. The constructor creates the
 * table for fieldSize columns and prepares one batched insert; saveRow binds the wrapper's counter
 * as the first parameter and the row values after it. Iteration runs on a background reader that
 * queries fixed pages of PAGE_SIZE rows, through the mapping query when deduplication is on.
 * finish closes the insert, and close closes the whole database access.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import static com.caltenor.libqvd.writer.impl.nio.h2.Sqls.*;

import com.caltenor.libqvd.writer.impl.nio.h2.H2Access.ConnectionAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

public class H2Row {

  private final ConnectionAccess dbAccess;
  private final CountedStatement wrapper;
  private final boolean enableDeduplication;
  private final int fieldSize;

  @SneakyThrows
  public H2Row(ConnectionAccess dbAccess, boolean enableDeduplication, int fieldSize) {
    this.dbAccess = dbAccess;
    this.enableDeduplication = enableDeduplication;
    this.fieldSize = fieldSize;
    dbAccess.executeStatement(queryCreateRowTable(fieldSize));
    this.wrapper = new CountedStatement(dbAccess.prepareStatement(queryInsertRawRowTable(fieldSize)));
  }

  @SneakyThrows
  public void saveRow(int[] dbRow) {
    PreparedStatement statement = wrapper.getStatement();
    // With counter 5 and dbRow {7, 3}, the parameters become 5, 7 and 3; dbRow should hold
    // fieldSize values to match the prepared insert.
    statement.setInt(1, wrapper.getCounter());
    for (int i = 0; i < dbRow.length; i++) {
      statement.setInt(i + 2, dbRow[i]);
    }
    if (wrapper.addAndExecuteBatch()) {
      dbAccess.commit();
    }
  }

  public Iterator<int[]> newRowIterator() {
    return enableDeduplication
        ? new ReMappedRowIterator(dbAccess, fieldSize)
        : new RowIterator(dbAccess, fieldSize);
  }

  @SneakyThrows
  public void finish() {
    wrapper.close();
  }

  /**
   * Returns the wrapper's counter, the same value saveRow binds as the row's first parameter.
   */
  public int getRowCount() {
    return wrapper.getCounter();
  }

  public void close() {
    dbAccess.close();
  }

  @Slf4j
  private abstract static class RowTableIterator extends ParallelQueuedIterator<int[]> {

    public static final int PAGE_SIZE = 10000;
    protected final PreparedStatement statement;
    private final int fieldSize;
    private int page = 0;

    private RowTableIterator(ConnectionAccess dbAccess, int fieldSize) {
      // Up to 100 pages can wait in the queue before the reader blocks.
      super(100);
      String query = query(fieldSize);
      log.debug("Rows query: {}", query);
      this.statement = dbAccess.prepareStatement(query);
      this.fieldSize = fieldSize;
      // Started last, because the reader thread calls readNext, which needs statement and
      // fieldSize already set.
      start();
    }

    @Override
    public List<int[]> readNext() throws SQLException {
      // A closed statement yields an empty page, and an empty page ends the iteration.
      if (statement.isClosed()) return Collections.emptyList();
      List<int[]> rows = new ArrayList<>(PAGE_SIZE);
      // Page n binds n * PAGE_SIZE and (n + 1) * PAGE_SIZE: page 0 binds 0 and 10000, page 1 binds
      // 10000 and 20000.
      int from = page++ * PAGE_SIZE;
      int to = page * PAGE_SIZE;
      statement.setInt(1, from);
      statement.setInt(2, to);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          rows.add(readRow(rs));
        }
      }
      return rows;
    }

    private int[] readRow(ResultSet rs) throws SQLException {
      int[] row = new int[fieldSize];
      for (int i = 0; i < row.length; i++) {
        row[i] = rs.getInt(i + 1);
      }
      return row;
    }

    @Override
    public void close() throws Exception {
      // The statement is closed before the executor shuts down.
      this.statement.close();
      super.close();
    }

    /**
     * Called from the constructor before the statement exists, so implementations must not rely on
     * subclass fields.
     */
    abstract String query(int fieldSize);
  }

  private static class RowIterator extends RowTableIterator {

    public RowIterator(ConnectionAccess dbAccess, int fieldSize) {
      super(dbAccess, fieldSize);
    }

    @Override
    protected String query(int fieldSize) {
      return Sqls.querySelectRows(fieldSize);
    }
  }

  private static class ReMappedRowIterator extends RowTableIterator {

    public ReMappedRowIterator(ConnectionAccess dbAccess, int fieldSize) {
      super(dbAccess, fieldSize);
    }

    @Override
    protected String query(int fieldSize) {
      return Sqls.querySelectRowsMapping(fieldSize);
    }
  }
}
