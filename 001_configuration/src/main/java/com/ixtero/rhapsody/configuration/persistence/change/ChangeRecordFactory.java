package com.ixtero.rhapsody.configuration.persistence.change;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Makes the {@link ChangeRecord}s that describe the changes to a workspace. The id names the changed object;
 * the path is relative to the directory of the store that keeps it.
 */
public class ChangeRecordFactory {

    public ChangeRecord createAddRecord(final ChangedObjectType type, final int id, final String path, final byte[] content) {
        return new ChangeRecord(type, path, content);
    }

    /**
     * @throws NoEditMadeException if the current file already holds the new content
     */
    public ChangeRecord createEditRecord(final ChangedObjectType type, final int id, final String path, final File currentFile,
            final byte[] newContent) throws NoEditMadeException {
        try {
            if (Arrays.equals(Files.readAllBytes(currentFile.toPath()), newContent)) {
                throw new NoEditMadeException();
            }
        } catch (final IOException exception) {
            // a file that cannot be read is overwritten
        }
        return new ChangeRecord(type, path, newContent);
    }

    public ChangeRecord createDeleteRecord(final ChangedObjectType type, final int id, final String path) {
        return new ChangeRecord(type, path, null);
    }
}
