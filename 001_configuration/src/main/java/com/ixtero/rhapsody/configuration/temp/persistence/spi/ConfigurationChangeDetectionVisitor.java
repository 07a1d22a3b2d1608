package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.communicationpoint.AdminCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.filter.AdminFilterConfiguration;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.folder.AdminFolderConfiguration;
import com.ixtero.rhapsody.configuration.folder.FolderVisitor;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.configuration.repository.CommunicationPointVisitor;
import com.ixtero.rhapsody.configuration.repository.FilterVisitor;
import com.ixtero.rhapsody.configuration.repository.RouteVisitor;
import com.ixtero.rhapsody.configuration.route.AdminRouteConfiguration;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.CommunicationPointPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationPropertiesType;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FilterPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.PropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.RoutePropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.TypedConfigurationProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Visits every Managed object in order to determine changes made.<br>
 * All changes will be returned as a set that represents the differences between the old state and new state.<br>
 */
public class ConfigurationChangeDetectionVisitor implements CommunicationPointVisitor, RouteVisitor, FolderVisitor, FilterVisitor {

    private final Set<ChangeRecord> changes;
    private final File configurationDir;
    private final ChangeRecordFactory recordFactory;
    private static final String[] strings;

    /**
     * Creates a ConfigurationChangeDetectionVisitor.
     *
     * @param configurationDir where config files are stored.
     */
    public ConfigurationChangeDetectionVisitor(File configurationDir, ChangeRecordFactory recordFactory) {
        this.changes = new HashSet<>();

        this.configurationDir = configurationDir;
        this.recordFactory = recordFactory;
    }

    @Override
    public void visitFolder(ManagedFolder folder) throws ConfigurationException {
        try {
            if (folder.isDeleted()) {
                addFolderComponentDeleteRecord(folder, folder.getParentFolder());
            } else if (folder.isNew()) {
                addFolderComponentAddRecords(folder);
            } else {
                if (folder.getAdminConfiguration().isChanged()) {
                    AdminFolderConfiguration newAdminConfig = folder.getAdminConfiguration();

                    if (newAdminConfig.isNameChanged()) {
                        FolderPropertiesSet propertiesSet = new FolderPropertiesSet(newAdminConfig);

                        addEditRecord(propertiesSet.getMetaProperties(), folder.getID(), folder.getIdPath());
                    }

                    if (newAdminConfig.isContentsChanged()) {
                        for (ManagedFolderComponent component : newAdminConfig.getAddedComponents()) {
                            if (!component.isNew()) {
                                addFolderComponentAddRecords(component);
                            }
                        }

                        for (ManagedFolderComponent component : newAdminConfig.getRemovedComponents()) {
                            if (!component.isDeleted()) {
                                addFolderComponentDeleteRecord(component, folder);
                            }
                        }
                    }
                }
            }
        } catch (ChangeRecordGenerationException e) {
            throw new ConfigurationException(strings[0], e);
        }
    }

    @Override
    public void visitCommunicationPoint(ManagedCommunicationPoint commPoint) throws ConfigurationException {
        int commPointID = commPoint.getID();

        try {
            if (commPoint.isDeleted()) {
                addFolderComponentDeleteRecord(commPoint, commPoint.getParentFolder());
            } else if (commPoint.isNew()) {
                addFolderComponentAddRecords(commPoint);
            } else {
                if (commPoint.getAdminConfiguration().isChanged()) {
                    AdminCommunicationPointConfiguration newAdminConfig = commPoint.getAdminConfiguration();

                    CommunicationPointPropertiesSet propertiesSet = new CommunicationPointPropertiesSet(newAdminConfig);

                    String propertiesPath = this.getPropertiesFolderPath(commPoint.getParentFolder(), commPointID);

                    if (newAdminConfig.isMetaInformationChanged()) {
                        addEditRecord(propertiesSet.getMetaProperties(), commPointID, propertiesPath);
                    }

                    if (newAdminConfig.isConfigurationChanged()) {
                        addEditRecord(propertiesSet.getConfigProperties(), commPointID, propertiesPath);
                    }

                    if (newAdminConfig.isAdminPropertiesChanged()) {
                        addEditRecord(propertiesSet.getAdminProperties(), commPointID, propertiesPath);
                    }
                }
            }
        } catch (ChangeRecordGenerationException e) {
            throw new ConfigurationException(strings[0], e);
        }
    }

