package com.caltenor.libqvd.writer.api;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The interface responsible for writing qvd.
 */
public interface QVDWriter {

  /** Initiates the writing with the headers. */
  void init(List<String> headers);

  /** @see QVDWriter#setLocalDate(String, LocalDate) */
  void setInt(String headerName, int value);

  /** @see QVDWriter#setLocalDate(String, LocalDate) */
  void setDouble(String headerName, double value);

  /** @see QVDWriter#setLocalDate(String, LocalDate) */
  void setString(String headerName, String value);

  /** @see QVDWriter#setLocalDate(String, LocalDate) */
  void setLocalDateTime(String headerName, LocalDateTime value);

  /**
   * Sets the value of the current row.
   *
   * @param headerName header name for indexing
   * @param value value
   */
  void setLocalDate(String headerName, LocalDate value);

  /** Creates new row. */
  void newRow();

  /** Saves the fields of the row as proceeds and wraps them. */
  void finishRow();

  /** Writes the whole qvd */
  void write() throws IOException;
}
