/*
 * Models the per-field symbol values written into the QVD symbol section: an int, a double, a
 * string, or a number paired with its string. Each write puts a type byte from QVDConstants, then
 * the number in the buffer's byte order, then any string bytes and a zero terminator. A caller
 * checks calcByteSize against the room left in the buffer before calling write. write returns -1
 * when the value is complete, or a byte offset into the string when the buffer filled first; the
 * caller then drains the buffer and calls writeRemaining with that offset until it gets -1. The
 * equals and hashCode overrides look only at the values, never at the index.
 */
package com.caltenor.libqvd.writer.impl.nio;

import com.caltenor.libqvd.common.impl.QVDConstants;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public interface PermanentDual {

	/**
	 * One type byte plus a 4-byte int.
	 */
	int INT_SIZE = 5;
	/**
	 * One type byte plus an 8-byte double.
	 */
	int DOUBLE_SIZE = 9;

	int getIndex();

	/**
	 * Returns -1 when the whole value fit, or else how many string bytes were written so far.
	 */
	int write(ByteBuffer buffer);

	/**
	 * Continues a string value from the offset that write or an earlier call returned.
	 */
	int writeRemaining(ByteBuffer buffer, int lastWritten);

	int calcByteSize();

	@RequiredArgsConstructor
	@Getter
	abstract class BasePermanentDual implements PermanentDual {

		/**
		 * The symbol index assigned to this value within its field, exposed through getIndex.
		 */
		private final int index;

		@Override
		public int writeRemaining(ByteBuffer buffer, int lastWritten) {
			// Numeric duals always return -1 from write, so the caller's continuation loop never
			// reaches this for them.
			throw new UnsupportedOperationException("This operation is not supported for this type of dual.");
		}
	}

	final class IntPermanentDual extends BasePermanentDual {

		@Getter
        private final int value;

		public IntPermanentDual(int id, int value) {
			super(id);
			this.value = value;
		}

		@Override
		public int write(ByteBuffer buffer) {
			buffer.put(QVDConstants.INT_TYPE);
			buffer.putInt(value);
			// -1 marks the value as fully written, which is guaranteed because the caller checked
			// calcByteSize first.
			return -1;
		}

		@Override
		public int calcByteSize() {
			return INT_SIZE;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof IntPermanentDual)) return false;
			IntPermanentDual other = (IntPermanentDual) o;
			// The index is ignored, so two duals holding the same int are equal whatever indices
			// they carry.
			return value == other.value;
		}

		@Override
		public int hashCode() {
			return value;
		}

		@Override
		public String toString() {
			return "(" + value + ", )";
		}
	}

	final class DoublePermanentDual extends BasePermanentDual {

		@Getter
		private final double value;

		public DoublePermanentDual(int id, double value) {
			super(id);
			this.value = value;
		}

		@Override
		public int write(ByteBuffer buffer) {
			buffer.put(QVDConstants.DOUBLE_TYPE);
			buffer.putDouble(value);
			return -1;
		}

		@Override
		public int calcByteSize() {
			return DOUBLE_SIZE;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof DoublePermanentDual)) return false;
			DoublePermanentDual other = (DoublePermanentDual) o;
			// Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==, which
			// keeps equals in step with Double.hashCode.
			return Double.compare(value, other.value) == 0;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(value);
		}

		@Override
		public String toString() {
			return "(" + value + ", )";
		}
	}

	abstract class BaseStringPermanentDual extends BasePermanentDual {

		@Getter
		private final String stringValue;

		/**
		 * Weakly held, so the encoded bytes may be collected between calcByteSize and write;
		 * getStringValueBytes re-encodes them when that happens.
		 */
		private WeakReference<byte[]> cachedBytes;

		protected BaseStringPermanentDual(int index, String stringValue) {
			super(index);
			this.stringValue = stringValue;
		}

		protected byte[] getStringValueBytes() {
			byte[] bytes = cachedBytes != null ? cachedBytes.get() : null;
			if (bytes == null) {
				bytes = stringValue.getBytes(QVDConstants.CHARSET);
				cachedBytes = new WeakReference<>(bytes);
			}
			return bytes;
		}

		@Override
		public int writeRemaining(ByteBuffer buffer, int lastWritten) {
			return writeStringValue(buffer, lastWritten);
		}

		/**
		 * For example, a 10-byte string with 4 bytes of room puts 4 bytes and returns 4. After the
		 * flush, the next call puts the other 6, sees room left, writes 0x00 and returns -1. If
		 * the string bytes exactly fill the buffer, the call returns bytes.length and the next
		 * call writes only the terminator.
		 */
		protected int writeStringValue(ByteBuffer buffer, int lastWritten) {
			byte[] bytes = getStringValueBytes();
			int remainingBytes = bytes.length - lastWritten;
			int newOffset = -1;
			// Zero remaining bytes happens on a continuation where only the terminator is still
			// pending.
			if (remainingBytes != 0) {
				int length = Math.min(buffer.remaining(), remainingBytes);
				buffer.put(bytes, lastWritten, length);
				newOffset = lastWritten + length;
			}

			if (buffer.hasRemaining()) {
				buffer.put((byte) 0x00);
				return -1;
			}
			return newOffset;
		}

		@Override
		public int hashCode() {
			return stringValue.hashCode();
		}
	}

	final class StringPermanentDual extends BaseStringPermanentDual {

		public StringPermanentDual(int id, String value) {
			super(id, value);
		}

		@Override
		public int write(ByteBuffer buffer) {
			buffer.put(QVDConstants.STRING_TYPE);
			return writeStringValue(buffer, 0);
		}

		@Override
		public int calcByteSize() {
			// The type byte, the encoded bytes and the zero terminator, so a string that encodes
			// to 3 bytes needs 5.
			return 1 + getStringValueBytes().length + 1;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof StringPermanentDual)) return false;
			StringPermanentDual other = (StringPermanentDual) o;
			return Objects.equals(getStringValue(), other.getStringValue());
		}

		@Override
		public String toString() {
			return "( ," + getStringValue() + ")";
		}
	}

	@Getter
	final class IntStringPermanentDual extends BaseStringPermanentDual {

		private final int intValue;

		public IntStringPermanentDual(int id, int intValue, String stringValue) {
			super(id, stringValue);
			this.intValue = intValue;
		}

		@Override
		public int write(ByteBuffer buffer) {
			buffer.put(QVDConstants.INT_STRING_TYPE);
			buffer.putInt(intValue);
			return writeStringValue(buffer, 0);
		}

		@Override
		public int calcByteSize() {
			// INT_SIZE is the type byte plus the 4-byte int, before the string and its terminator.
			return INT_SIZE + getStringValueBytes().length + 1;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof IntStringPermanentDual)) return false;
			IntStringPermanentDual other = (IntStringPermanentDual) o;
			if (this.intValue != other.intValue) return false;
			return Objects.equals(getStringValue(), other.getStringValue());
		}

		@Override
		public int hashCode() {
			// Mixes the int with the string hash so that pairs sharing a string but not a number
			// usually hash apart.
			return intValue * 59 + super.hashCode();
		}

		@Override
		public String toString() {
			return "(" + intValue + ", " + getStringValue() + ")";
		}
	}

	@Getter
	final class DoubleStringPermanentDual extends BaseStringPermanentDual {

		private final double doubleValue;

		public DoubleStringPermanentDual(int id, double doubleValue, String stringValue) {
			super(id, stringValue);
			this.doubleValue = doubleValue;
		}

		@Override
		public int write(ByteBuffer buffer) {
			buffer.put(QVDConstants.DOUBLE_STRING_TYPE);
			buffer.putDouble(doubleValue);
			return writeStringValue(buffer, 0);
		}

		@Override
		public int calcByteSize() {
			// DOUBLE_SIZE is the type byte plus the 8-byte double, before the string and its
			// terminator.
			return DOUBLE_SIZE + getStringValueBytes().length + 1;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof DoubleStringPermanentDual)) return false;
			DoubleStringPermanentDual other = (DoubleStringPermanentDual) o;
			if (Double.compare(this.doubleValue, other.doubleValue) != 0) return false;
			return Objects.equals(getStringValue(), other.getStringValue());
		}

		@Override
		public int hashCode() {
			return 59 * Double.hashCode(doubleValue) + super.hashCode();
		}

		@Override
		public String toString() {
			return "(" + doubleValue + ", " + getStringValue() + ")";
		}
	}

}
