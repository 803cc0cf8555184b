/*
 * Streams the binary body that follows the XML header: first the symbols of every header field in
 * field order, then one fixed-size, bit-packed record per stored row. Both passes fill the shared
 * buffer and empty it to the channel when the next item would not fit, and again at the end of
 * each field's symbols and after the last row. The header must already hold each field's bit
 * offset, bit width and bias and the record byte size, since the packing reads them directly.
 */
package com.caltenor.libqvd.writer.impl.nio;

import com.caltenor.libqvd.common.api.model.Header;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class QVDInternalWriter {

    protected final Storage storage;
    protected final WritableByteChannel channel;
    protected final ByteBuffer buffer;
    protected final Header header;

    public void writeSymbols() throws IOException {
        List<Header.HeaderField> headerFields = header.getFields();
        for (int i = 0; i < headerFields.size(); i++) {
            Iterator<PermanentDual> iterator = storage.getSymbolManager().getSymbolIterator(i);
            while (iterator.hasNext()) {
                PermanentDual dual = iterator.next();
                // Flush first when the value will not fit; a value longer than the whole buffer
                // still starts here and is continued by the loop below.
                if (buffer.remaining() < dual.calcByteSize()) {
                    writeBufferToChannel();
                }
                int lastWritten = dual.write(buffer);
                // A positive result is the string offset reached, so drain the buffer and resume
                // from it.
                while (lastWritten > 0) {
                    writeBufferToChannel();
                    lastWritten = dual.writeRemaining(buffer, lastWritten);
                }
            }
            writeBufferToChannel();
        }
    }

    public void writeDataIndex() throws IOException {
        // With zero bits per record there is no row data, so nothing is written.
        if (header.getRecordByteSize() == 0) {
            return;
        }
        byte[] rowChunkArray = new byte[header.getRecordByteSize()];
        Iterator<int[]> iterator = storage.getRowTable().iterator();
        while (iterator.hasNext()) {
            int[] row = iterator.next();
            // Cleared for every row because writeRowToArray only ORs bits into the array.
            Arrays.fill(rowChunkArray, (byte) 0x00);
            writeRowToArray(row, rowChunkArray);

            // Each record must be no larger than the buffer capacity, because the put below
            // follows at most one flush.
            if (buffer.remaining() < rowChunkArray.length) {
                writeBufferToChannel();
            }
            buffer.put(rowChunkArray);
        }
        writeBufferToChannel();
    }

    /**
     * Packs field i's value row[i] minus the field bias into bitWidth bits starting at bitOffset,
     * filling each byte from its low bit upward.
     */
    protected void writeRowToArray(int[] row, byte[] rowChunkArray) {
        List<Header.HeaderField> headerFields = header.getFields();
        for (int i = 0; i < headerFields.size(); i++) {
            // Negative entries contribute no bits, so their slot stays zero.
            if (row[i] < 0) {
                continue;
            }

            Header.HeaderField field = headerFields.get(i);
            int bitWidth = field.getBitWidth();
            if (bitWidth == 0) {
                continue;
            }

            int symbolIndex = row[i] - field.getBias();
            int remainingBits = bitWidth;

            int bitOffset = field.getBitOffset();
            int chunkIndex = bitOffset / 8;
            int chunkBitOffset = bitOffset % 8;
            // For example, with bitOffset 6 and bitWidth 10, chunkIndex is 0, chunkBitOffset is 6
            // and lastBitsInByte is 2. That leaves 8 remaining bits, so the low 2 bits go into
            // bits 6–7 of byte 0 and the next 8 bits fill byte 1.
            int lastBitsInByte = Math.min(8 - chunkBitOffset, bitWidth);

            remainingBits -= lastBitsInByte;

            // fill the free high bits of the first byte, then continue byte by byte
            byte mask = createMask(lastBitsInByte);
            byte firstBits = (byte) ((symbolIndex & mask) << chunkBitOffset);
            symbolIndex >>>= lastBitsInByte;
            rowChunkArray[chunkIndex++] |= firstBits;

            while (remainingBits > 0) {
                int bitsToWrite = Math.min(remainingBits, 8);
                mask = createMask(bitsToWrite);
                byte bits = (byte) (symbolIndex & mask);

                rowChunkArray[chunkIndex++] |= bits;
                symbolIndex >>>= bitsToWrite;
                remainingBits -= bitsToWrite;
            }
        }
    }

    private byte createMask(int bitWidth) {
        // createMask(3) is 0x07 and createMask(8) is 0xFF, keeping the low bitWidth bits.
        return (byte) (0xFF >>> (8 - bitWidth));
    }

    private void writeBufferToChannel() throws IOException {
        // flip exposes the filled bytes for the channel, and clear resets the buffer for the next
        // fill.
        buffer.flip();
        channel.write(buffer);
        buffer.clear();
    }
}
