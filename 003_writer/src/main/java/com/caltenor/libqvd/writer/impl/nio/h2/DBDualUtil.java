/*
 * Converts PermanentDual values to and from H2 rows. saveSymbol binds the dual's index as
 * parameter 1 and its value or values as parameters 2 and 3. The to... methods read column 1 as
 * the id and columns 2 and 3 as the values, then build the matching dual subtype.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import com.caltenor.libqvd.writer.impl.nio.PermanentDual;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DBDualUtil {
    @SneakyThrows
    public static void saveSymbol(PermanentDual dual, PreparedStatement symbolStatement) {
        // Uses the dual's own index as the symbol id.
        saveSymbol(dual.getIndex(), dual, symbolStatement);
    }

    /**
     * Picks the setters by the dual's runtime type. A dual of any other type gets only parameter 1
     * bound, and SQLExceptions escape unchecked through SneakyThrows.
     */
    @SneakyThrows
    public static void saveSymbol(int index, PermanentDual dual, PreparedStatement symbolStatement) {
        symbolStatement.setInt(1, index);
        if (dual instanceof PermanentDual.IntPermanentDual) {
            symbolStatement.setInt(2, ((PermanentDual.IntPermanentDual) dual).getValue());
        } else if (dual instanceof PermanentDual.DoublePermanentDual) {
            symbolStatement.setDouble(2, ((PermanentDual.DoublePermanentDual) dual).getValue());
        } else if (dual instanceof PermanentDual.StringPermanentDual) {
            symbolStatement.setString(2, ((PermanentDual.StringPermanentDual) dual).getStringValue());
        } else if (dual instanceof PermanentDual.IntStringPermanentDual) {
            // The combined types put the number in parameter 2 and the text in parameter 3, so
            // their statements need three placeholders.
            symbolStatement.setInt(2, ((PermanentDual.IntStringPermanentDual) dual).getIntValue());
            symbolStatement.setString(3, ((PermanentDual.IntStringPermanentDual) dual).getStringValue());
        } else if (dual instanceof PermanentDual.DoubleStringPermanentDual) {
            symbolStatement.setDouble(2, ((PermanentDual.DoubleStringPermanentDual) dual).getDoubleValue());
            symbolStatement.setString(3, ((PermanentDual.DoubleStringPermanentDual) dual).getStringValue());
        }
    }

    @SneakyThrows
    public static PermanentDual.IntPermanentDual toIntPermanentDual(ResultSet rs) {
        // getObject is cast to Integer and unboxed, so a null column or one the driver returns as
        // another type fails with a runtime exception instead of being converted.
        int id = (int) rs.getObject(1);
        int intValue = (int) rs.getObject(2);
        return new PermanentDual.IntPermanentDual(id, intValue);
    }

    @SneakyThrows
    public static PermanentDual.DoublePermanentDual toDoublePermanentDual(ResultSet rs) {
        int id = (int) rs.getObject(1);
        // The column must come back as a Double, or the cast fails.
        double value = (double) rs.getObject(2);
        return new PermanentDual.DoublePermanentDual(id, value);
    }

    @SneakyThrows
    public static PermanentDual.StringPermanentDual toStringPermanentDual(ResultSet rs) {
        int id = (int) rs.getObject(1);
        String value = (String) rs.getObject(2);
        return new PermanentDual.StringPermanentDual(id, value);
    }

    @SneakyThrows
    public static PermanentDual.IntStringPermanentDual toIntStringPermanentDual(ResultSet rs) {
        int id = (int) rs.getObject(1);
        int intValue = (int) rs.getObject(2);
        // Column 3 must be a String or null, and a null passes through into the dual.
        String stringValue = (String) rs.getObject(3);
        return new PermanentDual.IntStringPermanentDual(id, intValue, stringValue);
    }

    @SneakyThrows
    public static PermanentDual.DoubleStringPermanentDual toDoubleStringPermanentDual(ResultSet rs) {
        int id = (int) rs.getObject(1);
        double doubleValue = (double) rs.getObject(2);
        String stringValue = (String) rs.getObject(3);
        return new PermanentDual.DoubleStringPermanentDual(id, doubleValue, stringValue);
    }
}
