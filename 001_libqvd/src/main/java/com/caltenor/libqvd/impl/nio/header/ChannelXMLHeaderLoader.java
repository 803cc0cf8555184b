/*
 * Reads the header from a channel one byte at a time, up to the first zero byte or the end of the
 * stream. It decodes the collected bytes with QVDConstants.CHARSET and records the data offset.
 * Because each call reads only one byte, the channel is left just past the terminator.
 */
package com.caltenor.libqvd.impl.nio.header;

import com.caltenor.libqvd.common.impl.QVDConstants;
import com.caltenor.libqvd.service.I18n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChannelXMLHeaderLoader extends AbstractXMLHeaderLoader {
    
    private ReadableByteChannel channel;

    public ChannelXMLHeaderLoader(ReadableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    protected String loadXML() throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1);
        int nbBytes = 0;
        int n = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while( ( n = channel.read( byteBuffer ) ) != -1 && n >= 0 ) {
            byteBuffer.flip();
            byte b = byteBuffer.get(0);
            if (b == 0) {
                break;
            }
            nbBytes++;
            baos.write(b);
            byteBuffer.clear();
        }
        // Counts the zero terminator, so a 5-byte header gives a data offset of 6.
        nbBytes++;
        setDataOffset(nbBytes);
        String xml = baos.toString(QVDConstants.CHARSET);
        if (log.isTraceEnabled()) {
            log.trace(I18n.message("com.caltenor.libqvd.api.QVDReader.header_content", xml)); 
        }
        return xml;
    }
    
}
