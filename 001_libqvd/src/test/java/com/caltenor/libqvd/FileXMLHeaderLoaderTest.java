/*
 * Checks that FileXMLHeaderLoader, run on its own against a freshly written test file, reads the
 * table name and field list from the XML header and finds where the data begins. The offset it
 * finds must match the one the full reader computes, and a missing path must fail with
 * IllegalArgumentException.
 */
package com.caltenor.libqvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltenor.libqvd.factory.QVDReaderBuilder;
import com.caltenor.libqvd.impl.nio.QVDReaderImpl;
import com.caltenor.libqvd.impl.nio.header.FileXMLHeaderLoader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileXMLHeaderLoaderTest {

    @TempDir
    Path dir;

    @Test
    void loadsHeaderAndDataOffsetFromAFile() throws Exception {
        Path path = TestQvd.write(dir);
        FileXMLHeaderLoader loader = new FileXMLHeaderLoader(path, false);
        loader.load();
        assertEquals("products", loader.getHeader().getTableName());
        assertEquals(TestQvd.FIELDS.size(), loader.getHeader().getFields().size());
        // the offset is the first byte after the zero that ends the XML
        byte[] bytes = Files.readAllBytes(path);
        // The byte just before the offset must be zero, and no earlier byte may be zero, so the
        // offset falls right after the first zero in the file rather than after a later one.
        assertEquals(0, bytes[(int) loader.getDataOffset() - 1]);
        assertEquals(-1, new String(bytes, 0, (int) loader.getDataOffset() - 1).indexOf('\0'));
        try (QVDReaderImpl reader = (QVDReaderImpl) TestQvd.open(QVDReaderBuilder.create().withPath(path))) {
            // The cast gives access to the loader the reader used, so both ways of loading are
            // compared on the same file.
            assertEquals(reader.getXmlHeaderLoader().getDataOffset(), loader.getDataOffset());
        }
    }

    @Test
    void refusesAMissingFile() {
        assertThrows(IllegalArgumentException.class,
                () -> new FileXMLHeaderLoader(dir.resolve("missing.qvd"), true).load());
    }
}