    @Override
    public void visitRoute(ManagedRoute route) throws ConfigurationException {
        try {
            if (route.isDeleted()) {
                addFolderComponentDeleteRecord(route, route.getParentFolder());
            } else if (route.isNew()) {
                this.addFolderComponentAddRecords(route);
            } else {
                if (route.getAdminConfiguration().isChanged()) {
                    AdminRouteConfiguration newAdminConfig = route.getAdminConfiguration();

                    int routeID = route.getID();

                    String propertiesPath = this.getPropertiesFolderPath(route.getParentFolder(), routeID);

                    RoutePropertiesSet properties = new RoutePropertiesSet(newAdminConfig);

                    if (newAdminConfig.isMetaInformationChanged()) {
                        addEditRecord(properties.getMetaProperties(), routeID, propertiesPath);
                    }

                    if (newAdminConfig.isAdminPropertiesChanged()) {
                        addEditRecord(properties.getAdminProperties(), routeID, propertiesPath);
                    }
                }
            }
        } catch (ChangeRecordGenerationException e) {
            throw new ConfigurationException(strings[0], e);
        }
    }

    private void addFolderComponentAddRecords(ManagedFolderComponent component) throws ChangeRecordGenerationException {
        FolderComponentPropertiesSet propertiesSet = component.createPropertiesSet();

        String propertiesPath = this.getPropertiesFolderPath(component.getParentFolder(), component.getID());

        this.addAddRecords(propertiesPath, propertiesSet);
    }

    private void addFolderComponentDeleteRecord(ManagedFolderComponent component, ManagedFolder parentFolder) {
        int componentID = component.getID();

        String fullPath = getRelativePath(parentFolder.getIdPath(), Integer.toString(componentID));

        this.addDeleteRecord(componentID, fullPath);
    }

    @Override
    public void visitFilter(ManagedFilter filter) throws ConfigurationException {
        try {
            boolean filterRouteAffected;

            if (filter.isDeleted()) {
                filterRouteAffected = filter.isNew() || filter.getRuntimeConfiguration().getRoute().isDeleted();

                if (!filterRouteAffected) {
                    this.addFilterDeleteRecords(filter, filter.getRuntimeConfiguration().getRoute());
                }
            } else if (filter.isNew()) {
                this.addFilterAddRecords(filter, filter.getAdminConfiguration().getRoute());
            } else {
                filterRouteAffected = filter.getAdminConfiguration().isChanged();

                if (filterRouteAffected) {
                    int filterID = filter.getID();

                    AdminFilterConfiguration newAdminConfig = filter.getAdminConfiguration();

                    ManagedRoute route = newAdminConfig.getRoute();

                    String propertiesPath = getPropertiesFolderPath(route.getParentFolder(), route.getID());

                    FilterPropertiesSet properties = new FilterPropertiesSet(newAdminConfig);

                    if (newAdminConfig.isMetaInformationChanged()) {
                        addEditRecord(properties.getMetaProperties(), filterID, propertiesPath);
                    }

                    if (newAdminConfig.isConfigurationChanged()) {
                        addEditRecord(properties.getConfigProperties(), filterID, propertiesPath);
                    }

                    if (newAdminConfig.isAdminPropertiesChanged()) {
                        addEditRecord(properties.getAdminProperties(), filterID, propertiesPath);
                    }
                }
            }
        } catch (ChangeRecordGenerationException e) {
            throw new ConfigurationException(strings[1], e);
        }
    }

    private void addFilterAddRecords(ManagedFilter filter, ManagedRoute route) throws ChangeRecordGenerationException {
        FilterPropertiesSet newRouteProperties = new FilterPropertiesSet(filter.getAdminConfiguration());

        String routeFolder = getPropertiesFolderPath(route.getParentFolder(), route.getID());

        this.addAddRecords(routeFolder, newRouteProperties);
    }

    private void addFilterDeleteRecords(ManagedFilter filter, ManagedRoute route) {
        String routeFolder = getRelativePath(route.getParentFolder().getIdPath(), Integer.toString(route.getID()));

        int filterID = filter.getID();

        String metaPropertiesFile = this.getRelativePath(routeFolder, filterID + ConfigurationPropertiesType.META.getExtension());
        this.addDeleteRecord(filterID, metaPropertiesFile);

        String configPropertiesFile = this.getRelativePath(routeFolder, filterID + ConfigurationPropertiesType.CONFIG.getExtension());
        this.addDeleteRecord(filterID, configPropertiesFile);

        String adminPropertiesFile = this.getRelativePath(routeFolder, filterID + ConfigurationPropertiesType.ADMIN.getExtension());
        this.addDeleteRecord(filterID, adminPropertiesFile);
    }

