/*
 * Describes a folder and, recursively, everything inside it, so the tree can be created in a
 * repository, rebuilt as runtime objects and written to disk. It is filled either from a
 * properties record with a directory or from a live RuntimeFolderConfiguration; both paths end
 * with one META typed-properties entry. createComponent, loadConfiguration and store each handle
 * this folder first and then delegate to every child set, so one call walks the whole tree.
 * loadConfiguration uses the name that createComponent reads from the meta properties, so creation
 * must run first.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ComponentCreationException;
import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.folder.RuntimeFolderConfiguration;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class FolderPropertiesSet implements FolderComponentPropertiesSet
{
    private final static Logger LOG;
    private final int id;
    private final ConfigurationProperties meta;
    /**
     * Child sets, one per item in the folder; each is handled after this folder by create, load
     * and store.
     */
    private final Set<FolderComponentPropertiesSet> subComponents;
    /**
     * Assigned only in createComponent, from the meta properties; it stays null until then.
     */
    private String name;
    private Set<TypedConfigurationProperties> typedProperties;
    /**
     * Read only in the first constructor to choose where children come from; the second
     * constructor sets it to true.
     */
    private boolean createRecursively;
    private final static String[] STRINGS;
    
    public FolderPropertiesSet(final IdentifiedConfigurationProperties inputProperties, final File folderDirectory, final boolean isNewComponent) throws ConfigurationException {
        this.id = inputProperties.getID();
        this.meta = inputProperties.getProperties();
        this.createRecursively = isNewComponent;
        if (this.createRecursively) {
            // For a new component, the factory turns the directory's contents into child sets; an
            // existing one starts with no children.
            this.subComponents = new PropertiesSetFactory().createComponentsPropertiesSets(folderDirectory);
        }
        else {
            this.subComponents = new HashSet<FolderComponentPropertiesSet>();
        }
        this.typedProperties = this.initialiseTypedProperties();
    }
    
    public FolderPropertiesSet(final RuntimeFolderConfiguration folderConfiguration) {
        this.id = folderConfiguration.getID();
        // Here the meta properties are built, not read, and hold the folder type and the display
        // name.
        this.meta = this.getMetaProperties(folderConfiguration);
        this.createRecursively = true;
        this.subComponents = new HashSet<FolderComponentPropertiesSet>();
        for (final ManagedFolderComponent component : folderConfiguration.getContents()) {
            // Each runtime component builds its own properties set, so nested folders recurse
            // through this constructor.
            this.subComponents.add(component.createPropertiesSet());
        }
        this.typedProperties = this.initialiseTypedProperties();
    }
    
    /**
     * Builds a typed set with exactly one entry: the META wrapper around this.meta.
     */
    private Set<TypedConfigurationProperties> initialiseTypedProperties() {
        final Set<TypedConfigurationProperties> retval = new HashSet<TypedConfigurationProperties>();
        retval.add(new TypedConfigurationProperties(this.meta, ConfigurationPropertiesType.META));
        return retval;
    }
    
    private ConfigurationProperties getMetaProperties(final RuntimeFolderConfiguration folderConfiguration) {
        final ConfigurationProperties metaProperties = new ConfigurationProperties();
        try {
            metaProperties.setProperty(STRINGS[0], ComponentType.FOLDER_TYPE.getName());
            metaProperties.setProperty(STRINGS[1], folderConfiguration.getDisplayName());
        }
        catch (ConfigurationException e) {
            // A failure to set either property is treated as impossible; with assertions off, the
            // properties set so far are returned.
            assert false : STRINGS[2];
        }
        return metaProperties;
    }
    
    @Override
    public int getID() {
        return this.id;
    }
    
    @Override
    public void createComponent(final Repository repository, final ComponentTypeRegistry componentTypeRegistry) throws ComponentCreationException {
        // The ID is reserved before the folder is created, and the folder exists before any child
        // is created inside it.
        repository.reserveID(this.id);
        FolderPropertiesSet.LOG.debug(STRINGS[3] + this.id + STRINGS[5]);
        // Read with the same key that getMetaProperties writes the display name under.
        this.name = this.meta.getProperty(STRINGS[1]);
        repository.createFolder(this.id, this.name);
        try {
            for (final FolderComponentPropertiesSet propertiesSet : this.subComponents) {
                propertiesSet.createComponent(repository, componentTypeRegistry);
            }
        }
        catch (ConfigurationException e) {
            // Configuration failures from children are rewrapped, so callers see a single creation
            // exception type.
            throw new ComponentCreationException(STRINGS[4], e);
        }
    }
    
    @Override
    public ManagedFolder loadConfiguration(final LoadingContext loadingContext) throws ComponentNotFoundException {
        final Repository repository = loadingContext.getRepository();
        final ManagedFolder folder = repository.getFolder(this.id);
        final Set<ManagedFolderComponent> subComponentsSet = new HashSet<ManagedFolderComponent>();
        for (final FolderComponentPropertiesSet propertiesSet : this.subComponents) {
            final ManagedFolderComponent comp = propertiesSet.loadConfiguration(loadingContext);
            subComponentsSet.add(comp);
            // Each loaded child is linked back to the repository's folder before rebuild installs
            // the full child set, the ID and the name that createComponent captured.
            comp.setParentFolder(folder);
        }
        folder.rebuild(this.id, this.name, subComponentsSet);
        return folder;
    }
    
    @Override
    public void store(final File repositoryFolder) throws IOException {
        // Each folder gets a subdirectory named by its ID, so ID 42 under repositoryFolder becomes
        // repositoryFolder/42, and children store into it; the disk layout mirrors the tree.
        final File folderFolder = new File(repositoryFolder, Integer.toString(this.id));
        ConfigurationUtils.checkDirectoryExists(folderFolder);
        ConfigurationUtils.storeProperties(this.meta, folderFolder);
        for (final FolderComponentPropertiesSet subComponent : this.subComponents) {
            subComponent.store(folderFolder);
        }
    }
    
    @Override
    public TypedConfigurationProperties getMetaProperties() {
        // Returns a new wrapper on each call, unlike getTypedPropertiesSet, which returns the set
        // built at construction.
        return new TypedConfigurationProperties(this.meta, ConfigurationPropertiesType.META);
    }
    
    @Override
    public Set<TypedConfigurationProperties> getTypedPropertiesSet() {
        return this.typedProperties;
    }
    
    public Set<FolderComponentPropertiesSet> getContentsPropertiesSets() {
        // Returns the field itself, so changes made by the caller affect later create, load and
        // store calls.
        return this.subComponents;
    }
    
    // Unmasks a string constant by XOR-ing each character with a rotating key.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so the
            // key is 35. XOR-ing again with the same key restores the input.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded constants share one instance.
        return new String(chars).intern();
    }
    
    static {
        // Decoded once at class load, before LOG is set. STRINGS[1] is the display-name key shared
        // by getMetaProperties and createComponent.
        STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
        LOG = Logger.getLogger(FolderPropertiesSet.class);
    }
}
