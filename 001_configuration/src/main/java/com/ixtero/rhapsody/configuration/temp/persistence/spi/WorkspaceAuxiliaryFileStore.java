/*
 * Presents an auxiliary file store, held under a subdirectory of the workspace, as a
 * WorkspaceStore. The constructor builds the AuxiliaryFileStore over that directory with the given
 * class loader. load() reads it from disk, and loadInto then installs that same instance as the
 * repository's file store, so load should run first. Change calculation asks the repository's
 * current file store to compare itself against this workspace store, and incremental loading does
 * exactly what a full load does.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.files.AuxiliaryFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DirectoryClassLoader;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;

import java.io.File;
import java.util.Set;

public class WorkspaceAuxiliaryFileStore implements WorkspaceStore {
    private static final String AUXILIARY_FILES_DIR_NAME = "".intern();
    private final AuxiliaryFileStore auxiliaryFileStore;
    private final File directory;

    public WorkspaceAuxiliaryFileStore(File workspaceDirectory, ChangeRecordFactory changeRecordFactory, DirectoryClassLoader directoryClassLoader) {
        this.directory = new File(workspaceDirectory, AUXILIARY_FILES_DIR_NAME);
		this.auxiliaryFileStore = new AuxiliaryFileStore(this.directory, directoryClassLoader);
    }

    public Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException {
        // The repository's installed store is the receiver and this workspace store the argument;
        // swapping them would change which side the records treat as the comparison base.
        return repository.getFileStore().calculateChanges(auxiliaryFileStore);
    }

    public File getDirectory() {
        return directory;
    }

    public ChangedObjectType getType() {
        return ChangedObjectType.FILE;
    }

    public void load() throws ConfigurationException {
        auxiliaryFileStore.load();
    }

    public void loadInto(LoadingContext loadingContext) {
        Repository repository = loadingContext.getRepository();
        // The store object built in the constructor is what the repository receives, so it carries
        // whatever the last load() read.
        repository.setFileStore(auxiliaryFileStore);
    }

    public void incrementalLoadInto(LoadingContext loadingContext) {
        // Unlike the definition store, nothing in the repository is cleared before the full load
        // is repeated.
        loadInto(loadingContext);
    }
}
