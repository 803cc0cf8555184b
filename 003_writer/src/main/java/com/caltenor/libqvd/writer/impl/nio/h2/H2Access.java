/*
 * Opens a private, file-backed H2 database in the temp directory with autocommit off, and hands
 * one shared ConnectionAccess to the row and fields helpers. It commits once after both helpers
 * are built. commitRawTables calls finish on the fields helper before committing, and close shuts
 * the connection and deletes the database file. ConnectionAccess wraps the connection, rethrows
 * checked SQL exceptions without declaring them, and logs how long each executed statement takes
 * at debug level.
 */
package com.caltenor.libqvd.writer.impl.nio.h2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class H2Access {

    /**
     * Both helpers share this one connection, so with autocommit off their writes are committed
     * together.
     */
    private final ConnectionAccess dbAccess;

    @Getter private final H2Row h2Row;
    @Getter private final H2FieldsBase h2Fields;

    public H2Access(final int fieldSize, final boolean enableDeduplication) {
        this.dbAccess = new ConnectionAccess();
        this.h2Row = new H2Row(dbAccess, enableDeduplication, fieldSize);
        this.h2Fields = new H2Fields(dbAccess, fieldSize);
        // Commits any statements the helper constructors ran, since nothing is persisted
        // automatically.
        dbAccess.commit();
    }

    public void close() {
        dbAccess.close();
    }

    public void commitRawTables() {
        // finish runs before commit so that anything it writes is part of the same commit.
        h2Fields.finish();
        dbAccess.commit();
    }

    @Slf4j
    public static class ConnectionAccess {

        private final Connection connection;
        /**
         * A random UUID gives each instance its own database file, and this initializer runs
         * before the constructor body logs the name.
         */
        private final String fileName = getH2FileName();

        @SneakyThrows
        public ConnectionAccess() {
            log.info("H2 file: {}", this.fileName);
            // DB_CLOSE_DELAY=0 closes the database with its last connection, so close() frees it.
            this.connection = DriverManager.getConnection(String.format("jdbc:h2:file:%s;DB_CLOSE_DELAY=0", fileName));
            connection.setAutoCommit(false);
        }

        private static String getH2FileName() {
            Path tmpFile = Paths.get(
                    System.getProperty("java.io.tmpdir"),
                    String.format("testdb_%s", UUID.randomUUID())
            );
            return tmpFile.toAbsolutePath().toString();
        }

        @SneakyThrows
        public PreparedStatement prepareStatement(String query) {
            return connection.prepareStatement(query);
        }

        @SneakyThrows
        public void executeStatement(String query) {
            try (PreparedStatement statement = prepareStatement(query)) {
                countExecTime(query, statement::execute);
            }
        }

        @SneakyThrows
        public void commit() {
            connection.commit();
        }

        /**
         * Closes the connection and removes the H2 database file.
         */
        @SneakyThrows
        public void close() {
            if (!connection.isClosed())
                connection.close();
            // The file is deleted even if the connection was already closed.
            Files.deleteIfExists(Paths.get(fileName + ".mv.db"));
        }

        @SneakyThrows
        private static void countExecTime(String query, SqlRunnable runnable) {
            long startTime = System.nanoTime();
            runnable.run();
            long endTime = System.nanoTime();
            // The measured time covers only the runnable call, so statement preparation is
            // excluded.
            Duration elapsedTime = Duration.of(endTime - startTime, ChronoUnit.NANOS);
            log.debug("{} Elapsed time: {}", query, elapsedTime);
        }

        /**
         * Lets a method reference that throws SQLException, such as statement::execute, be passed
         * for timing.
         */
        public interface SqlRunnable {
            void run() throws SQLException;
        }
    }
}