    /**
     * Gets the changes for this change detection visitor.
     *
     * @return the changes
     */
    public Set<ChangeRecord> getChanges() {
        return this.changes;
    }

    private void addAddRecords(String relativeRootFolder, PropertiesSet propertiesSet) throws ChangeRecordGenerationException {
        int objectID = propertiesSet.getID();

        for (TypedConfigurationProperties properties : propertiesSet.getTypedPropertiesSet()) {
            this.addAddRecord(properties, objectID, relativeRootFolder);
        }

        // If the object that we added was a Folder, then the objects it contains are added too!
        if (propertiesSet instanceof FolderPropertiesSet) {
            FolderPropertiesSet folderProperties = (FolderPropertiesSet) propertiesSet;

            for (FolderComponentPropertiesSet addedComponents : folderProperties.getContentsPropertiesSets()) {
                this.addAddRecords(getRelativePath(relativeRootFolder, Integer.toString(addedComponents.getID())), addedComponents);
            }
        } else if (propertiesSet instanceof RoutePropertiesSet) {
            // If the object that we added was a Route, then the Filters it now contains should have their records added
            RoutePropertiesSet routeProperties = (RoutePropertiesSet) propertiesSet;

            for (FilterPropertiesSet filterProperties : routeProperties.getFilterPropertiesSets()) {
                this.addAddRecords(relativeRootFolder, filterProperties);
            }
        }
    }

    private void addDeleteRecord(int id, String relativePath) {
        ChangeRecord record = this.recordFactory.createDeleteRecord(ChangedObjectType.COMPONENT, id, relativePath);

        assert !this.changes.contains(record);

        this.changes.add(record);
    }

    private void addAddRecord(TypedConfigurationProperties properties, int id, String relativeRootFolder) throws ChangeRecordGenerationException {
        String relativePath = getRelativePath(relativeRootFolder, id + properties.getType().getExtension());

        ChangeRecord record = this.recordFactory.createAddRecord(ChangedObjectType.COMPONENT, id, relativePath, ConfigurationUtils.convertPropertiesToBytes(properties.getProperties()));

        assert !this.changeExistsForFile(relativePath) || this.changes.contains(record);

        if (!this.changeExistsForFile(relativePath)) {
            this.changes.add(record);
        }
    }

    private boolean changeExistsForFile(String relativeFilePath) {
        for (ChangeRecord changeRecord : this.changes) {
            if (changeRecord.getPath().equals(relativeFilePath)) {
                return true;
            }
        }

        return false;
    }

    private void addEditRecord(TypedConfigurationProperties properties, int id, String relativeRootFolder) throws ChangeRecordGenerationException {
        String relativePath = getRelativePath(relativeRootFolder, id + properties.getType().getExtension());
        File propertiesFile = new File(this.configurationDir, relativePath);

        if (!propertiesFile.isFile()) {
            return;
        }

        ChangeRecord record;

        try {
            record = this.recordFactory.createEditRecord(ChangedObjectType.COMPONENT, id, relativePath,
                                                         propertiesFile, ConfigurationUtils.convertPropertiesToBytes(properties.getProperties()));
        } catch (NoEditMadeException e) {
            return;
        }

        assert !this.changes.contains(record);

        this.changes.add(record);
    }

    private String getPropertiesFolderPath(ManagedFolder folder, int childID) {
        return this.getRelativePath(folder.getIdPath(), Integer.toString(childID));
    }

    private String getRelativePath(String relativeRootFolder, String childID) {
        if (relativeRootFolder.equals("")) {
            return childID;
        } else {
            return relativeRootFolder + File.separator + childID;
        }
    }

    private static String decodeString(String encoded) {
        char[] cs = encoded.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 'A';
                    break;
                case 1:
                    key = 'c';
                    break;
                case 2:
                    key = 'd';
                    break;
                case 3:
                    key = '\u0007';
                    break;
                default:
                    key = 'O';
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs).intern();
    }

    static {
        String[] excStrings = new String[2];

        excStrings[0] = decodeString("");
        excStrings[1] = decodeString("");

        strings = excStrings;
    }
}
