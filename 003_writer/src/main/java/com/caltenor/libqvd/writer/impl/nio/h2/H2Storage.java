/*
 * Database-backed storage for the writer: rows go to an H2 row table and each field's symbols to
 * that field's own H2 tables instead of to memory. newState builds the H2Access for the header's
 * fields and wires its row store in. finishDataCollection then commits the raw tables and, when
 * deduplication is on, deduplicates them before any sizing or iteration.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.impl.nio.BaseStorage;
import com.caltenor.libqvd.writer.impl.nio.PermanentDual;
import com.caltenor.libqvd.writer.impl.nio.RowTable;
import com.caltenor.libqvd.writer.impl.nio.SymbolManager;

import java.util.Iterator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@Getter
public class H2Storage extends BaseStorage {

  private final H2Access h2Access;

  @SneakyThrows
  private H2Storage(Header header, RowTable rowTable, H2Access h2Access, boolean enableDeduplication) {
    super(header, rowTable, enableDeduplication);
    this.h2Access = h2Access;
  }

  @Override
  @SneakyThrows
  public void finishDataCollection() {
    super.finishDataCollection();
    // The raw tables are committed before deduplication reads and rewrites them.
    h2Access.commitRawTables();
    if (enableDeduplication) {
      h2Access.getH2Fields().deduplicateSymbols();
    }
  }

  @SneakyThrows
  public static H2Storage newState(Header header, boolean enableDeduplication) {
    // A header without fields is rejected with a message that points to MEMORY mode instead.
    if (header.getFields().isEmpty()) {
      throw new QvdException(
          "No fields in header. '"
              + QVDWriterBuilder.Mode.DB.name()
              + "' mode doesn't support that. Use '"
              + QVDWriterBuilder.Mode.MEMORY.name()
              + "' mode instead.");
    }
    H2Access h2 = new H2Access(header.getFields().size(), enableDeduplication);
    H2Storage.H2RowTable rowTable = new H2Storage.H2RowTable(h2.getH2Row());
    return new H2Storage(header, rowTable, h2, enableDeduplication);
  }

  @Override
  public void close() {
    super.close();
    // The base storage closes first, then the database access.
    h2Access.close();
  }

  @Override
  public SymbolManager.DualTable createSymbolTable(int fieldIndex) {
    return new H2DualTable(fieldIndex);
  }

  @RequiredArgsConstructor
  private class H2DualTable implements SymbolManager.DualTable {

    private final int fieldIndex;

    /**
     * Computed on first use and kept, so it reflects the tables as they stand at that first call;
     * sizing before deduplication would keep the raw counts.
     */
    private H2FieldsBase.TableSize tableSize;

    @Override
    public void save(PermanentDual dual) {
      h2Access.getH2Fields().saveRawSymbol(dual, fieldIndex);
    }

    @Override
    public int getIfExistedIndex(PermanentDual dual) {
      // no in-memory lookup; symbols are stored raw in the database
      return -2;
    }

    private H2FieldsBase.TableSize getTableSize() {
      if (tableSize == null) {
        tableSize = h2Access.getH2Fields().countTableSize(fieldIndex);
      }
      return tableSize;
    }

    @Override
    public int noOfSymbols() {
      return getTableSize().getNoOfSymbols();
    }

    @Override
    public long byteSize() {
      return getTableSize().getLength();
    }

    @Override
    public Iterator<PermanentDual> getSymbolIterator() {
      // Passes the storage's deduplication flag, so the iterator matches how finishDataCollection
      // left the tables.
      return h2Access.getH2Fields().newSymbolIterator(fieldIndex, enableDeduplication);
    }

    @Override
    public void clear() {}
  }

  @RequiredArgsConstructor
  public static class H2RowTable implements RowTable {

    private final H2Row h2Row;

    @Override
    public void save(int[] row) {
      h2Row.saveRow(row);
    }

    @Override
    public int getRowCount() {
      return h2Row.getRowCount();
    }

    @Override
    public Iterator<int[]> iterator() {
      return h2Row.newRowIterator();
    }

    @Override
    public void finish() {
      h2Row.finish();
    }

    @Override
    public void close() {
      h2Row.close();
    }
  }
}
