/*
 * Deduplicates the stored symbols of one field column inside the H2 database, one column per call.
 * For each of the five value kinds it builds a new table fed by a per-column sequence, fills it
 * from the raw table, records old-to-new IDs in the column's mapping table, and then swaps the new
 * table in under the raw table's name. Later readers build table names from the field index, so
 * after the swap they see only the deduplicated data. Temporary indexes bracket the fill and
 * mapping steps, and nothing is committed here; the caller commits after all columns.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import static com.caltenor.libqvd.writer.impl.nio.h2.Sqls.*;

import com.caltenor.libqvd.writer.impl.nio.h2.H2Access.ConnectionAccess;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class H2Fields extends H2FieldsBase {

  /**
   * All tables for every column are created in the base constructor, so an instance can accept
   * symbols as soon as this returns.
   */
  public H2Fields(ConnectionAccess dbAccess, int fieldSize) {
    super(dbAccess, fieldSize);
  }

  /**
   * index must lie in 0 to fieldSize - 1, the only columns whose raw tables the base constructor
   * created; every table, sequence and index name below is derived from it, so separate columns
   * never share one.
   */
  @Override
  protected void deduplicateColumn(int index) {
    String intTable = intFieldTable(index);
    String doubTable = doubFieldTable(index);
    String strTable = strFieldTable(index);
    String intStrTable = intStrFieldTable(index);
    String doubStrTable = doubStrFieldTable(index);

    String intUniqueTable = intUniqueFieldTable(index);
    String doubUniqueTable = doubUniqueFieldTable(index);
    String strUniqueTable = strUniqueFieldTable(index);
    String intStrUniqueTable = intStrUniqueFieldTable(index);
    String doubStrUniqueTable = doubStrUniqueFieldTable(index);

    String mappingTable = mappingTable(index);
    // The sequence name carries the index so each column numbers its unique rows on its own, and
    // it is created first because all five unique-table statements are given its name.
    String sequenceName = "my_table_id_seq_" + index;

    executeStatement(queryCreateSequence(sequenceName));
    // Create empty tables with column ID that points to original field IDs
    executeStatement(queryCreateIntTable(intUniqueTable, sequenceName));
    executeStatement(queryCreateDoubleTable(doubUniqueTable, sequenceName));
    executeStatement(queryCreateStringTable(strUniqueTable, sequenceName));
    executeStatement(queryCreateIntStringTable(intStrUniqueTable, sequenceName));
    executeStatement(queryCreateDoubleStringTable(doubStrUniqueTable, sequenceName));

    // create temporal indexes for fast searching
    String dIndex = "idx_d" + index;
    // Only the double, string, int-string and double-string raw tables get an index at this step;
    // the int raw table gets none.
    String sIndex = "idx_s" + index;
    String isIndex = "idx_is" + index;
    String dsIndex = "idx_ds" + index;
    executeStatement(queryCreateIndex(dIndex, doubTable, D_COLUMNS));
    executeStatement(queryCreateIndex(sIndex, strTable, S_COLUMNS));
    executeStatement(queryCreateIndex(isIndex, intStrTable, I_S_COLUMNS));
    executeStatement(queryCreateIndex(dsIndex, doubStrTable, D_S_COLUMNS));

    // Rebuild statistic on indexes and on tables to make query optimizions work fine
    executeStatement("ANALYZE");

    // Move distinct values to unique tables
    executeStatement(queryInsertDistinct(intUniqueTable, intTable, I_COLUMNS));
    executeStatement(queryInsertDistinct(doubUniqueTable, doubTable, D_COLUMNS));
    executeStatement(queryInsertDistinct(strUniqueTable, strTable, S_COLUMNS));
    executeStatement(queryInsertDistinct(intStrUniqueTable, intStrTable, I_S_COLUMNS));
    executeStatement(
        queryInsertDistinct(doubStrUniqueTable, doubStrTable, D_S_COLUMNS));

    // Drop temporal indexes
    executeStatement(queryDropIndex(dIndex));
    // The raw-table indexes are dropped as soon as the distinct copy no longer needs them, before
    // the unique tables are indexed.
    executeStatement(queryDropIndex(sIndex));
    executeStatement(queryDropIndex(isIndex));
    executeStatement(queryDropIndex(dsIndex));

    // Indexing unique tables to make the mapping faster
    String uniqueIIndex = "idx_unique_i" + index;
    String uniqueDIndex = "idx_unique_d" + index;
    String uniqueSIndex = "idx_unique_s" + index;
    String uniqueISIndex = "idx_unique_is" + index;
    String uniqueDSIndex = "idx_unique_ds" + index;
    // Unlike the raw-table step, the int unique table is indexed too, since the mapping step below
    // is given all five unique tables.
    executeStatement(queryCreateIndex(uniqueIIndex, intUniqueTable, I_COLUMNS));
    executeStatement(queryCreateIndex(uniqueDIndex, doubUniqueTable, D_COLUMNS));
    executeStatement(queryCreateIndex(uniqueSIndex, strUniqueTable, S_COLUMNS));
    executeStatement(queryCreateIndex(uniqueISIndex, intStrUniqueTable, I_S_COLUMNS));
    executeStatement(queryCreateIndex(uniqueDSIndex, doubStrUniqueTable, D_S_COLUMNS));

    // Map out the original IDs which point to unique values IDs
    executeStatement(queryInsertIntMapping(mappingTable, intTable, intUniqueTable));
    // All five mapping inserts target the same per-column mapping table, so it collects the ID
    // pairs of every value kind; the mapping must run before the drops below, because it reads
    // both the raw and the unique tables.
    executeStatement(queryInsertDoubMapping(mappingTable, doubTable, doubUniqueTable));
    executeStatement(queryInsertStrMapping(mappingTable, strTable, strUniqueTable));
    executeStatement(queryInsertIntStrMapping(mappingTable, intStrTable, intStrUniqueTable));
    executeStatement(queryInsertDoubStrMapping(mappingTable, doubStrTable, doubStrUniqueTable));

    // Drop temporal indexes on unique tables
    executeStatement(queryDropIndex(uniqueIIndex));
    executeStatement(queryDropIndex(uniqueDIndex));
    executeStatement(queryDropIndex(uniqueSIndex));
    executeStatement(queryDropIndex(uniqueISIndex));
    executeStatement(queryDropIndex(uniqueDSIndex));

    // Drop original according tables and rename created unique tables with original names
    executeStatement(queryDropTable(intTable));
    // Each rename follows the drop of its raw table, because the raw table's name is taken until
    // that drop frees it.
    executeStatement(alterTable(intUniqueTable, intTable));
    executeStatement(queryDropTable(doubTable));
    executeStatement(alterTable(doubUniqueTable, doubTable));
    executeStatement(queryDropTable(strTable));
    executeStatement(alterTable(strUniqueTable, strTable));
    executeStatement(queryDropTable(intStrTable));
    executeStatement(alterTable(intStrUniqueTable, intStrTable));
    executeStatement(queryDropTable(doubStrTable));
    // From here intFieldTable(index) and the other table names refer to the deduplicated tables,
    // which is what countTableSize and the symbol iterators read.
    executeStatement(alterTable(doubStrUniqueTable, doubStrTable));
  }
}
