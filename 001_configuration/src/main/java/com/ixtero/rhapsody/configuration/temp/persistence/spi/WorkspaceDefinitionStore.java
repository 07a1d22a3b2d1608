/*
 * Reads definition files from a subdirectory of the workspace, turns them into definitions in a
 * repository and computes change records between workspace and repository. load() fills a
 * DefinitionFileStore from disk; loadInto then sets that store on the repository and creates one
 * definition from the meta information of each resource set it holds. incrementalLoadInto clears
 * the repository's definitions first, so they are rebuilt from the current files rather than added
 * on top. calculateChanges merges two sources: a visitor walk over the repository's definitions,
 * and a comparison of the repository's definition store with the workspace store.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.definition.DefinitionCreationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DefinitionFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DefinitionResourceSet;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DirectoryClassLoader;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationProperties;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.DefinitionProperties;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;

import java.io.File;
import java.util.Set;

public class WorkspaceDefinitionStore implements WorkspaceStore {
    private static final String DEFINITIONS_DIR_NAME = "".intern();
    private final DefinitionFileStore definitions;
    private final File definitionsDirectory;
    private final ChangeRecordFactory recordFactory;

    public WorkspaceDefinitionStore(File workspaceDirectory, ChangeRecordFactory changeRecordFactory, DirectoryClassLoader directoryClassLoader) {
        this.definitions = new DefinitionFileStore(new File(workspaceDirectory, DEFINITIONS_DIR_NAME), directoryClassLoader);
        // Built from the same workspace directory and name as the store's own directory, so
        // getDirectory reports the path the store reads.
        this.definitionsDirectory = new File(workspaceDirectory, DEFINITIONS_DIR_NAME);
        this.recordFactory = changeRecordFactory;
    }


    public void load() throws ConfigurationException {
        definitions.load();
    }

    public void loadInto(LoadingContext loadingContext) throws DefinitionCreationException {
        Repository repository = loadingContext.getRepository();
        IdConverter idConverter = repository.getIdConverter();
        // The repository holds this store before any definition is created from it.
        repository.setDefinitionStore(definitions);

        for (DefinitionResourceSet resourceSet : definitions.getAllResourceSets()) {
            ConfigurationProperties metaInformation = resourceSet.getMetaInformation();

            DefinitionProperties properties = new DefinitionProperties(metaInformation);
            // A failing createDefinition throws DefinitionCreationException and ends the loop,
            // leaving the definitions created so far in the repository.
            properties.createDefinition(repository, idConverter);
        }
    }

    public void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException {
        Repository repository = loadingContext.getRepository();
        // Clearing comes before loadInto, which itself only adds definitions.
        repository.clearDefinitions();

        loadInto(loadingContext);
    }

    public Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException {
        // Fresh per call, so changes collected on an earlier call do not carry over.
        DefinitionChangeDetectionVisitor visitor = new DefinitionChangeDetectionVisitor(recordFactory);
        try {
            repository.visitDefinitions(visitor);
        } catch (ConfigurationException exception) {
            // should not happen
            assert false: "";
        }

        // The visitor has seen every repository definition and now compares what it collected with
        // the loaded workspace files.
        Set<ChangeRecord> changesCalculatedFromVisitor = visitor.getChanges(definitions);

        // The store comparison's records are added into the visitor's set, and that one set is
        // returned.
        changesCalculatedFromVisitor.addAll(repository.getDefinitionStore().calculateChanges(definitions));
        return changesCalculatedFromVisitor;
    }

    public File getDirectory() {
        return definitionsDirectory;
    }

    public ChangedObjectType getType() {
        return ChangedObjectType.DEFINITION_FILE;
    }

}
