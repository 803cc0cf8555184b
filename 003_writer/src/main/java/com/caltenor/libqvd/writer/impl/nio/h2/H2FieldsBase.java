/*
 * Owns the per-field symbol tables of the H2 store: creates them, batches raw symbol inserts into
 * them, sizes them and hands out iterators over them. The constructor creates five value tables
 * and one mapping table per field index, saveRawSymbol fills them through cached prepared
 * statements and commits whenever a batch runs, and deduplicateSymbols lets the subclass rewrite
 * each column before sizing and iteration. finish closes the cached statements; a save after it
 * prepares new ones.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import static com.caltenor.libqvd.writer.impl.nio.h2.Sqls.*;

import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.writer.impl.nio.PermanentDual;
import com.caltenor.libqvd.writer.impl.nio.h2.H2Access.ConnectionAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class H2FieldsBase {

  private static final String NO_RESULT = "No result";

  protected final ConnectionAccess dbAccess;
  protected final int fieldSize;
  /**
   * Prepared inserts cached first by field index and then by the concrete dual class, so each
   * field and value kind reuses one statement and its batch.
   */
  protected final Map<Integer, Map<Class<? extends PermanentDual>, CountedStatement>>
      symbolStatements = new HashMap<>();

  protected H2FieldsBase(ConnectionAccess dbAccess, int fieldSize) {
    this.dbAccess = dbAccess;
    this.fieldSize = fieldSize;
    // Tables are created for indexes 0 to fieldSize - 1, so a fieldSize of 0 creates none; the raw
    // tables get an empty sequence name, unlike the unique tables built during deduplication.
    for (int i = 0; i < fieldSize; i++) {
      executeStatement(queryCreateIntTable(intFieldTable(i), ""));
      executeStatement(queryCreateDoubleTable(doubFieldTable(i), ""));
      executeStatement(queryCreateStringTable(strFieldTable(i), ""));
      executeStatement(queryCreateIntStringTable(intStrFieldTable(i), ""));
      executeStatement(queryCreateDoubleStringTable(doubStrFieldTable(i), ""));
      executeStatement(queryCreateMappingTable(i));
    }
  }

  /**
   * Columns are deduplicated in index order, and the connection is committed once, after the last
   * column.
   */
  public void deduplicateSymbols() {
    log.info("Deduplicating symbols in DB");
    for (int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++) {
      deduplicateColumn(fieldIndex);
      log.info("Deduplicated column: {}", fieldIndex);
    }
    dbAccess.commit();
  }

  protected abstract void deduplicateColumn(int index);

  /**
   * Sums a symbol count and a byte length over the five value tables of one field, read under
   * their current names, so after deduplicateSymbols it sizes the deduplicated data; SQL errors
   * pass through unchecked.
   */
  @SneakyThrows
  public TableSize countTableSize(int fieldIndex) {
    String intQuery = queryCountNumericFields(intFieldTable(fieldIndex));
    String doubleQuery = queryCountNumericFields(doubFieldTable(fieldIndex));
    String strQuery = queryCountStringFields(strFieldTable(fieldIndex));
    String intStrQuery = queryCountStringFields(intStrFieldTable(fieldIndex));
    String doubleStrQuery = queryCountStringFields(doubStrFieldTable(fieldIndex));
    int cnt = 0;
    long size = 0;
    try (PreparedStatement stmt = dbAccess.prepareStatement(intQuery);
        ResultSet rs = stmt.executeQuery()) {
      // Each count query must return a row; an empty result throws QvdException with NO_RESULT.
      if (!rs.next()) throw new QvdException(NO_RESULT);
      int value = rs.getInt(1);
      cnt += value;
      // Each int costs one byte plus Integer.BYTES, so 10 ints give 10 + 10 * 4 = 50; the long
      // cast keeps the product from overflowing int.
      size += value + (long) value * Integer.BYTES;
    }
    try (PreparedStatement stmt = dbAccess.prepareStatement(doubleQuery);
        ResultSet rs = stmt.executeQuery()) {
      if (!rs.next()) throw new QvdException(NO_RESULT);
      int value = rs.getInt(1);
      cnt += value;
      size += value + (long) value * Double.BYTES;
    }
    try (PreparedStatement stmt = dbAccess.prepareStatement(strQuery);
        ResultSet rs = stmt.executeQuery()) {
      if (!rs.next()) throw new QvdException(NO_RESULT);
      int value = rs.getInt(1);
      // Column 2 supplies the total string length, added whole, and each string adds one byte
      // before it and one delimiter, so 3 strings totalling 12 characters give 3 + 12 + 3 = 18.
      long strSize = rs.getLong(2);
      cnt += value;
      size += value + strSize + value; // delimiters
    }
    try (PreparedStatement stmt = dbAccess.prepareStatement(intStrQuery);
        ResultSet rs = stmt.executeQuery()) {
      if (!rs.next()) throw new QvdException(NO_RESULT);
      int value = rs.getInt(1);
      long strSize = rs.getLong(2);
      cnt += value;
      // Int-string symbols combine both costs: 2 symbols with 5 characters in all give 2 + 2 * 4 +
      // 5 + 2 = 17.
      size += value + (long) value * Integer.BYTES + strSize + value; // delimiters
    }
    try (PreparedStatement stmt = dbAccess.prepareStatement(doubleStrQuery);
        ResultSet rs = stmt.executeQuery()) {
      if (!rs.next()) throw new QvdException(NO_RESULT);
      int value = rs.getInt(1); 
      long strSize = rs.getLong(2);
      cnt += value;
      size += value + (long) value * Double.BYTES + strSize + value; // delimiters
    }
    return new TableSize(size, cnt);
  }

  protected void executeStatement(String query) {
    dbAccess.executeStatement(query);
  }

  /**
   * The deduplication flag must match the one used when the tables were built, because it picks
   * which iterator reads the field.
   */
  public Iterator<PermanentDual> newSymbolIterator(int fieldIndex, boolean enableDeduplication) {
    return enableDeduplication
        ? new FieldTableIterator(dbAccess, fieldIndex)
        : new FieldDuplicatedTableIterator(dbAccess, fieldIndex);
  }

  /**
   * The first save of a field and value kind prepares its insert; any dual class other than the
   * four checked falls through to the double-string insert.
   */
  public void saveRawSymbol(PermanentDual dual, int fieldIndex) {
    CountedStatement statement =
        symbolStatements
            .computeIfAbsent(fieldIndex, index -> new HashMap<>())
            .computeIfAbsent(
                dual.getClass(),
                clazz -> {
                  if (clazz == PermanentDual.IntPermanentDual.class) {
                    return new CountedStatement(dbAccess.prepareStatement(queryInsertInt(fieldIndex)));
                  }
                  if (clazz == PermanentDual.DoublePermanentDual.class) {
                    return new CountedStatement(dbAccess.prepareStatement(queryInsertDouble(fieldIndex)));
                  }
                  if (clazz == PermanentDual.StringPermanentDual.class) {
                    return new CountedStatement(dbAccess.prepareStatement(queryInsertString(fieldIndex)));
                  }
                  if (clazz == PermanentDual.IntStringPermanentDual.class) {
                    return new CountedStatement(dbAccess.prepareStatement(queryInsertIntString(fieldIndex)));
                  }
                  return new CountedStatement(dbAccess.prepareStatement(
                      Sqls.queryInsertDoubleString(fieldIndex)));
                });
    DBDualUtil.saveSymbol(dual, statement.getStatement());
    // When addAndExecuteBatch reports true, the batch has run and the connection is committed, so
    // commits follow the batch size.
    if (statement.addAndExecuteBatch()) {
      dbAccess.commit();
    }
  }

  /**
   * Closes every cached insert and clears the cache, so later saves start with newly prepared
   * statements.
   */
  public void finish() {
    symbolStatements.forEach((fieldIndex, statements) -> statements.values().forEach(CountedStatement::close));
    symbolStatements.clear();
  }

  @Getter
  @RequiredArgsConstructor
  public static class TableSize {
    /**
     * Estimated byte size from countTableSize's formula; noOfSymbols is the summed row count.
     */
    private final long length;
    private final int noOfSymbols;
  }
}
