/*
 * Opens the file at path and reads it in 1024-byte chunks into a direct or heap buffer, as
 * directBuffer selects. The bytes before the first zero byte are kept as the header XML, and the
 * data offset is their count plus one for the terminator. The channel is closed when loadXML
 * returns or throws. A path that is not a regular file fails with IllegalArgumentException before
 * anything is opened.
 */
package com.caltenor.libqvd.impl.nio.header;

import com.caltenor.libqvd.common.impl.QVDConstants;
import com.caltenor.libqvd.service.I18n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileXMLHeaderLoader extends AbstractXMLHeaderLoader {

    private boolean directBuffer;
   
    private Path path;

    public FileXMLHeaderLoader(Path path, boolean directBuffer) {
        this.directBuffer = directBuffer;
        this.path = path;
    }

    @Override
    protected String loadXML() throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException(I18n.message("com.caltenor.libqvd.api.QVDReader.open.file_not_found", path));
        }
        String strHeader = null;
        try (ReadableByteChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            strHeader = loadXMLContent(channel);
            if (log.isTraceEnabled()) {
                log.trace(I18n.message("com.caltenor.libqvd.api.QVDReader.header_content", strHeader)); 
            }
        }
        return strHeader;
    }

    private String loadXMLContent(ReadableByteChannel readableByteChannel) throws IOException {
        ByteBuffer byteBuffer = directBuffer ? ByteBuffer.allocateDirect(1024) : ByteBuffer.allocate(1024);
        int n = 0;
        int nbBytes = 0;
        boolean endOfHeader = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while(( n = readableByteChannel.read( byteBuffer ) ) != -1 ) {
            endOfHeader = false;
            int nullIndex = getNullIndex(byteBuffer);
            if (nullIndex != -1) {
                // Only the bytes before the terminator are copied. For a 1500-byte header followed
                // by a zero byte, the first chunk adds 1024 and the second finds the zero at index
                // 476 and adds 476, so the offset ends up 1501.
                n = nullIndex;
                endOfHeader = true;
            }
            nbBytes += n;
            byteBuffer.flip();
            byte[] bytes = new byte[n];
            byteBuffer.get(bytes);
            baos.write(bytes);
            byteBuffer.clear();
            if (endOfHeader) {
                break;
            }
        }
        nbBytes++;
        setDataOffset(nbBytes);
        return baos.toString(QVDConstants.CHARSET);
    }

    private static int getNullIndex(ByteBuffer buffer) {
        int i;
        int b;
        // Scans the whole capacity, not just what the last read filled, using absolute gets so the
        // buffer position is untouched.
        for (i = 0; i < buffer.capacity(); i++) {
            b = buffer.get(i);
            if (b == 0) {
                return i;
            }
        }
        return -1;
    }

}
