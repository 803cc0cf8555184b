package com.caltenor.libqvd.impl.nio;

import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.common.impl.QVDConstants;
import com.caltenor.libqvd.impl.model.symbol.DoubleSymbol;
import com.caltenor.libqvd.impl.model.symbol.IntSymbol;
import com.caltenor.libqvd.impl.model.symbol.StringSymbol;
import com.caltenor.libqvd.service.I18n;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * Operations on a ByteBuffer
 */
@Slf4j
public class QVDBufferOperations {

	/**
	 * This scratch buffer is reused by every call, so one instance must not serve concurrent
	 * calls.
	 */
	private final byte[] longBytesBuffer = new byte[8];

	/**
	 * Get symbol index from possibly unaligned bits: reads bitWidth bits of chunk starting
	 * at bit bitPos, bytes taken in little-endian order and bits from the least significant
	 * one. At most 8 bytes are read, so bitPos modulo 8 plus bitWidth must not exceed 64.
	 *
	 * @param chunk  index chunk
	 * @param bitPos bit position
	 * @param bitWidth bit width
	 * @return symbol
	 */
	public long getSymbolIndex(final byte[] chunk, final int bitPos, final int bitWidth){
		if (bitWidth==0) return 0L;
		final int srcPos = bitPos >>> 3;
		// Example: bitPos 13 and bitWidth 5 give srcPos 1. The last bit is 17, in byte 2, so
		// nbBytes is 2. The value is shifted right by 13 & 7 = 5 and masked with 0x1F.
		final int nbBytes = ((bitPos + bitWidth - 1) >>> 3) - srcPos + 1;
		final int destPos = 0;
		// Fewer than 8 bytes may be copied, so this zeroing keeps bytes from an earlier call out
		// of the high bits.
		Arrays.fill(longBytesBuffer, (byte) 0);
		System.arraycopy(chunk, srcPos, longBytesBuffer, destPos, nbBytes);
		long value =
				((long)(longBytesBuffer[7]&0xFF)<<56)+
						((long)(longBytesBuffer[6]&0xFF)<<48)+
						((long)(longBytesBuffer[5]&0xFF)<<40)+
						((long)(longBytesBuffer[4]&0xFF)<<32)+
						((long)(longBytesBuffer[3]&0xFF)<<24)+
						((long)(longBytesBuffer[2]&0xFF)<<16)+
						((long)(longBytesBuffer[1]&0xFF)<<8)+
						(longBytesBuffer[0]&0xFF);

		final long mask = ((1L<<bitWidth)-1L);
		value=(value>>>(bitPos&7))&mask;
		return value;

	}

	/**
	 * Create symbol from a binary buffer
	 *
	 * @param buffer byte buffer to load data from
	 * @return symbol
	 */
	public AbstractSymbol<? extends Number> getSymbol(final ByteBuffer buffer) {
		// The leading tag byte selects the layout. 0x01 is an int, 0x02 a double, 0x04 a string,
		// and 0x05 and 0x06 are an int or a double followed by a string. Any other tag throws. The
		// buffer's byte order governs getInt and getDouble.
		final byte type = buffer.get();
		final AbstractSymbol<?> symbol;
		switch (type) {
			case QVDConstants.INT_TYPE:
			case QVDConstants.INT_STRING_TYPE:
				final int intValue = buffer.getInt();
				symbol = new IntSymbol(intValue);
				break;
			case QVDConstants.DOUBLE_TYPE:
			case QVDConstants.DOUBLE_STRING_TYPE:
				final double doubleValue = buffer.getDouble();
				symbol = new DoubleSymbol(doubleValue);
				break;
			case QVDConstants.STRING_TYPE:
				final String string = getString(buffer);
				symbol = new StringSymbol(string);
				break;
			default:
				throw new IllegalStateException(I18n.message("com.caltenor.libqvd.api.QVDReader.loadFieldSymbols.unsupported_type", type));
		}
		// For the dual tags the string comes after the number, so it must be read second.
		switch (type) {
			case QVDConstants.INT_STRING_TYPE:
			case QVDConstants.DOUBLE_STRING_TYPE:
				final String string = getString(buffer);
				symbol.setString(string);
				break;
		}
		if (log.isTraceEnabled()) {
			log.trace(String.format("Symbol of type %s: %s loaded", type, symbol));
		}
		return symbol;
	}

	private String getString(final ByteBuffer binaryData) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The string ends at a 0x00 byte, which is consumed but not kept. Without a terminator,
		// the rest of the buffer becomes the string.
		while (binaryData.hasRemaining()) {
			final byte b = binaryData.get();
			if (b == 0x00) break;
			baos.write(b);
		}
		return baos.toString(QVDConstants.CHARSET);
	}

}
