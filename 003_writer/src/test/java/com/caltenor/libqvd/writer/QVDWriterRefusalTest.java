/*
 * Checks that the writer builder and the writer refuse bad use. The cases are a missing
 * destination, metadata or table name at build; a field not given to init; a second init; an empty
 * field list in the database modes; and an existing target file. Builder refusals are checked by
 * exact message and the others by exception type, and the last test also confirms that the
 * existing file keeps its content.
 */
package com.caltenor.libqvd.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder;
import com.caltenor.libqvd.writer.factory.QVDWriterBuilder.Mode;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class QVDWriterRefusalTest {

    @TempDir
    Path dir;

    private QVDWriter writer(Path path, Mode mode) {
        return QVDWriterBuilder.create().destination(QVDWriterBuilder.newDestination(path))
                .settings(QVDWriterBuilder.WriterSettings.builder().mode(mode).build())
                .metadata(QVDWriterBuilder.Metadata.builder().tableName("t").build()).build();
    }

    @Test
    void builderRefusesMissingDestinationMetadataOrTableName() {
        QVDWriterBuilder.Destination destination = QVDWriterBuilder.newDestination(dir.resolve("t.qvd"));
        assertEquals("Destination is required", assertThrows(IllegalStateException.class,
                () -> QVDWriterBuilder.create().metadata(QVDWriterBuilder.Metadata.builder().tableName("t").build())
                        .build()).getMessage());
        assertEquals("Metadata is required", assertThrows(IllegalStateException.class,
                () -> QVDWriterBuilder.create().destination(destination).build()).getMessage());
        // Both null and the empty string count as a missing table name.
        for (String name : new String[] {null, ""}) {
            assertEquals("Table name is required", assertThrows(IllegalStateException.class,
                    () -> QVDWriterBuilder.create().destination(destination)
                            .metadata(QVDWriterBuilder.Metadata.builder().tableName(name).build()).build())
                    .getMessage());
        }
    }

    @Test
    void refusesAnUndeclaredFieldAndASecondInit() {
        QVDWriter writer = writer(dir.resolve("t.qvd"), Mode.MEMORY);
        writer.init(List.of("a"));
        writer.newRow();
        // setInt on a field not declared in init throws QvdException, and so does a second init on
        // the same writer.
        assertThrows(QvdException.class, () -> writer.setInt("b", 1));
        assertThrows(QvdException.class, () -> writer.init(List.of("a")));
    }

    @ParameterizedTest
    @EnumSource(value = Mode.class, names = {"MIXED_MEMORY_DB", "DB"})
    void databaseModesRefuseATableWithoutFields(Mode mode) {
        // MEMORY is not listed: only the two database modes are tested for rejecting an empty
        // field list at init.
        assertThrows(QvdException.class, () -> writer(dir.resolve("t.qvd"), mode).init(List.of()));
    }

    @Test
    void createRefusesAnExistingFile() throws Exception {
        Path path = Files.writeString(dir.resolve("t.qvd"), "kept");
        QVDWriter writer = writer(path, Mode.MEMORY);
        writer.init(List.of("a"));
        writer.newRow();
        writer.setString("a", "x");
        writer.finishRow();
        // newDestination without a write mode refuses an existing file only when write runs, not
        // at build or init, and leaves the old content in place.
        assertThrows(FileAlreadyExistsException.class, writer::write);
        assertEquals("kept", Files.readString(path));
    }
}
