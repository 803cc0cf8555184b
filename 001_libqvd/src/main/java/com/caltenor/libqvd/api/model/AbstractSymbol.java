package com.caltenor.libqvd.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;

import java.io.Serializable;

import lombok.Setter;
import lombok.ToString;

/**
 * A symbol holds (as per Qlik naming conventions) the possible values that a cell in a QVD data model can take.
 * Depending on its apparent (or "consolidated") datatype, these values are numbers, strings or dual values.
 */
@ToString
public abstract class AbstractSymbol<T extends Number> implements Serializable {

    private static final String NULL_DUAL_VALUE = "<null>";
    public static final AbstractSymbol<Number> NULL = new AbstractSymbol<Number>(null) {

        @Override
        public Number getNumeric() {
            return null;
        }

        @Override
        public String getString() {
            return null;
        }

        @Override
        public Type getType() {
            return Type.NULL;
        }

        @Override
        public String dualAsString() {
            return NULL_DUAL_VALUE;
        }

        @Override
        public ConsolidatedType updateConsolidatedType(ConsolidatedType type) {
            return type;
        }
    };

    protected AbstractSymbol(T numeric) {
        this.numeric = numeric;
    }

    /**
     * Represent the possible types where the dichotomy is string versus numeric.
     */
    public enum Type {
        INT, DOUBLE, STRING, NULL
    }

    /**
     * The type of this symbol.
     *
     * @return the type of this symbol.
     */
    public abstract Type getType();


    /**
     * Updates the given consolidated type with values of this symbol.
     *
     * @param type the consolidated type to be updated.
     * @return the consolidated type combining the given {@link ConsolidatedType} and the values of this
     * {@link AbstractSymbol}
     */
    public abstract ConsolidatedType updateConsolidatedType(ConsolidatedType type);

    /**
     * Convenience method to access the numeric value if it exists.
     *
     * @return the numeric view of this symbol or {@code null}
     */
    public T getNumeric() {
        return numeric;
    }

    /**
     * Returns whether the numeric value as defined as {@code null}.
     *
     * @return whether the numeric value as defined as {@code null}.
     */
    @JsonIgnore
    public boolean isNumericNull() {
        return getNumeric() == null;
    }

    /**
     * Returns whether the string value as defined as {@code null}.
     *
     * @return whether the string value as defined as {@code null}.
     */
    @JsonIgnore
    public boolean isStringNull() {
        return getString() == null;
    }

    /**
     * Convenience method to access the string value if it exists.
     *
     * @return the string value of this symbol or {@code null}
     */
    public String getString() {
        return string;
    }

    /**
     * Returns the string value, or the numeric value as text when there is no string value.
     *
     * @return the string representation of this symbol.
     */
    @JsonIgnore
    public String getAsString() {
        if (!isStringNull()) {
            return getString();
        } else {
            return String.valueOf(getNumeric());
        }
    }

    /**
     * Convenience method to return both the string and numeric views of this symbol,
     * e.g. {@code (null, abc)}
     *
     * @return the string and numeric views of this symbol.
     */
    public String dualAsString() {
        return "(" + getNumeric() + ", " + getString() + ")";
    }

    @Setter
    private String string;
    private T numeric;
}
