/*
 * Builds H2-style SQL text for staging tabular data in a database. A `rows` table holds one INT
 * column per field. Per-field value tables hold int, double or string values, or int/double paired
 * with a string, each keyed by id. `unique` tables receive the distinct values, drawing fresh ids
 * from a sequence default. Mapping tables then record each field id whose value landed under a
 * different unique id. `querySelectRowsMapping` reads rows back with those ids substituted. Every
 * method only formats strings, so the caller runs the statements in order: sequence, tables,
 * inserts, distinct copy, mapping, then reads.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Sqls {


    /**
     * These column lists are pasted verbatim into INSERT and SELECT clauses, so they must keep
     * matching the column names in the CREATE TABLE templates below.
     */
    public static final String D_COLUMNS = "doubleValue";
    public static final String S_COLUMNS = "stringValue";
    public static final String I_S_COLUMNS = "intValue, stringValue";
    public static final String D_S_COLUMNS = "doubleValue, stringValue";
    public static final String I_COLUMNS = "intValue";

    /**
     * Fixed name shared by every row query, so only one row table can exist per schema at a time.
     */
    private static final String T_ROWS = "rows";
    /**
     * Each `%s` takes the field index, e.g. `intFieldTable(3)` gives `int_field_3`, so field
     * tables and their unique and mapping tables pair up by index.
     */
    private static final String T_RAW_I_SYMBOL = "int_field_%s";
    private static final String T_RAW_D_SYMBOL = "doub_field_%s";
    private static final String T_RAW_S_SYMBOL = "str_field_%s";
    private static final String T_RAW_I_S_SYMBOL = "int_str_field_%s";
    private static final String T_RAW_D_S_SYMBOL = "doub_str_field_%s";
    private static final String T_UNIQUE_I_SYMBOL = "int_unique_field_%s";
    private static final String T_UNIQUE_D_SYMBOL = "doub_unique_field_%s";
    private static final String T_UNIQUE_S_SYMBOL = "str_unique_field_%s";
    private static final String T_UNIQUE_I_S_SYMBOL = "int_str_unique_field_%s";
    private static final String T_UNIQUE_D_S_SYMBOL = "doub_str_unique_field_%s";
    private static final String T_SYMBOL_MAPPING = "mapping_%s";

    /**
     * The second `%s` is either empty or a DEFAULT NEXT VALUE clause, so id is either supplied by
     * the insert or drawn from a sequence; the empty case leaves a harmless double space.
     */
    private static final String CREATE_TABLE_INT_SYMBOL = "CREATE TABLE %s (id INT %s PRIMARY KEY, intValue INT)";
    private static final String CREATE_TABLE_DOUBLE_SYMBOL = "CREATE TABLE %s (id INT %s PRIMARY KEY, doubleValue DOUBLE)";
    private static final String CREATE_TABLE_STRING_SYMBOL = "CREATE TABLE %s (id INT %s PRIMARY KEY, stringValue VARCHAR)";
    private static final String CREATE_TABLE_INT_STRING_SYMBOL = "CREATE TABLE %s (id INT %s PRIMARY KEY, intValue INT, stringValue VARCHAR)";
    private static final String CREATE_TABLE_DOUBLE_STRING_SYMBOL = "CREATE TABLE %s (id INT %s PRIMARY KEY, doubleValue DOUBLE, stringValue VARCHAR)";
    /**
     * Every insert binds id explicitly as the first parameter, so these statements do not rely on
     * any sequence default.
     */
    private static final String INSERT_I_SYMBOL = "INSERT INTO %s (id, intValue) VALUES (?, ?)";
    private static final String INSERT_D_SYMBOL = "INSERT INTO %s (id, doubleValue) VALUES (?, ?)";
    private static final String INSERT_S_SYMBOL = "INSERT INTO %s (id, stringValue) VALUES (?, ?)";
    private static final String INSERT_I_S_SYMBOL = "INSERT INTO %s (id, intValue, stringValue) VALUES (?, ?, ?)";
    private static final String INSERT_D_S_SYMBOL = "INSERT INTO %s (id, doubleValue, stringValue) VALUES (?, ?, ?)";

    /**
     * The binary variant also sums the byte length of every string; on an empty table SQL returns
     * NULL for that sum while the count is 0.
     */
    private static final String SELECT_COUNT_UNARY_SYMBOLS = "SELECT count(id) as cnt FROM %s";
    private static final String SELECT_COUNT_BINARY_SYMBOLS = "SELECT count(id) as cnt, sum(OCTET_LENGTH(stringValue)) AS str FROM %s";

    public static String queryCreateRowTable(int fieldSize)
    {
        // For fieldSize 2 this yields `CREATE TABLE rows (id INT PRIMARY KEY, f_0 INT , f_1 INT
        // )`; for 0 only the id column remains.
        return IntStream.range(0, fieldSize).mapToObj(i -> ", f_" + i + " INT ")
                .collect(Collectors.joining("", "CREATE TABLE " + T_ROWS + " (id INT PRIMARY KEY", ")"));
    }

    public static String queryInsertRawRowTable(int fieldSize)
    {
        // For fieldSize 2 the clauses are ` (id, f_0, f_1) ` and ` VALUES ( ?, ?, ?)`: fieldSize+1
        // placeholders, the first binding id and the rest binding fields in index order.
        String placeClause = IntStream.range(0, fieldSize).mapToObj(i -> ", f_" + i).collect(Collectors.joining("", " (id", ") "));
        String valuesClause = IntStream.range(0, fieldSize).mapToObj(it -> ", ?").collect(Collectors.joining("", " VALUES ( ?", ")"));
        return "INSERT INTO " + T_ROWS + placeClause + valuesClause;
    }

    /**
     * The same index must be used when creating, filling and joining a mapping table, since all
     * three go through this name.
     */
    public static String mappingTable( int fieldIndex )
    {
        return String.format(T_SYMBOL_MAPPING, fieldIndex);
    }

    public static String intFieldTable( int fieldIndex )
    {
        return String.format(T_RAW_I_SYMBOL, fieldIndex);
    }

    public static String doubFieldTable( int fieldIndex )
    {
        return String.format(T_RAW_D_SYMBOL, fieldIndex);
    }

    public static String strFieldTable( int fieldIndex )
    {
        return String.format(T_RAW_S_SYMBOL, fieldIndex);
    }

    public static String intStrFieldTable( int fieldIndex )
    {
        return String.format(T_RAW_I_S_SYMBOL, fieldIndex);
    }

    public static String doubStrFieldTable( int fieldIndex )
    {
        return String.format(T_RAW_D_S_SYMBOL, fieldIndex);
    }

    public static String intUniqueFieldTable( int fieldIndex )
    {
        return String.format(T_UNIQUE_I_SYMBOL, fieldIndex);
    }

    public static String doubUniqueFieldTable( int fieldIndex )
    {
        return String.format(T_UNIQUE_D_SYMBOL, fieldIndex);
    }

    public static String strUniqueFieldTable( int fieldIndex )
    {
        return String.format(T_UNIQUE_S_SYMBOL, fieldIndex);
    }

    public static String intStrUniqueFieldTable( int fieldIndex )
    {
        return String.format(T_UNIQUE_I_S_SYMBOL, fieldIndex);
    }

    public static String doubStrUniqueFieldTable( int fieldIndex )
    {
        return String.format(T_UNIQUE_D_S_SYMBOL, fieldIndex);
    }

    public static String queryInsertInt( int fieldIndex )
    {
        // The table name comes from `intFieldTable`, so the table must have been created under
        // that same name for the insert to hit it.
        return String.format(INSERT_I_SYMBOL, intFieldTable(fieldIndex));
    }

    public static String queryInsertDouble( int fieldIndex )
    {
        return String.format(INSERT_D_SYMBOL, doubFieldTable(fieldIndex));
    }

    public static String queryInsertString( int fieldIndex )
    {
        return String.format(INSERT_S_SYMBOL, strFieldTable(fieldIndex));
    }

    public static String queryInsertIntString( int fieldIndex )
    {
        return String.format(INSERT_I_S_SYMBOL, intStrFieldTable(fieldIndex));
    }

    public static String queryInsertDoubleString( int fieldIndex )
    {
        return String.format(INSERT_D_S_SYMBOL, doubStrFieldTable(fieldIndex));
    }

    public static String queryInsertDistinct(String uniqueFieldTable, String fieldTable, String columns )
    {
        final String query = "INSERT INTO %s (%s) SELECT DISTINCT %s FROM %s";
        // `columns` fills both the target list and the DISTINCT list, so rows with equal values
        // collapse into one unique row; id is not copied, so the unique table's ids come from its
        // own default, such as a sequence.
        return String.format(query, uniqueFieldTable, columns, columns, fieldTable);
    }

    public static String queryInsertIntMapping(String mappingTable, String fieldTable, String uniqueFieldTable )
    {
        // Pairs each field row with the unique row holding an equal value; `f.id <> d.id` drops
        // pairs whose ids already agree, so only ids that change get mapped. Because SQL equality
        // is never true for NULL, rows with a NULL value get no mapping, and `old_id` being the
        // primary key means each field row may match at most one unique row.
        final String query = "INSERT INTO %s (old_id, new_id) SELECT f.id, d.id FROM %s f JOIN %s d ON f.id <> d.id AND f.intValue = d.intValue ";
        return String.format(query, mappingTable, fieldTable, uniqueFieldTable );
    }

    public static String queryInsertDoubMapping(String mappingTable, String fieldTable, String uniqueFieldTable )
    {
        final String query = "INSERT INTO %s (old_id, new_id) SELECT f.id, d.id FROM %s f JOIN %s d ON f.id <> d.id AND f.doubleValue = d.doubleValue ";
        return String.format(query, mappingTable, fieldTable, uniqueFieldTable );
    }

    public static String queryInsertStrMapping(String mappingTable, String fieldTable, String uniqueFieldTable )
    {
        final String query = "INSERT INTO %s (old_id, new_id) SELECT f.id, d.id FROM %s f JOIN %s d ON f.id <> d.id AND f.stringValue = d.stringValue ";
        return String.format(query, mappingTable, fieldTable, uniqueFieldTable );
    }

    public static String queryInsertIntStrMapping(String mappingTable, String fieldTable, String uniqueFieldTable )
    {
        // A row maps only when both the int and the string are equal, matching how DISTINCT
        // grouped the pair.
        final String query = "INSERT INTO %s (old_id, new_id) SELECT f.id, d.id FROM %s f JOIN %s d ON f.id <> d.id AND f.intValue = d.intValue AND f.stringValue = d.stringValue ";
        return String.format(query, mappingTable, fieldTable, uniqueFieldTable );
    }

    public static String queryInsertDoubStrMapping(String mappingTable, String fieldTable, String uniqueFieldTable )
    {
        final String query = "INSERT INTO %s (old_id, new_id) SELECT f.id, d.id FROM %s f JOIN %s d ON f.id <> d.id AND f.doubleValue = d.doubleValue AND f.stringValue = d.stringValue ";
        return String.format(query, mappingTable, fieldTable, uniqueFieldTable );
    }

    public static String alterTable(String from, String to )
    {
        // Lets a filled table take over another table's name, e.g. after the old one is dropped.
        final String query = "ALTER TABLE %s RENAME TO %s";
        return String.format(query, from, to);
    }

    public static String queryDropTable(String tableName)
    {
        // IF EXISTS keeps this from failing when the table was never created.
        final String query = "DROP TABLE IF EXISTS %s";
        return String.format(query, tableName);
    }

    public static String queryCreateMappingTable(int i) {
        // `old_id` is the primary key, so each original id maps once and the later LEFT JOIN
        // cannot multiply rows.
        final String query = "CREATE TABLE %s (old_id INT PRIMARY KEY, new_id INT)";
        return String.format(query, mappingTable(i));
    }

    public static String queryDropIndex(String id)
    {
        return String.format("DROP INDEX %s", id);
    }

    public static String queryCreateIndex(String id, String tableName, String onValues )
    {
        return String.format("CREATE INDEX %s ON %s (%s)", id, tableName, onValues);
    }

    private static String sequenceDeclaration(String sequenceName )
    {
        String query = "DEFAULT NEXT VALUE FOR %s";
        return String.format(query, sequenceName);
    }

    public static String queryCreateDoubleStringTable(String tableName, String sequenceName) {
        // An empty name gives no default, so every insert must bind id; a null name throws from
        // `isEmpty`.
        String idSequence = sequenceName.isEmpty() ? "" : sequenceDeclaration(sequenceName);
        return String.format(CREATE_TABLE_DOUBLE_STRING_SYMBOL, tableName, idSequence);
    }

    public static String queryCreateIntStringTable(String tableName, String sequenceName) {
        String idSequence = sequenceName.isEmpty() ? "" : sequenceDeclaration(sequenceName);
        return String.format(CREATE_TABLE_INT_STRING_SYMBOL, tableName, idSequence);
    }

    public static String queryCreateStringTable(String tableName, String sequenceName) {
        String idSequence = sequenceName.isEmpty() ? "" : sequenceDeclaration(sequenceName);
        return String.format(CREATE_TABLE_STRING_SYMBOL, tableName, idSequence);
    }

    public static String queryCreateDoubleTable(String tableName, String sequenceName) {
        String idSequence = sequenceName.isEmpty() ? "" : sequenceDeclaration(sequenceName);
        return String.format(CREATE_TABLE_DOUBLE_SYMBOL, tableName, idSequence);
    }

    public static String queryCreateIntTable(String tableName, String sequenceName) {
        String idSequence = sequenceName.isEmpty() ? "" : sequenceDeclaration(sequenceName);
        return String.format(CREATE_TABLE_INT_SYMBOL, tableName, idSequence);
    }

    public static String queryCreateSequence( String sequenceName )
    {
        // Starting at 0 makes the first generated unique id 0.
        return String.format("CREATE SEQUENCE %s START WITH 0", sequenceName);
    }

    public static String queryCountStringFields( String tableName )
    {
        return String.format(SELECT_COUNT_BINARY_SYMBOLS, tableName);
    }

    public static String queryCountNumericFields( String tableName )
    {
        return String.format(SELECT_COUNT_UNARY_SYMBOLS, tableName);
    }

    public static String querySelectRows( int fieldSize )
    {
        // For fieldSize 2 this gives `SELECT f_0, f_1 FROM rows WHERE id >= ? AND id < ? ORDER BY
        // id`; the window is half-open, so consecutive ranges such as [0,100) and [100,200) never
        // overlap, and id itself is not returned.
        String selectClause = IntStream.range(0, fieldSize).mapToObj(i -> "f_" + i).collect(Collectors.joining(", ", " ", " "));
        return "SELECT" + selectClause + "FROM " + T_ROWS + " WHERE id >= ? AND id < ? ORDER BY id";
    }

    // Selects rows with each field id replaced by its mapped id where a mapping exists
    public static String querySelectRowsMapping( int fieldSize )
    {
        // COALESCE keeps the original value when the LEFT JOIN found no mapping; for fieldSize 1
        // the column reads `COALESCE(m0.new_id, r.f_0) AS f_0`, so an id present in `mapping_0` is
        // replaced by its new id.
        String selectClause = IntStream.range(0, fieldSize)
                .mapToObj(i -> String.format("COALESCE(m%s.new_id, r.f_%s) AS f_%s", i, i, i))
                .collect(Collectors.joining(", ", " ", " "));
        // Adds one LEFT JOIN per field with alias m0, m1 and so on, so every mapping table from 0
        // to fieldSize-1 must exist before this runs.
        String leftJoinClauses = IntStream.range(0, fieldSize)
                .mapToObj(i -> String.format("LEFT JOIN %s m%s ON r.f_%s = m%s.old_id", mappingTable(i), i, i, i))
                .collect(Collectors.joining(" ", " ", " "));
        return "SELECT" + selectClause + "FROM " + T_ROWS + " r " + leftJoinClauses + "WHERE r.id >= ? AND r.id < ? ORDER BY r.id";
    }

    private static String querySelectFields(String table, String columns )
    {
        // Uses the same half-open id window as the row queries, so callers can page field tables
        // and rows by the same id ranges.
        String query = "SELECT id, %s FROM %s WHERE id >= ? AND id < ? ORDER BY id";
        return String.format(query, columns, table);
    }

    public static String querySelectIntFields( int index )
    {
        // Each typed select pairs the field table for `index` with its column list; the result
        // starts with id followed by those columns in list order.
        return querySelectFields(intFieldTable(index), I_COLUMNS);
    }

    public static String querySelectDoubleFields( int index )
    {
        return querySelectFields(doubFieldTable(index), D_COLUMNS);
    }

    public static String querySelectStringFields( int index )
    {
        return querySelectFields(strFieldTable(index), S_COLUMNS);
    }

    public static String querySelectIntStrFields( int index )
    {
        return querySelectFields(intStrFieldTable(index), I_S_COLUMNS);
    }

    public static String querySelectDoubleStrFields( int index )
    {
        return querySelectFields(doubStrFieldTable(index), D_S_COLUMNS);
    }

    private static String querySelectLimitFields(String table, String columns )
    {
        // Parameters bind limit first, then offset; limit 100 with offset 200 returns the 201st
        // through 300th rows by id, regardless of gaps in the ids.
        String query = "SELECT id, %s FROM %s ORDER BY id LIMIT ? OFFSET ? ";
        return String.format(query, columns, table);
    }

    public static String querySelectLimitIntFields( int index )
    {
        // Unlike the id-window selects, this pages by position, which still works after ids become
        // sparse.
        return querySelectLimitFields(intFieldTable(index), I_COLUMNS);
    }

    public static String querySelectLimitDoubleFields( int index )
    {
        return querySelectLimitFields(doubFieldTable(index), D_COLUMNS);
    }

    public static String querySelectLimitStringFields( int index )
    {
        return querySelectLimitFields(strFieldTable(index), S_COLUMNS);
    }

    public static String querySelectLimitIntStrFields( int index )
    {
        return querySelectLimitFields(intStrFieldTable(index), I_S_COLUMNS);
    }

    public static String querySelectLimitDoubleStrFields( int index )
    {
        return querySelectLimitFields(doubStrFieldTable(index), D_S_COLUMNS);
    }

}
