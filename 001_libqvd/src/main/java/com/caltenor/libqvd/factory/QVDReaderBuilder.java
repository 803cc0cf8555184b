package com.caltenor.libqvd.factory;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.impl.nio.QVDReaderImpl;
import com.caltenor.libqvd.service.I18n;

import java.nio.channels.Channel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Builder for {@link QVDReader qvd reader} objects.
 */
@Getter
public class QVDReaderBuilder {

    // source and its properties
    private Path path;
    /**
     * Only one of path and channel may be set. checkSource rejects a second source.
     */
    private Channel channel;
    /**
     * Set by withChannel on every call, so this default never applies to a channel source.
     */
    private boolean closeChannel = true;
    private boolean isDirectBuffer;

    // modes
    private boolean loadOnlyHeader;
    /**
     * By default rows are loaded on random access and are not cached.
     */
    private QVDReader.RowLoadMode rowLoadMode = QVDReader.RowLoadMode.ON_DEMAND;
    /**
     * withSelect replaces this with a fixed-size list backed by the given array. Later writes to
     * that array show through.
     */
    private List<String> select = Collections.emptyList();

    /**
     * Creates a {@link QVDReaderBuilder builder} for QVDReader's instances.
     *
     * @return a {@link QVDReaderBuilder builder} for QVDReader's instances.
     */
    public static QVDReaderBuilder create() {
        return new QVDReaderBuilder();
    }

    private QVDReaderBuilder() {
    }

    /**
     * Set the QVD file source.
     *
     * @param path the QVD file source.
     * @return the builder instance.
     */
    public QVDReaderBuilder withPath(final Path path) {
        // The check runs before assignment, so a second withPath, or withPath after withChannel,
        // throws even for the same source. withPath(null) leaves no source set, and build() then
        // rejects it.
        checkSource();
        this.path = path;
        return this;
    }

    /**
     * Set the QVD file source as {@link Channel channel}.
     *
     * @param channel        the channel from where to read data from.
     * @param shouldBeClosed If the channel must be closed by the service.
     * @return the builder instance.
     */
    public QVDReaderBuilder withChannel(final Channel channel, boolean shouldBeClosed) {
        // A null channel likewise leaves no source set, and the closing flag is still stored.
        checkSource();
        this.channel = channel;
        this.closeChannel = shouldBeClosed;
        return this;
    }

    /**
     * Sets whether the service should use a direct buffer to read the source.
     *
     * @param isDirectBuffer true if a direct allocation should be made, false otherwise.
     * @return the builder instance.
     */
    public QVDReaderBuilder withDirectBuffer(final boolean isDirectBuffer) {
        this.isDirectBuffer = isDirectBuffer;
        return this;
    }

    /**
     * Whether only the header of the QVD should be loaded or not.
     *
     * @param loadOnlyHeader true if only the header should be loaded, false if the full QVD should be loaded.
     * @return the builder instance.
     */
    public QVDReaderBuilder withLoadOnlyHeader(boolean loadOnlyHeader) {
        this.loadOnlyHeader = loadOnlyHeader;
        return this;
    }

    /**
     * Set the mode parameters for rows loading
     *
     * @param rowLoadMode {@link QVDReader.RowLoadMode}
     * @return the builder instance.
     */
    public QVDReaderBuilder withRowLoadMode(final QVDReader.RowLoadMode rowLoadMode) {
        this.rowLoadMode = rowLoadMode;
        return this;
    }

    /**
     * Set fields to be selected
     *
     * @param select list of fields to be read from QVD.
     * @return the builder instance.
     */
    public QVDReaderBuilder withSelect(final String... select) {
        this.select = Arrays.asList(select);
        return this;
    }

    /**
     * Either source counts as already set.
     */
    private void checkSource() {
        if (path != null || channel != null) {
            throw new IllegalStateException(I18n.message("com.caltenor.libqvd.api.QVDReader.Builder.source_already_set"));
        }
    }

    /**
     * Build the {@link QVDReader qvd reader} with values stored in the instance.
     *
     * @return the {@link QVDReader qvd reader} with values stored in the instance.
     */
    public QVDReader build() {
        // Reached when neither withPath nor withChannel was given a non-null value.
        if (path == null && channel == null) {
            throw new IllegalStateException(I18n.message("com.caltenor.libqvd.api.QVDReader.Builder.source_not_set"));
        }
        return new QVDReaderImpl(this);
    }

}
