/*
 * Holds the row being built as a fixed array of BuildDual cells, each pairing an optional number
 * with an optional string. The cells are created once and are cleared and refilled for every row.
 * toPermanentDual passes each cell and its column index to SymbolManager.saveDual and collects the
 * ints that come back, one per column.
 */
package com.caltenor.libqvd.writer.impl.nio;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

public final class BuildRow {

  private final BuildDual[] data;

  public BuildRow(int size) {
    this.data = new BuildDual[size];

    for (int i = 0; i < data.length; i++) {
      this.data[i] = new BuildDual();
    }
  }

  public void clear() {
    for (BuildDual datum : data) {
      datum.clear();
    }
  }

  /**
   * Setting the number leaves the cell's string untouched (and the reverse for setString), so one
   * cell can hold both parts; a null argument clears only that part.
   */
  public void setDouble(int index, Double value) {
    this.data[index].setNumeric(value);
  }

  public void setString(int index, String value) {
    this.data[index].setString(value);
  }

  public void setInteger(int index, Integer value) {
    this.data[index].setNumeric(value);
  }

  public int[] toPermanentDual(SymbolManager symbolManager) {

    int[] row = new int[data.length];

    for (int i = 0; i < data.length; i++) {
      row[i] = symbolManager.saveDual(i, data[i]);
    }

    return row;
  }

  public int size() {
    return data.length;
  }

  public BuildDual get(int index) {
    return data[index];
  }

  @Override
  public String toString() {
    return Arrays.toString(data);
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  @EqualsAndHashCode
  public static final class BuildDual {

    private Number numeric;
    private String string;

    public boolean isNull() {
      return string == null && numeric == null;
    }

    public boolean isNumericNull() {
      return numeric == null;
    }

    public boolean isStringNull() {
      return string == null;
    }

    /**
     * Requires numeric to be non-null. It is true for a fraction, NaN or a value outside int range:
     * 2.5 and 3e9 give true, 3.0 gives false.
     */
    public boolean isDouble() {
      return Double.compare(numeric.doubleValue(), Math.ceil(numeric.doubleValue())) != 0
          || !isInIntRange();
    }

    private boolean isInIntRange() {
      double doubleValue = numeric.doubleValue();
      return Integer.MIN_VALUE <= doubleValue && doubleValue <= Integer.MAX_VALUE;
    }

    /**
     * Requires numeric to be non-null; true for values from 29221 to 65763 inclusive, so 45000
     * gives true and 100 gives false.
     */
    public boolean canBeTimestamp() {
      return 29221.0 <= numeric.doubleValue() && numeric.doubleValue() <= 65763.0;
    }

    @Override
    public String toString() {
      return "(" + numeric + ", " + string + ")";
    }

    public void clear() {
      this.numeric = null;
      this.string = null;
    }

    /**
     * Picks the permanent form from which parts are present: null when both are missing, an int or
     * double form when there is only a number (int only if isDouble is false, so intValue loses
     * nothing), a string form when there is only text, and a combined form when both are set. For
     * example, 3.0 with "3" becomes IntStringPermanentDual holding 3.
     */
    public PermanentDual toPermanent(int id) {
      if (isNull()) {
        return null;
      }

      if (string == null) {
        if (isDouble()) {
          return new PermanentDual.DoublePermanentDual(id, numeric.doubleValue());
        } else {
          return new PermanentDual.IntPermanentDual(id, numeric.intValue());
        }
      }

      if (numeric == null) {
        return new PermanentDual.StringPermanentDual(id, string);
      }

      if (isDouble()) {
        return new PermanentDual.DoubleStringPermanentDual(
            id, numeric.doubleValue(), string);
      } else {
        return new PermanentDual.IntStringPermanentDual(id, numeric.intValue(), string);
      }
    }
  }
}
