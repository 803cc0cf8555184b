/*
 * Fills in the header layout once all rows are collected, so it has to run after data collection
 * because it reads symbol counts and the row count from the storage. It stamps the UTC creation
 * time, then gives each field its tags, symbol count, bit width and bit offset within a packed
 * record, byte length and offset in the symbol area, and a number format. Last it sets record byte
 * size, record count, total record length and the offset where records begin.
 */
package com.caltenor.libqvd.writer.impl.nio;

import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.api.model.Header.HeaderField;
import com.caltenor.libqvd.common.api.model.Header.NumberFormat;
import com.caltenor.libqvd.common.api.model.Header.NumberFormatType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class HeaderCalculator {

  private static final DateTimeFormatter DATE_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final Header header;
  private final Storage storage;

  public Header calculateHeader() {

    header.setCreateUtcTime(LocalDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT));

    int bitOffset = 0;
    long offset = 0;

    SymbolManager symbolManager = storage.getSymbolManager();

    List<HeaderField> fields = header.getFields();

    for (int i = 0; i < fields.size(); i++) {
      var field = fields.get(i);

      updateTags(field);

      field.setNoOfSymbols(symbolManager.noOfSymbols(i));

      field.setBitOffset(bitOffset);
      // Width comes from the symbol count minus the bias; for example, 5 symbols with bias 0 gives
      // calculateBitSize(5) = 3.
      int bitWidth = calculateBitSize(field.getNoOfSymbols() - field.getBias());
      field.setBitWidth(bitWidth);
      // Running sums place fields back to back: bit offsets within a record, byte offsets within
      // the symbol area.
      bitOffset += bitWidth;

      long length = symbolManager.byteSize(i);
      field.setLength(length);
      field.setOffset(offset);
      offset += length;

      var numberFormat = createNumberFormat(field);
      field.setNumberFormat(numberFormat);
    }

    // Sum of all field bit widths, rounded up to whole bytes
    header.setRecordByteSize(
        (int) Math.ceil(header.getFields().stream().mapToInt(HeaderField::getBitWidth).sum() / 8.0));
    header.setNoOfRecords(storage.getRowTable().getRowCount());
    // For example, bit widths 3 and 6 sum to 9 bits, which rounds up to 2 bytes, and 10 rows then
    // give a length of 20 bytes.
    header.setLength(header.getRecordByteSize() * header.getNoOfRecords());
    // Set to the total symbol byte length, so the record data starts right after the last field's
    // symbols.
    header.setOffset(offset);

    return header;
  }

  private static NumberFormat createNumberFormat(HeaderField field) {
    var numberFormat = new NumberFormat();

    // Date is checked before timestamp, so a field that qualifies as both gets DATE.
    if (field.getConsolidatedType().isDate()) {
      numberFormat.setType(NumberFormatType.DATE.getValue());
    } else if (field.getConsolidatedType().isTimestamp()) {
      numberFormat.setType(NumberFormatType.TIMESTAMP.getValue());
    } else {
      numberFormat.setType(NumberFormatType.UNKNOWN.getValue());
    }

    numberFormat.setNDec(0);
    numberFormat.setUseThou(false);
    numberFormat.setFmt("");
    numberFormat.setDec("");
    numberFormat.setThou("");

    return numberFormat;
  }

  private static void updateTags(HeaderField field) {
    var tags = field.getConsolidatedType().toTags();
    // Tags from the consolidated type come first and the field's existing tags follow.
    tags.addAll(field.getTags());
    field.setTags(tags);
  }

  /**
   * Returns the bits needed to hold indexes 0 to size-1: size 1 gives 0, 2 gives 1, 256 gives 8
   * and 257 gives 9; size 0 returns 0 directly.
   */
  public static int calculateBitSize(int size) {
    if (size == 0) return 0;

    return 32 - Integer.numberOfLeadingZeros(size - 1);
  }
}
