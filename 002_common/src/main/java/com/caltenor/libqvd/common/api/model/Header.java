/*
 * Maps the QvdTableHeader XML onto Java objects through JAXB field access, with propOrder fixing
 * the element order when marshalling. Each field entry becomes a nested HeaderField that holds its
 * tags, bit layout and an optional NumberFormat. HeaderField also derives a ConsolidatedType from
 * its tag strings on first request and caches it for JSON output. NumberFormatType lists known
 * number-format type names, while NumberFormat.type itself stays a plain String.
 */
package com.caltenor.libqvd.common.api.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * propOrder lists Java field names, not XML element names; JAXB rejects the class if a bound field
 * is missing from the list or a listed name has no field.
 */
@XmlRootElement(name = "QvdTableHeader")
@XmlType(
        propOrder = {"qvBuildNo", "creatorDoc", "createUtcTime", "sourceCreateUtcTime",
                "sourceFileUtcTime", "sourceFileSize", "staleUtcTime", "tableName", "fields",
                "compression", "recordByteSize", "noOfRecords", "offset", "length", "lineage",
                "comment", "encryptionInfo", "tableTags", "profilingData"})
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@ToString
@JsonPropertyOrder(alphabetic = true)
public class Header implements Serializable {

    @XmlElement(name = "TableName")
    private String tableName;

    @XmlElement(name = "Comment")
    private String comment;

    @XmlElement(name = "SourceCreateUtcTime")
    private String sourceCreateUtcTime;

    @XmlElement(name = "SourceFileUtcTime")
    private String sourceFileUtcTime;

    @XmlElement(name = "CreateUtcTime")
    private String createUtcTime;

    @XmlElement(name = "StaleUtcTime")
    private String staleUtcTime;

    @XmlElement(name = "SourceFileSize")
    private String sourceFileSize;

    @XmlElement(name = "CreatorDoc")
    private String creatorDoc;

    // This is a wrapped list: a TableTags element holding one String element per tag.
    @XmlElementWrapper(name = "TableTags")
    @XmlElement(name = "String")
    private List<String> tableTags = new ArrayList<>();

    // Counts, sizes and offsets are primitives, so an absent element leaves them at 0 rather than
    // null.
    @XmlElement(name = "NoOfRecords")
    private long noOfRecords;

    @XmlElement(name = "RecordByteSize")
    private int recordByteSize;

    @XmlElement(name = "Length")
    private long length;

    @XmlElement(name = "Offset")
    private long offset;

    @XmlElement(name = "QvBuildNo")
    private String qvBuildNo;

    @XmlElement(name = "EncryptionInfo")
    private String encryptionInfo;

    @XmlElement(name = "ProfilingData")
    private String profilingData;

    // Each QvdFieldHeader element inside Fields becomes one HeaderField, in document order.
    @XmlElementWrapper(name = "Fields")
    @XmlElement(name = "QvdFieldHeader")
    private List<HeaderField> fields = new ArrayList<>();

    @XmlElement(name = "Compression")
    private String compression;

    @XmlElement(name = "Lineage")
    private String lineage;


    // @Data supplies the accessors, equals and hashCode. Lombok leaves the transient
    // consolidatedType out of equals and hashCode, so two fields with the same data compare equal
    // whether or not the type was built yet.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "QvdFieldHeader")
    @XmlType(propOrder = {"fieldName", "comment", "noOfSymbols", "tags", "bias", "bitOffset",
            "bitWidth", "length", "offset", "numberFormat"})
    @Data
    @JsonPropertyOrder(alphabetic = true)
    public static class HeaderField implements Serializable {

        @XmlElement(name = "FieldName")
        private String fieldName;

        @XmlElement(name = "Comment")
        private String comment;

        @XmlElement(name = "NoOfSymbols")
        private int noOfSymbols;

        // These tag strings, such as "$numeric", are what buildConsolidatedType matches exactly;
        // the list starts empty rather than null.
        @XmlElementWrapper(name = "Tags")
        @XmlElement(name = "String")
        private List<String> tags = new ArrayList<>();

        @XmlElement(name = "Bias")
        private int bias;

        @XmlElement(name = "BitOffset")
        private int bitOffset;

        @XmlElement(name = "BitWidth")
        private int bitWidth;

        @XmlElement(name = "Length")
        private long length;

        @XmlElement(name = "Offset")
        private long offset;

        @XmlElement(name = "NumberFormat")
        private NumberFormat numberFormat;


        /**
         * Returns the updated ConsolidatedType. Builds from current tags if nothing is defined.
         */
        public ConsolidatedType getConsolidatedType() {
            // Once cached, later changes made through setTags are not seen. The transient field
            // comes back null after Java deserialization, so the type is then rebuilt from the
            // tags.
            if (consolidatedType == null) {
                // Lazily built from the field tags
                consolidatedType = buildConsolidatedType();
            }
            return consolidatedType;
        }

        // Arguments follow ConsolidatedType's field order (numeric, integer, date, timestamp,
        // text, ascii), which its all-args constructor takes positionally. Example: tags
        // [$numeric, $integer] set only numeric and integer true, so getType returns INT.
        private ConsolidatedType buildConsolidatedType() {
            return new ConsolidatedType(
                        tags.contains(ConsolidatedType.FieldTag.NUMERIC.getTag()),
                        tags.contains(ConsolidatedType.FieldTag.INTEGER.getTag()),
                        tags.contains(ConsolidatedType.FieldTag.DATE.getTag()),
                        tags.contains(ConsolidatedType.FieldTag.TIMESTAMP.getTag()),
                        tags.contains(ConsolidatedType.FieldTag.TEXT.getTag()),
                        tags.contains(ConsolidatedType.FieldTag.ASCII.getTag())
            );
        }

        /**
         * Not for JAXB serialization, but for JSON writing.
         */
        private transient ConsolidatedType consolidatedType;
    }

    @XmlRootElement(name = "NumberFormat")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"type", "nDec", "useThou", "fmt", "dec", "thou"})
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder(alphabetic = true)
    public static class NumberFormat implements Serializable {

        @XmlElement(name = "Type")
        private String type;

        // The XML element keeps the lowercase name nDec, unlike the other capitalised elements
        // here.
        @XmlElement(name = "nDec")
        private int nDec;

        @XmlElement(name = "UseThou")
        private boolean useThou;

        @XmlElement(name = "Fmt")
        private String fmt;

        @XmlElement(name = "Dec")
        private String dec;

        @XmlElement(name = "Thou")
        private String thou;
    }

    // Each value equals its constant's name; Lombok generates the constructor and getValue.
    @Getter
    @AllArgsConstructor
    public enum NumberFormatType {
        INTEGER("INTEGER"),

        REAL("REAL"),

        FIX("FIX"),

        MONEY("MONEY"),

        INTERVAL("INTERVAL"),

        ASCII("ASCII"),

        DATE("DATE"),

        TIME("TIME"),

        TIMESTAMP("TIMESTAMP"),

        UNKNOWN("UNKNOWN");

        private final String value;
    }
}
