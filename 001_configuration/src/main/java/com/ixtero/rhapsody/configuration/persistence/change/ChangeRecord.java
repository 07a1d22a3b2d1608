package com.ixtero.rhapsody.configuration.persistence.change;

import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;

/**
 * One change to one file or directory of a workspace store: the new content of a file that is added or edited,
 * or the removal of a file or a whole directory. Made by the {@link ChangeRecordFactory}.
 */
public final class ChangeRecord {
    private final ChangedObjectType type;
    private final String path;
    private final byte[] content;

    /**
     * @param content the new content of the file, or <code>null</code> for a delete
     */
    ChangeRecord(final ChangedObjectType type, final String path, final byte[] content) {
        this.type = type;
        this.path = path;
        this.content = content;
    }

    /**
     * @return the path relative to the directory of the store that keeps the changed object
     */
    public String getPath() {
        return path;
    }

    public ChangedObjectType getChangedObjectType() {
        return type;
    }

    /**
     * Applies the change to the given file: writes the new content, making any missing parent directories,
     * or deletes the file or the whole directory.
     */
    public void apply(final File target) throws CouldNotApplyChangeException {
        try {
            if (content == null) {
                if (target.isDirectory()) {
                    ConfigurationUtils.deleteDirectory(target);
                } else if (target.exists() && !target.delete()) {
                    throw new IOException("Could not delete " + target);
                }
            } else {
                ConfigurationUtils.checkDirectoryExists(target.getParentFile());
                Files.write(target.toPath(), content);
            }
        } catch (final IOException exception) {
            throw new CouldNotApplyChangeException("Could not apply the change to " + target, exception);
        }
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof ChangeRecord)) {
            return false;
        }
        final ChangeRecord other = (ChangeRecord) object;
        return type == other.type && path.equals(other.path) && Arrays.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path) * 31 + Arrays.hashCode(content);
    }
}
