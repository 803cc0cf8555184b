/*
 * Keeps the state shared by storages while rows are collected: a map from field name to column
 * position, one reusable BuildRow, the header, a SymbolManager and the RowTable that receives
 * finished rows. The setters write into the BuildRow by column position; finishRow folds each
 * cell's kind into the header field's consolidated type, then turns the row into symbol indexes
 * and saves them. The expected order is newRow, setters and finishRow for each row, then
 * finishDataCollection and close.
 */
package com.caltenor.libqvd.writer.impl.nio;

import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.api.model.Header.HeaderField;
import com.caltenor.libqvd.common.impl.QVDConstants;
import com.caltenor.libqvd.common.impl.QvdException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.Getter;

public abstract class BaseStorage implements Storage {
  @Getter protected final Header header;
  protected final BuildRow row;
  @Getter private final RowTable rowTable;
  @Getter protected final SymbolManager symbolManager;
  protected final Map<String, Integer> headerIndex;
  protected final boolean enableDeduplication;

  protected BaseStorage(Header header, RowTable rowTable, boolean enableDeduplication) {

    List<HeaderField> fields = header.getFields();
    this.header = header;

    this.rowTable = rowTable;
    this.enableDeduplication = enableDeduplication;
    this.row = new BuildRow(fields.size());

    headerIndex = assembleHeaderIndex(fields);
    symbolManager = new SymbolManager(header.getFields().size(), this);
  }

  @Override
  public final int getIndex(String name) {
    // The map is built once in the constructor, so each lookup is a single hash access; a name not
    // passed at initiation throws QvdException.
    var index = headerIndex.get(name);
    if (index != null) return index;

    throw new QvdException("The field wasn't declared during initiation: " + name);
  }

  @Override
  public final void setInt(String name, int value) {
    row.setInteger(getIndex(name), value);
  }

  @Override
  public final void setDouble(String name, double value) {
    row.setDouble(getIndex(name), value);
  }

  @Override
  public final void setString(String name, String value) {
    row.setString(getIndex(name), value);
  }

  @Override
  public final void newRow() {
    // Every cell is reset to null, so a column not set before finishRow is stored as null; without
    // this call, values from the previous row would be saved again.
    row.clear();
  }

  @Override
  public void finishDataCollection() {
    row.clear();
    rowTable.finish();
  }

  @Override
  public void close() {
    rowTable.close();
  }

  @Override
  public final void finishRow() {
    // The header update reads the same BuildRow values that are then converted to symbol indexes.
    updateHeader(row);
    rowTable.save(toPermanentDual());
  }

  protected int[] toPermanentDual() {
    return row.toPermanentDual(symbolManager);
  }

  /**
   * For each column: a fully null cell sets the field's bias to QVDConstants.NULL and skips the
   * type checks; a missing number marks the field not numeric; a fraction or a value outside int
   * range marks it not integer; a number outside the timestamp range marks it not timestamp; a
   * missing string marks it not text. For example, 2.5 with no string marks the field not integer,
   * not timestamp and not text.
   */
  private void updateHeader(BuildRow row) {

    List<HeaderField> fields = header.getFields();

    for (int i = 0; i < row.size(); i++) {
      var field = fields.get(i);
      var dual = row.get(i);

      if (dual.isNull()) {
        field.setBias(QVDConstants.NULL);
        continue;
      }

      if (dual.isNumericNull()) {
        field.getConsolidatedType().updateNotNumeric();
      } else {
        if (dual.isDouble()) {
          field.getConsolidatedType().updateNotInteger();
        }
        if (!dual.canBeTimestamp()) {
          field.getConsolidatedType().updateNotTimestamp();
        }
      }

      if (dual.isStringNull()) {
        field.getConsolidatedType().updateNotText();
      }
    }
  }

  private static Map<String, Integer> assembleHeaderIndex(List<HeaderField> fields) {
    Map<String, Integer> headerIndex = new HashMap<>();
    // A repeated field name overwrites the earlier entry, so the last position with that name
    // wins.
    IntStream.range(0, fields.size())
        .forEach(i -> headerIndex.put(fields.get(i).getFieldName(), i));
    return headerIndex;
  }
}
