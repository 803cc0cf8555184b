/*
 * Collects row values field by field and owns the symbol manager and row table. The writer reads
 * these after finishDataCollection, and close releases them.
 */
package com.caltenor.libqvd.writer.impl.nio;

public interface Storage {

    SymbolManager.DualTable createSymbolTable(int fieldIndex);

    SymbolManager getSymbolManager();

    RowTable getRowTable();

    int getIndex(String fieldName);

    void newRow();

    void finishRow();

    void setInt(String fieldName, int value);

    void setDouble(String fieldName, double value);

    void setString(String fieldName, String value);

    void finishDataCollection();

    void close();

}
