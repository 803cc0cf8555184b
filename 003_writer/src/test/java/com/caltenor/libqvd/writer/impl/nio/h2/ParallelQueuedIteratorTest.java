/*
 * Drives ParallelQueuedIterator with a subclass whose readNext yields a thousand single-item pages
 * and then fails. It checks that every item arrives in order, and that the failure is rethrown
 * from hasNext as a QvdException wrapping the original SQLException.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltenor.libqvd.common.impl.QvdException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParallelQueuedIteratorTest {

    @Test
    void everyPageReachesTheConsumerAndAFailedPageEndsTheRowsWithItsError() {
        ParallelQueuedIterator<Integer> iterator = new ParallelQueuedIterator<>(2) {
            // This field is declared before the initializer block, and Java runs instance
            // initializers in textual order, so page is already 0 when start runs.
            private int page = 0;

            {
                start();
            }

            @Override
            List<Integer> readNext() throws Exception {
                // Single-row pages that the consumer empties as soon as it takes them.
                if (page < 1000) return new ArrayList<>(List.of(page++));
                throw new SQLException("page failed");
            }
        };
        for (int row = 0; row < 1000; row++) {
            assertTrue(iterator.hasNext());
            assertEquals(row, iterator.next());
        }
        // Once all thousand items are consumed, the queued failure surfaces at hasNext, with the
        // SQLException as its cause.
        QvdException e = assertThrows(QvdException.class, iterator::hasNext);
        assertEquals("page failed", e.getCause().getMessage());
    }
}
