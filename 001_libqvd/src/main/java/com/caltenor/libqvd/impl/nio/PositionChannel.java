package com.caltenor.libqvd.impl.nio;

import com.caltenor.libqvd.service.I18n;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * <p>A channel that can read or skip bytes.</p>
 */
public interface PositionChannel extends ReadableByteChannel {

	/**
	 * Return the current position in this channel.
	 * @return current position
	 */
	long position() throws IOException;

	/**
	 * Set the current position in this channel.
	 * If set to a lower value, it may fail.
	 * Depending on the implementation you may have to rewind by reconstructing the channel.
	 * @param newPosition new position
	 * @return this
	 */
	PositionChannel position(final long newPosition) throws IOException;

	/**
	 * These factories adapt channels of various kinds into PositionChannel.
	 */
	final class Builder {
		private Builder() {
		}

		/**
		 * Create {@code PositionChannel} from a {@code ReadableByteChannel} or a {@code SeekableByteChannel}
		 * @param channel a readable byte channel
		 * @return a PositionChannel
		 */
		public static PositionChannel from(final Channel channel) {
			if (null == channel)
				throw new IllegalArgumentException(I18n.message("com.caltenor.libqvd.impl.nio.positionChannel.channel_is_null"));
			// Seekable must be tested first because SeekableByteChannel extends
			// ReadableByteChannel. In the other order, every channel would fall into the
			// forward-only wrapper.
			if (channel instanceof SeekableByteChannel) return from((SeekableByteChannel) channel);
			if (channel instanceof ReadableByteChannel) return from((ReadableByteChannel) channel);
			// Reached only for channels that cannot be read.
			throw new IllegalArgumentException("Unsupported channel type: " + channel.getClass().getName());
		}

		/**
		 * Create {@code PositionChannel} from a file path
		 * @param path file path
		 * @return a PositionChannel
		 */
		public static PositionChannel from(final Path path) throws IOException {
			if (null == path)
				throw new IllegalArgumentException(I18n.message("com.caltenor.libqvd.impl.nio.positionChannel.path_is_null"));
			// The file is opened read-only. Closing the returned channel closes it.
			final FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
			return new PositionChannel() {

				@Override
				public long position() throws IOException {
					return channel.position();
				}

				@Override
				public PositionChannel position(long newPosition) throws IOException {
					channel.position(newPosition);
					return this;
				}

				@Override
				public int read(ByteBuffer dst) throws IOException {
					int nbBytes = 0;
					int sum = 0;
					// The loop keeps reading until dst is full or a read returns 0 or -1. At end
					// of stream this returns 0, never -1.
					while (dst.hasRemaining() && (nbBytes = channel.read(dst)) > 0) {
						sum += nbBytes;
					}
					return sum;

				}

				@Override
				public boolean isOpen() {
					return channel.isOpen();
				}

				@Override
				public void close() throws IOException {
					channel.close();
				}
			};
		}

		/**
		 * Create {@code PositionChannel} from a {@code ReadableByteChannel}
		 * @param readableByteChannel a readable byte channel
		 * @return a PositionChannel
		 */
		public static PositionChannel from(final ReadableByteChannel readableByteChannel) {
			if (null == readableByteChannel)
				throw new IllegalArgumentException(I18n.message("com.caltenor.libqvd.impl.nio.positionChannel.channel_is_null"));
			return new PositionChannel() {
				// This counts only the bytes read through this wrapper, starting at 0 whatever was
				// consumed before wrapping.
				private long position = 0L;

				@Override
				public long position() throws IOException {
					return position;
				}

				@Override
				public PositionChannel position(long newPosition) throws IOException {
					// The stream cannot be rewound, so only forward moves are allowed.
					if (newPosition < position()) {
						throw new UnsupportedOperationException(I18n.message(
							"com.caltenor.libqvd.api.QVDReader.channel_cant_rewind",
							newPosition,
							position()
						));
					}
					// Skipping costs one single-byte read per byte, so skipping 1000 bytes takes
					// 1000 reads. At end of stream the loop stops early, and position() then stays
					// below newPosition without any error.
					while (position() < newPosition) {
						ByteBuffer buffer = ByteBuffer.allocate(1);
						// read() reports the end of the stream as 0 bytes read
						if (read(buffer) <= 0) break;
					}
					return this;
				}

				@Override
				public int read(ByteBuffer dst) throws IOException {
					int nbBytes = 0;
					int sum = 0;
					while (dst.hasRemaining() && (nbBytes = readableByteChannel.read(dst)) > 0) {
						sum += nbBytes;
					}
					// Only the bytes actually read advance the position.
					position += sum;
					return sum;
				}

				@Override
				public boolean isOpen() {
					return readableByteChannel.isOpen();
				}

				@Override
				public void close() throws IOException {
					readableByteChannel.close();
				}
			};
		}

		/**
		 * Create {@code PositionChannel} from a {@code SeekableByteChannel}
		 * @param seekableByteChannel a seekable byte channel
		 * @return a PositionChannel
		 */
		public static PositionChannel from(final SeekableByteChannel seekableByteChannel) {
			// No null check is done here. Only from(Channel) rejects null before dispatching.
			return new PositionChannel() {
				@Override
				public boolean isOpen() {
					return seekableByteChannel.isOpen();
				}

				@Override
				public void close() throws IOException {
					seekableByteChannel.close();
				}

				@Override
				public int read(ByteBuffer dst) throws IOException {
					int nbBytes = 0;
					int sum = 0;
					while (dst.hasRemaining() && (nbBytes = seekableByteChannel.read(dst)) > 0) {
						sum += nbBytes;
					}
					return sum;
				}

				@Override
				public long position() throws IOException {
					return seekableByteChannel.position();
				}

				@Override
				public PositionChannel position(long newPosition) throws IOException {
					seekableByteChannel.position(newPosition);
					return this;
				}
			};
		}

		/**
		 * A closed channel
		 * @return a closed channel
		 */
		public static PositionChannel silentClosed() {
			// Unlike the other wrappers, read() here returns -1, position is always 0, position(n)
			// is ignored and close() does nothing.
			return new PositionChannel() {
				@Override
				public long position() throws IOException {
					return 0L;
				}

				@Override
				public PositionChannel position(long newPosition) throws IOException {
					return this;
				}

				@Override
				public int read(ByteBuffer dst) throws IOException {
					return -1;
				}

				@Override
				public boolean isOpen() {
					return false;
				}

				@Override
				public void close() throws IOException {
				}
			};
		}

	}
}
