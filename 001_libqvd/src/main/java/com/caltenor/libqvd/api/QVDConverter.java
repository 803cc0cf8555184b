package com.caltenor.libqvd.api;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * QVDConverter export the QVD file to any format.
 */
public interface QVDConverter {

    /**
     * Convert QVD file header in the defined format.
     *
     * @param out Output stream to write data to
     * @throws IOException when converting fails due to incorrect destination file or any internal error
     */
    void convertHeader(OutputStream out) throws IOException;

    /**
     * Convert all rows to output stream.
     *
     * @param out    Output stream to write data to
     * @param config options for the rows conversion (dual output, top, tail, indexes)
     * @throws IOException when converting fails due to any internal error
     */
    void convertRows(OutputStream out, QVDConverterConfiguration config) throws IOException;

    /**
     * Lombok generates accessors and a single constructor taking all four fields in declaration
     * order: asDual, top, tail, indexes.
     */
    @Data
    @AllArgsConstructor
    class QVDConverterConfiguration {
        private boolean asDual;
        private int top = 0;
        private int tail = 0;
        private List<Integer> indexes;
    }

}
