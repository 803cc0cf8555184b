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
    void aFailedPageReachesTheConsumerInsteadOfEndingTheRows() {
        ParallelQueuedIterator<Integer> iterator = new ParallelQueuedIterator<>(2) {
            private int page = 0;

            {
                start();
            }

            @Override
            List<Integer> readNext() throws Exception {
                if (page++ == 0) return new ArrayList<>(List.of(1));
                throw new SQLException("page failed");
            }
        };
        assertTrue(iterator.hasNext());
        assertEquals(1, iterator.next());
        QvdException e = assertThrows(QvdException.class, iterator::hasNext);
        assertEquals("page failed", e.getCause().getMessage());
    }
}
