/*
 * Contract for one kind of workspace content: read from its directory, installed into a repository
 * in full or incrementally, and compared with the repository to produce change records whose kind
 * getType names. The implementations shown read their files in load() and expect it before
 * loadInto.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;

import java.io.File;
import java.util.Set;

public interface WorkspaceStore {

    File getDirectory();

    ChangedObjectType getType();

    void load() throws ConfigurationException;

    void loadInto(LoadingContext loadingContext) throws ConfigurationException;

    void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException;

    Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException;
}
