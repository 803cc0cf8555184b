/*
 * Serializes a Header to indented XML through a buffered stream wrapped around the channel, then
 * writes one zero byte straight to the channel after it. The buffer is flushed but not closed,
 * because closing a stream from Channels.newOutputStream also closes its channel. JAXB and I/O
 * failures are both rethrown as QvdException with the cause attached.
 */
package com.caltenor.libqvd.writer.impl.nio.header;

import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.QvdException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ChannelXMLHeaderWriter {
    private final WritableByteChannel channel;

    /**
     * Writes the header as XML followed by a single zero byte. The channel is left open.
     *
     * @param header header to save
     */
    public void write(Header header) {
        try {
            OutputStream buf = new BufferedOutputStream(Channels.newOutputStream(channel));
            // A new JAXB context is built on every call.
            JAXBContext jaxb = JAXBContext.newInstance(Header.class);

            Marshaller marshaller = jaxb.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.FALSE);

            marshaller.marshal(header, buf);

            // Without this flush the buffered XML could still be waiting when the zero byte goes
            // directly to the channel, putting the terminator before the header.
            buf.flush();
        } catch (JAXBException ex) {
            throw new QvdException("Can't serialize and write QVD XML header: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new QvdException("Can't write QVD XML header: " + ex.getMessage(), ex);
        }

        byte[] emptyByte = {0};
        try {
            channel.write(ByteBuffer.wrap(emptyByte));
        } catch (IOException ex) {
            throw new QvdException("Can't write an empty byte after QVD XML header: " + ex.getMessage(), ex);
        }
    }
}
