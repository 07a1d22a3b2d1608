/*
 * Concrete file store whose resource sets are plain FileResourceSet instances, one per numbered
 * subdirectory, built from the id and directory that load() passes in.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import java.io.File;

public class AuxiliaryFileStore extends AbstractFileStore<FileResourceSet> {
    public AuxiliaryFileStore(final File parentDirectory, final DirectoryClassLoader libraryLoader) {
        super(parentDirectory, libraryLoader);
    }

    @Override
    protected FileResourceSet createResourceSetImpl(final int id, final File directory) {
        return new FileResourceSet(id, directory);
    }
}
