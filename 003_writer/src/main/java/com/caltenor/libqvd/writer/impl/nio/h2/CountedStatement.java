/*
 * Batches a prepared statement's rows and sends the batch every 25,000 additions, while close
 * sends whatever is left and then closes the statement.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import java.sql.PreparedStatement;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
@Getter
public final class CountedStatement {

    private static final int BATCH_COUNT = 25_000;
    private final PreparedStatement statement;
    private int counter = 0;

    @SneakyThrows
    public boolean addAndExecuteBatch() {
        statement.addBatch();
        counter++;
        // True only on each 25,000th row, for example rows 25,000 and 50,000, because the counter
        // is never reset.
        if (counter % BATCH_COUNT == 0) {
            statement.executeBatch();
            return true;
        }
        return false;
    }

    @SneakyThrows
    public void close() {
        statement.executeBatch();
        statement.close();
    }
}
