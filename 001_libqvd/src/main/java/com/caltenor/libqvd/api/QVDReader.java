package com.caltenor.libqvd.api;

import com.caltenor.libqvd.api.model.Row;
import com.caltenor.libqvd.common.api.model.Header;

import java.io.IOException;
import java.util.Iterator;

/**
 * A QVDReader object allows to both read the QVD header as well access the rows data.
 * <p>
 * Reading the rows can be done either using an {@link Iterator} or by using the {@link #getRow(Integer)} method.
 * <p>
 * The reader can also operate in two different modes: cached and not-cached. That is:
 * <ul>
 * <li>Cached: the reader will keep loaded rows in memory</li>
 * <li>Non-Cached: the reader will load each row on each access</li>
 * </ul>
 */
public interface QVDReader extends AutoCloseable {

    /**
     * Open the QVD source for reading.
     */
    void open() throws IOException;

    /**
     * Return the header of the QVD file.
     *
     * @return the header of the QVD file
     */
    Header getHeader();

    /**
     * Randomly access the file with {@link Integer seekTo}, and return the {@link Row row}.
     *
     * @param seekTo the index of the row to access.
     * @return the item at the row index.
     */
    Row getRow(Integer seekTo) throws IOException;

    /**
     * Return the iterator used for iterating over the file rows.
     *
     * @return the iterator used for iterating over the file rows.
     */
    Iterator<Row> getRowIterator();

    /**
     * Determine how rows are loaded (and cached) during an iteration.
     */
    enum RowLoadMode {
        /**
         * Will load the row's data (from the symbol and index files) on random access calls.
         */
        ON_DEMAND,

        /**
         * Will load the row's data (from the symbol and index files) on random access calls, and will cache the row
         * to avoid reloading it in the future.
         */
        ON_DEMAND_CACHED,

        /**
         * Will load the row data (from the symbol and index files) on every iteration.
         */
        SEQUENTIAL,

        /**
         * Will load the row-data (from the symbol and index files) on every iteration, and will cache the row to avoid
         * reloading it in the future.
         */
        SEQUENTIAL_CACHED,

        /**
         * Cached mode that is neither on-demand nor sequential.
         */
        EAGER_CACHED;

        /**
         * True for the three modes that keep loaded rows in memory. ON_DEMAND and SEQUENTIAL load
         * a row again on every access. A new cached constant must be listed here too, or it counts
         * as uncached.
         */
        public boolean isCached() {
            return this == ON_DEMAND_CACHED || this == SEQUENTIAL_CACHED || this == EAGER_CACHED;
        }

        /**
         * True only for the two iteration-driven modes. EAGER_CACHED is cached but not sequential,
         * so a mode that is not sequential is not necessarily on-demand.
         */
        public boolean isSequential() {
            return this == SEQUENTIAL || this == SEQUENTIAL_CACHED;
        }
    }

}
