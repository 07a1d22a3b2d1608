/*
 * Stores folder components in a subdirectory of the workspace. It detects changes by walking the
 * repository with a change-detection visitor, does a full load from disk, and applies incremental
 * loads keyed by component id. Both load paths create each component before loading any
 * configuration. After a full load the root folder is rebuilt from the loaded components, while an
 * incremental load attaches each new component to its parent folder.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ComponentCreationException;
import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.folder.FolderNotFoundException;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.folder.RootManagedFolder;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.PropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.PropertiesSetFactory;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class ComponentStore implements WorkspaceStore {
    private static final String CONFIGURATION_DIR_NAME;
    /**
     * Messages used for exceptions: the first when change detection fails, the second when a
     * component is missing during a full load.
     */
    private static final String[] strings;

    static {
        // Each string is XOR-encoded with a five-value key cycled by character position
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; ++index) {
            final char[] charArray = encoded[index].toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final char c = charArray[i];
                int key = 0;
                switch (i % 5) {
                    case 0: {
                        key = 83;
                        break;
                    }
                    case 1: {
                        key = 2;
                        break;
                    }
                    case 2: {
                        key = 65;
                        break;
                    }
                    case 3: {
                        key = 7;
                        break;
                    }
                    default: {
                        key = 118;
                        break;
                    }
                }
                charArray[i] = (char)(c ^ key);
            }
            decoded[index] = new String(charArray).intern();
        }
        // The first decoded entry names this store's subdirectory, and the rest become the
        // messages.
        CONFIGURATION_DIR_NAME = decoded[0];
        strings = new String[] { decoded[1], decoded[2] };
    }

    /**
     * Fixed at construction as the workspace directory joined with the configuration directory
     * name; every file this store reads is resolved under it.
     */
    private final File directory;
    private final ChangeRecordFactory changeRecordFactory;
    private final ComponentTypeRegistry typeRegistry;

    public ComponentStore(final File workspaceDirectory, final ChangeRecordFactory changeRecordFactory, final ComponentTypeRegistry typeRegistry) {
        this.directory = new File(workspaceDirectory, ComponentStore.CONFIGURATION_DIR_NAME);
        this.changeRecordFactory = changeRecordFactory;
        this.typeRegistry = typeRegistry;
    }

    @Override
    public Set<ChangeRecord> calculateChanges(final Repository repository) throws ChangeRecordGenerationException {
        // The visitor walks folders, communication points, routes and filters in that order. A
        // ConfigurationException from any walk is rethrown as ChangeRecordGenerationException, and
        // no partial changes are returned.
        final ConfigurationChangeDetectionVisitor visitor = new ConfigurationChangeDetectionVisitor(this.directory, this.changeRecordFactory);
        try {
            repository.visitFolders(visitor);
            repository.visitCommunicationPoints(visitor);
            repository.visitRoutes(visitor);
            repository.visitFilters(visitor);
        }
        catch (final ConfigurationException e) {
            throw new ChangeRecordGenerationException(ComponentStore.strings[0], e);
        }
        return visitor.getChanges();
    }

    @Override
    public File getDirectory() {
        return this.directory;
    }

    @Override
    public ChangedObjectType getType() {
        return ChangedObjectType.COMPONENT;
    }

    /**
     * Does nothing; components are read by loadInto.
     */
    @Override
    public void load() throws ConfigurationException {
    }

    @Override
    public void loadInto(final LoadingContext context) throws ConfigurationException {
        // The first loop creates every component in the repository before the second loop loads
        // any configuration. A ComponentNotFoundException in the second loop is treated as
        // impossible: it trips the assert when assertions are enabled and otherwise becomes a
        // ConfigurationException.
        final Set<ManagedFolderComponent> loadedComponents = new HashSet<ManagedFolderComponent>();
        final PropertiesSetFactory propertiesSetFactory = new PropertiesSetFactory();
        final Set<FolderComponentPropertiesSet> propertiesSets = propertiesSetFactory.createComponentsPropertiesSets(this.directory);
        for (final FolderComponentPropertiesSet propertiesSet : propertiesSets) {
            propertiesSet.createComponent(context.getRepository(), this.typeRegistry);
        }
        for (final FolderComponentPropertiesSet propertiesSet : propertiesSets) {
            try {
                loadedComponents.add(propertiesSet.loadConfiguration(context));
            }
            catch (final ComponentNotFoundException e) {
                assert false : ComponentStore.strings[1];
                throw new ConfigurationException(ComponentStore.strings[1]);
            }
        }
        // The root folder is rebuilt from every component loaded above.
        RootManagedFolder.getInstance().rebuild(loadedComponents);
    }

    /**
     * Does nothing; the four-argument overload does the incremental work.
     */
    @Override
    public void incrementalLoadInto(final LoadingContext context) {
    }

    /**
     * Map keys are component ids and values are file names relative to the store directory. Steps
     * run in this order: create added components, load and attach them to folders, reload changed
     * ones, then delete removed ids.
     */
    public void incrementalLoadInto(final LoadingContext context, final SortedMap<Integer, String> addedNames, final SortedMap<Integer, String> changedNames, final Set<Integer> deletedNames) throws ConfigurationException {
        final Repository repository = context.getRepository();

        final Set<PropertiesSet> newComponents = createComponents(addedNames, repository);
        loadNewComponents(context, addedNames, newComponents);
        reloadComponents(context, changedNames);
        deleteComponents(deletedNames, repository);
    }

    /**
     * Each id goes to deleteDestination. If one throws, the loop stops and the deletions already
     * made stay in place.
     */
    private void deleteComponents(final Set<Integer> deletedNames, final Repository repository) throws ComponentNotFoundException {
        for (final Integer id : deletedNames) {
            repository.deleteDestination(id);
        }
    }

    /**
     * Changed entries only reload configuration from their files; no component is created, so each
     * must already exist in the repository.
     */
    private void reloadComponents(final LoadingContext context, final SortedMap<Integer, String> changedNames) throws ConfigurationException, ComponentNotFoundException {
        final PropertiesSetFactory propertiesSetFactory = new PropertiesSetFactory();

        for (Map.Entry<Integer, String> changedEntry : changedNames.entrySet()) {
            final int id = changedEntry.getKey();
            final String name = changedEntry.getValue();
            final PropertiesSet propertiesSet = propertiesSetFactory.createPropertiesSet(new File(this.directory, name), id);
            propertiesSet.loadConfiguration(context);
        }
    }

    /**
     * Results that are not ManagedFolderComponent are skipped. The parent folder id is the path
     * segment just before the last separator. With '/' as separator, "5/x" gives slashIndex 1 and
     * parentSlashIndex 0, so the segment is "5" and the folder is 5. For "a/5/x" the indexes are 3
     * and 2, again giving "5". For "x" the segment is empty, which selects the root folder. A
     * non-numeric segment makes parseInt throw NumberFormatException.
     */
    private void loadNewComponents(final LoadingContext context, final SortedMap<Integer, String> addedNames, final Set<PropertiesSet> newComponents) throws ComponentNotFoundException, FolderNotFoundException {
        for (final PropertiesSet propertiesSet : newComponents) {
            final Object o = propertiesSet.loadConfiguration(context);
            if (!(o instanceof ManagedFolderComponent))
                continue;
            final ManagedFolderComponent component = (ManagedFolderComponent)o;
            final String name = addedNames.get(component.getID());
            final int slashIndex = name.lastIndexOf(File.separatorChar);
            int parentSlashIndex = name.lastIndexOf(File.separatorChar, slashIndex - 1);
            parentSlashIndex = parentSlashIndex + 1;
            final String folderSegment = name.substring(parentSlashIndex, (slashIndex < 0) ? 0 : slashIndex);
            final boolean rootFolder = folderSegment.equals("");
            ManagedFolder folder = null;
            if (rootFolder) {
                folder = RootManagedFolder.getInstance();
            } else {
                final int folderID = Integer.parseInt(folderSegment);
                folder = context.getRepository().getFolder(folderID);
            }
            // Both sides of the link are set: the folder's admin configuration gains the
            // component, and the component records the folder as its parent.
            folder.getAdminConfiguration().addComponent(component);
            component.setParentFolder(folder);
        }
    }

    /**
     * Every added entry's component is created in the repository before any of them loads
     * configuration. The result is a HashSet, so the later loading does not follow addedNames' id
     * order.
     */
    private Set<PropertiesSet> createComponents(final SortedMap<Integer, String> addedNames, final Repository repository) throws ConfigurationException, ComponentCreationException {
        final PropertiesSetFactory propertiesSetFactory = new PropertiesSetFactory();
        final Set<PropertiesSet> propertiesSetSet = new HashSet<PropertiesSet>();
        for (final Map.Entry<Integer, String> entry : addedNames.entrySet()) {
            final int id = entry.getKey();
            final String name = entry.getValue();
            final PropertiesSet propertiesSet = propertiesSetFactory.createPropertiesSet(new File(this.directory, name), id);
            propertiesSet.createComponent(repository, this.typeRegistry);
            propertiesSetSet.add(propertiesSet);
        }
        return propertiesSetSet;
    }
}
