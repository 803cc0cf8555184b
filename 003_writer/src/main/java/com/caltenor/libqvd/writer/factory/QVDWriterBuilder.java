/*
 * Collects a destination, writer settings and table metadata through chained setters, then build()
 * checks them and hands all three to QVDWriterImpl. Settings start with deduplication on, direct
 * buffers on and MEMORY mode, so a caller only sets them to change those. Destinations come from
 * the static newDestination factories: a path destination opens a new byte channel with the
 * options of its write mode, while a channel destination hands back the channel it was given.
 */
package com.caltenor.libqvd.writer.factory;

import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.impl.nio.QVDWriterImpl;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class QVDWriterBuilder {

  private WriterSettings settings =
      WriterSettings.builder()
          .enableDeduplication(true)
          .directBuffer(true)
          .mode(Mode.MEMORY)
          .build();
  private Metadata metadata;

  private Destination destination;

  public static QVDWriterBuilder create() {
    return new QVDWriterBuilder();
  }

  public QVDWriterBuilder destination(Destination destination) {
    this.destination = destination;
    return this;
  }

  public QVDWriterBuilder settings(WriterSettings settings) {
    this.settings = settings;
    return this;
  }

  public QVDWriterBuilder metadata(Metadata metadata) {
    this.metadata = metadata;
    return this;
  }

  /**
   * @return An instance of {@link QVDWriter}
   */
  public QVDWriter build() {
    // Checks run in this order (destination, metadata, then a non-empty table name), and the first
    // one missing throws IllegalStateException, so no writer is built from incomplete input.
    if (destination == null) {
      throw new IllegalStateException("Destination is required");
    }
    if (metadata == null) {
      throw new IllegalStateException("Metadata is required");
    }
    if (metadata.tableName == null || metadata.tableName.isEmpty()) {
      throw new IllegalStateException("Table name is required");
    }

    return new QVDWriterImpl(destination, settings, metadata);
  }

  public static ChannelDestination newDestination(WritableByteChannel outChannel) {
    return new ChannelDestination(outChannel);
  }

  public static PathDestination newDestination(Path path, WriteMode writeMode) {
    return new PathDestination(path, writeMode);
  }

  public static PathDestination newDestination(Path path) {
    return new PathDestination(path);
  }

  public enum Mode {
    MEMORY,
    MIXED_MEMORY_DB,
    @Deprecated
    DB
  }

  @Getter
  @Setter
  @Accessors(chain = true)
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static final class WriterSettings {
    /**
     * Builder.Default keeps these values when a builder call leaves the field out, so
     * WriterSettings.builder().build() gives MEMORY mode with deduplication and direct buffers on.
     */
    @Builder.Default private Mode mode = Mode.MEMORY;

    @Builder.Default private boolean enableDeduplication = true;
    @Builder.Default private boolean directBuffer = true;
  }

  /**
   * tableName has no default and build() rejects it when null or empty; creatorDoc and qvBuildNo
   * fall back to an empty string and 1 when left out of the builder.
   */
  @FieldDefaults(level = AccessLevel.PRIVATE)
  @Getter
  @Setter
  @Accessors(chain = true)
  @AllArgsConstructor
  @Builder
  @NoArgsConstructor
  public static final class Metadata {

    /** The name of the table. */
    String tableName;

    /** Optional. The creator document. */
    @Builder.Default String creatorDoc = "";

    /** Optional. The QlikView build number. */
    @Builder.Default int qvBuildNo = 1;

    /**
     * Field names to identify a unique row (Optional). <br>
     * Defines values from the columns which together provide unique identification of the row.
     */
    final Set<String> keys = new HashSet<>();
  }

  public interface Destination {

    WritableByteChannel toChannel() throws IOException;
  }

  /**
   * The options decide what happens to an existing file: CREATE uses CREATE_NEW, so
   * Files.newByteChannel fails if the path already exists, while OVERWRITE creates the file if
   * needed or truncates an existing one to zero length.
   */
  public enum WriteMode {
    CREATE {
      @Override
      public StandardOpenOption[] options() {
        return new StandardOpenOption[] {StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW};
      }
    },
    OVERWRITE {
      @Override
      public StandardOpenOption[] options() {
        return new StandardOpenOption[] {
          StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING
        };
      }
    };

    public abstract StandardOpenOption[] options();
  }

  /**
   * The all-field constructor is private, so instances come from newDestination or from the public
   * one-argument constructor.
   */
  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static final class PathDestination implements Destination {

    private final Path path;
    private final WriteMode writeMode;

    /**
     * Defaults to CREATE, so a file that already exists is never replaced through this
     * constructor.
     */
    public PathDestination(Path path) {
      this(path, WriteMode.CREATE);
    }

    public Path getPath() {
      return path;
    }

    public WriteMode getWriteMode() {
      return writeMode;
    }

    @Override
    public WritableByteChannel toChannel() throws IOException {
      // Each call opens a new channel on the path, so two calls give two separate channels.
      return Files.newByteChannel(this.path, writeMode.options());
    }

    @Override
    public String toString() {
      return String.format("Path destination: %s", this.path.toString());
    }
  }

  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static final class ChannelDestination implements Destination {

    private final WritableByteChannel channel;

    @Override
    public WritableByteChannel toChannel() {
      // Returns the same channel on every call, unlike PathDestination, which opens a new one each
      // time.
      return channel;
    }

    public WritableByteChannel getChannel() {
      return channel;
    }

    @Override
    public String toString() {
      return String.format("Channel destination: %s", this.channel.toString());
    }
  }
}
