/*
 * Records which data types a field may still be: all six flags start true, and each updateNot…
 * call clears one flag plus the narrower flags that depend on it. getType reduces the remaining
 * flags to a single JavaType. toTags writes them as the "$"-prefixed strings that
 * Header.HeaderField parses back into a ConsolidatedType.
 */
package com.caltenor.libqvd.common.api.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Data structure to move minimal info about the main data-types involved (Double vs String, Timestamps).
 *
 * <p>This is not used to write the QVD Header XML.
 * <p>Still is included into HeaderField for JSON serialization.
 * Check: {@link com.caltenor.libqvd.common.api.model.Header.HeaderField#getConsolidatedType()}
 */
@Slf4j
@Getter
@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@JsonPropertyOrder(alphabetic = true)
public class ConsolidatedType implements Serializable {

  /**
   * UNDEFINED also maps to String.class, so getJavaClass alone cannot tell it apart from STRING.
   */
  public enum JavaType {
    STRING(String.class),
    INT(Integer.class),
    DOUBLE(Double.class),
    DATE(LocalDate.class),
    DATETIME(LocalDateTime.class),
    UNDEFINED(String.class);

    private final Class<?> clazz;
    JavaType(Class<?> clazz) {
      this.clazz = clazz;
    }

    public Class<?> getJavaClass() {
      return clazz;
    }

    @Override
    public String toString() {
      return clazz.toString();
    }
  };

  /**
   * These strings are written by toTags and matched exactly by HeaderField when it rebuilds a type
   * from a field's tags.
   */
  public enum FieldTag {
    NUMERIC("$numeric"),
    INTEGER("$integer"),
    DATE("$date"),
    TIMESTAMP("$timestamp"),
    TEXT("$text"),
    ASCII("$ascii");

    @Getter
    private final String tag;
    FieldTag(String tag) {
      this.tag = tag;
    }
  };

  // Now anything defaults "true" and cumulatively invalidated

  private boolean isNumeric;
  private boolean isInteger;
  private boolean isDate;
  private boolean isTimestamp;
  private boolean isText;
  private boolean isAscii;

  public ConsolidatedType() {
    isNumeric = true;
    isInteger = true;
    isDate = true;
    isTimestamp = true;
    isText = true;
    isAscii = true;
  }

  /**
   * Clearing numeric also clears integer, timestamp and date, which toTags only emits under
   * numeric; text and ASCII are left as they are.
   */
  public ConsolidatedType updateNotNumeric() {
    isNumeric = false;
    isInteger = false;
    isTimestamp = false;
    isDate = false;
    return this;
  }

  /**
   * A date must also be an integer, so date is cleared here, while timestamp survives as a
   * non-integer numeric.
   */
  public ConsolidatedType updateNotInteger() {
    isInteger = false;
    isDate = false;
    return this;
  }

  public ConsolidatedType updateNotDate() {
    isDate = false;
    return this;
  }

  public ConsolidatedType updateNotTimestamp() {
    isTimestamp = false;
    isDate = false;
    return this;
  }

  public ConsolidatedType updateNotText() {
    isText = false;
    isAscii = false;
    return this;
  }

  public ConsolidatedType updateNotAscii() {
    isAscii = false;
    return this;
  }

  /**
   * Checks run from the widest case, and text wins over everything, so a fresh instance yields
   * STRING. With text cleared: numeric+timestamp+date gives DATE, numeric+timestamp gives
   * DATETIME, numeric+integer gives INT, numeric alone gives DOUBLE, otherwise UNDEFINED.
   */
  public JavaType getType() {
    if (isText())
      return JavaType.STRING;
    if (isNumeric() && isTimestamp() && isDate())
      return JavaType.DATE;
    if (isNumeric() && isTimestamp())
      return JavaType.DATETIME;
    if (isNumeric() && isInteger())
      return JavaType.INT;
    if (isNumeric())
      return JavaType.DOUBLE;
    return JavaType.UNDEFINED;
  }

  /**
   * Nesting keeps integer and date under numeric, and date under integer, even if the builder set
   * them alone; e.g. updateNotText on a fresh instance gives $numeric, $integer, $date,
   * $timestamp.
   */
  public List<String> toTags() {
    List<String> tags = new ArrayList<>();
    if (isNumeric) {
      tags.add(FieldTag.NUMERIC.getTag());
      if (isInteger) {
        tags.add(FieldTag.INTEGER.getTag());
        if (isDate)
          tags.add(FieldTag.DATE.getTag());
      }
      if (isTimestamp)
        tags.add(FieldTag.TIMESTAMP.getTag());
    }
    if (isText) {
      tags.add(FieldTag.TEXT.getTag());
      if (isAscii)
        tags.add(FieldTag.ASCII.getTag());
    }
    return tags;
  }
}
