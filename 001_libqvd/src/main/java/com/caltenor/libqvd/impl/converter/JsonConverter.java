package com.caltenor.libqvd.impl.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.service.I18n;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This {@link com.caltenor.libqvd.api.QVDConverter} writes the records and the header in a json text format
 */
public class JsonConverter extends AbstractConverter {

    /**
     * Default constructor
     *
     * @param qvdReader the current {@link QVDReader} to read the header and records
     */
    public JsonConverter(QVDReader qvdReader) {
        super.setReader(qvdReader);
    }

    @Override
    protected void convertRows(OutputStream os, Supplier<Stream<Row>> supplier) throws IOException {
        // All selected rows are collected into memory before serializing, so memory grows with the
        // number of rows.
        List<Row> rows = supplier.get()
                .collect(Collectors.toList());
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // A serialization failure here propagates as an IOException, unwrapped, unlike in
        // convertHeader.
        String json = objectMapper.writeValueAsString(rows);
        os.write(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Output the header in a json format on the output stream
     *
     * @param os           the destination output stream
     */
    @Override
    public void convertHeader(OutputStream os) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            // Failures are rethrown with a localized message and the cause attached.
            String json = objectMapper.writeValueAsString(getReader().getHeader());
            os.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new QvdException(
                    I18n.message("com.caltenor.libqvd.impl.converter.JsonConverter.convertHeader", e.getMessage()), e);
        }
    }
}
