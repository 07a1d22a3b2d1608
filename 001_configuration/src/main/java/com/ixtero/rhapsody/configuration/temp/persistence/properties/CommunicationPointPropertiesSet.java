/*
 * Holds the three property groups of one communication point (meta, config and admin), keyed by
 * its numeric id. An instance is built either from files in a group folder or from a live runtime
 * configuration, and both paths end with the same three-entry typed set. createComponent registers
 * an empty point of the right type with the repository, and loadConfiguration then fetches that
 * point by id and rebuilds its admin configuration from the stored values, so it needs
 * createComponent to have run first. store writes all three groups back to disk.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.communicationpoint.AdminCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.communicationpoint.AdminCommunicationPointConfigurationImpl;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.repository.CommunicationPointNotFoundException;
import com.ixtero.rhapsody.configuration.repository.InvalidCommunicationPointException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.repository.RouteNotFoundException;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.ComponentTypeNotFoundException;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointException;
import com.ixtero.rhapsody.module.communicationpoint.ConfiguredMode;
import com.ixtero.rhapsody.notification.CommunicationPointNotificationObject;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.NotificationSchemeNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CommunicationPointPropertiesSet implements FolderComponentPropertiesSet {

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] STRINGS = decode(new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "" });

    private static final Logger LOG = Logger.getLogger(CommunicationPointPropertiesSet.class);

    /**
     * Numeric id of the point: it is the stem of the config and admin file names, the repository
     * key and the id given to notification objects.
     */
    private final int id;

    /**
     * Meta group: holds the component type name, display name, type id, startup state, route id
     * list and notification scheme id list, under keys taken from STRINGS.
     */
    private final ConfigurationProperties meta;

    private final ConfigurationProperties config;

    private final ConfigurationProperties admin;

    /**
     * Filled once by each constructor with wrappers around the same meta, config and admin
     * objects, so changes made through the set reach the fields.
     */
    private final Set<TypedConfigurationProperties> propertiesSet;

    /**
     * XORs every char with a key chosen by its position in the string, not by which string it is
     * in. For example, the char at index 7 uses keyAt(7), which is case 7 % 5 = 2.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            // Interning makes each decoded key the pooled instance of that string.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Only index % 5 matters, so the key repeats every five chars; index 12 gets the same key as
     * index 2.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 39;
            case 1:
                return 71;
            case 2:
                return 1;
            case 3:
                return 104;
            default:
                return 115;
        }
    }

    /**
     * The meta group comes from the supplied identified properties, while config and admin are
     * read from files named by the id plus each type's extension in groupFolder. A failed load
     * stops construction with the thrown exception.
     */
    public CommunicationPointPropertiesSet(IdentifiedConfigurationProperties properties, File groupFolder)
            throws ConfigurationException, IOException {
        this.id = properties.getID();
        this.meta = properties.getProperties();
        this.config = ConfigurationUtils.loadProperties(new File(groupFolder, id
                + ConfigurationPropertiesType.CONFIG.getExtension()));
        this.admin = ConfigurationUtils.loadProperties(new File(groupFolder, id
                + ConfigurationPropertiesType.ADMIN.getExtension()));
        this.propertiesSet = new HashSet<TypedConfigurationProperties>();
        initialisePropertiesSet();
    }

    /**
     * Builds every group from the runtime configuration, so nothing is read from disk.
     */
    public CommunicationPointPropertiesSet(RuntimeCommunicationPointConfiguration config) {
        this.id = config.getID();
        this.meta = getMetaProperties(config);
        this.config = getConfigProperties(config);
        this.admin = getAdminProperties(config);
        this.propertiesSet = new HashSet<TypedConfigurationProperties>();
        initialisePropertiesSet();
    }

    private void initialisePropertiesSet() {
        propertiesSet.add(new TypedConfigurationProperties(meta, ConfigurationPropertiesType.META));
        propertiesSet.add(new TypedConfigurationProperties(config, ConfigurationPropertiesType.CONFIG));
        propertiesSet.add(new TypedConfigurationProperties(admin, ConfigurationPropertiesType.ADMIN));
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public void createComponent(Repository repository, ComponentTypeRegistry componentTypeRegistry) {
        // Without a type id in meta, no point is created and only an error is logged.
        String typeAsStr = meta.getProperty(STRINGS[3]);
        if (null != typeAsStr) {
            try {
                // The type is looked up before the id is reserved, so an unknown type leaves the
                // id unreserved and the guid unmapped.
                CommunicationPointType type = componentTypeRegistry.getCommunicationPointType(typeAsStr);
                String guid = admin.getProperty(STRINGS[16]);
                // The id is reserved and tied to the admin guid before the point is created under
                // it.
                repository.reserveID(id);
                repository.getIdConverter().mapGuidToId(guid, id);
                LOG.debug(STRINGS[18] + id + STRINGS[21]);
                repository.createCommunicationPoint(id, type);
            } catch (ComponentTypeNotFoundException e) {
                LOG.error(STRINGS[20] + id + STRINGS[15] + typeAsStr + STRINGS[22], e);
            } catch (InvalidCommunicationPointException e) {
                LOG.error(STRINGS[20] + id + STRINGS[21], e);
            }
        } else {
            LOG.error(STRINGS[17] + id + STRINGS[19]);
        }
    }

    @Override
    public ManagedCommunicationPoint loadConfiguration(LoadingContext context)
            throws CommunicationPointNotFoundException {
        // If the point cannot be found, the exception leaves this method before any
        // initialisation.
        ManagedCommunicationPoint communicationPoint = context.getRepository().getCommunicationPoint(id);
        try {
            initialiseCommunicationPoint(communicationPoint, context.getRepository());
        } catch (CommunicationPointException e) {
            // A failed rebuild is only logged as a warning, and the point is still returned,
            // possibly with its earlier configuration.
            LOG.warn(STRINGS[0], e);
        }
        return communicationPoint;
    }

    private void initialiseCommunicationPoint(ManagedCommunicationPoint communicationPoint, Repository repository)
            throws CommunicationPointException {
        String displayName = meta.getProperty(STRINGS[7]);
        if (displayName == null) {
            // A missing display name becomes an empty string, so the log messages and the new
            // configuration never see null.
            displayName = "";
        }
        StartupState startupState = getStartupState(meta);

        Collection<String> routeIDStrings = ConfigurationParser.parseListOfStrings(meta.getProperty(STRINGS[1]));
        Set<ManagedRoute> routes = new HashSet<ManagedRoute>();
        for (String string : routeIDStrings) {
            // Route ids go through Integer.parseInt with no catch here, so a non-numeric entry
            // ends the whole initialisation. Routes that are not found are logged and left out.
            int routeID = Integer.parseInt(string);
            try {
                routes.add(repository.getRoute(routeID));
            } catch (RouteNotFoundException e) {
                LOG.error(STRINGS[14] + routeID + STRINGS[8] + displayName + STRINGS[9], e);
            }
        }

        ConfigurationImpl configuration = new ConfigurationImpl(config.getAsProperties());
        String modeString = configuration.get(STRINGS[10]);
        ConfiguredMode mode = null;
        // A null or empty mode means BIDIRECTIONAL. Any other text must match a ConfiguredMode
        // constant exactly, or valueOf throws.
        if (modeString == null || modeString.equals("")) {
            mode = ConfiguredMode.BIDIRECTIONAL;
        } else {
            mode = ConfiguredMode.valueOf(modeString);
        }
        
        List<String> notificationSchemeIds = ConfigurationParser.parseListOfStrings(meta.getProperty(STRINGS[5]));
        Set<NotificationScheme> notificationSchemeRefs = new HashSet<NotificationScheme>();
        for (String notificationSchemeId : notificationSchemeIds) {
            try {
                // This local id shadows the field, so the point's own id is written as this.id on
                // the next lines.
                int id = Integer.parseInt(notificationSchemeId);
                NotificationScheme scheme = repository.getNotificationService().getNotificationScheme(id);
                // The point is attached to the scheme here, before the rebuild, so that happens
                // even if the rebuild later fails.
                scheme.addObject(new CommunicationPointNotificationObject(this.id));
                notificationSchemeRefs.add(scheme);
            } catch (NumberFormatException e) {
                // Unlike route ids, a bad scheme id is logged and skipped, and the loop goes on.
                LOG.error(STRINGS[12] + displayName + "", e);
            } catch (NotificationSchemeNotFoundException e) {
                LOG.error(STRINGS[13] + notificationSchemeId + STRINGS[11] + displayName + "");
            }
        }

        Map<String, Object> adminProperties = new ConfigurationImpl(admin.getAsProperties()).getProperties();
        // The type is carried over from the point's current admin configuration rather than read
        // again from meta.
        AdminCommunicationPointConfiguration oldConfiguration = communicationPoint.getAdminConfiguration();
        AdminCommunicationPointConfiguration newConfiguration = new AdminCommunicationPointConfigurationImpl(
                repository, id, displayName, oldConfiguration.getType(), mode, configuration, startupState,
                notificationSchemeRefs, routes, adminProperties);
        communicationPoint.rebuild(newConfiguration);
    }

    /**
     * An absent or empty value means DONT_START. Any other text must name a StartupState constant,
     * or valueOf throws.
     */
    private StartupState getStartupState(ConfigurationProperties properties) {
        String startupStateExternal = properties.getProperty(STRINGS[6]);
        StartupState startupState;
        if (null == startupStateExternal || startupStateExternal.length() == 0) {
            startupState = StartupState.DONT_START;
        } else {
            startupState = StartupState.valueOf(startupStateExternal);
        }
        return startupState;
    }

    @Override
    public void store(File propertyFolder) throws IOException {
        // All three groups are written into one subfolder named by the id, which is checked before
        // the first write.
        File componentFile = new File(propertyFolder, Integer.toString(this.id));
        ConfigurationUtils.checkDirectoryExists(componentFile);
        ConfigurationUtils.storeProperties(meta, componentFile);
        ConfigurationUtils.storeProperties(config, componentFile);
        ConfigurationUtils.storeProperties(admin, componentFile);
    }

    private ConfigurationProperties getMetaProperties(RuntimeCommunicationPointConfiguration config) {
        ConfigurationProperties properties = new ConfigurationProperties();
        try {
            // Writes the same keys that createComponent and initialiseCommunicationPoint read
            // back, so a stored and reloaded point keeps its type, name, startup state, routes and
            // schemes.
            properties.setProperty(STRINGS[2], ComponentType.COMMUNICATION_POINT_TYPE.getName());
            properties.setProperty(STRINGS[7], config.getDisplayName());
            properties.setProperty(STRINGS[3], config.getType().getID());
            properties.setProperty(STRINGS[6], config.getStartupState().toString());
            properties.setProperty(STRINGS[1], ConfigurationParser.listToString(getRouteIDs(config)));
            properties.setProperty(STRINGS[5], ConfigurationParser
                    .listToString(getNotificationSchemeIDs(config)));
        } catch (ConfigurationException e) {
            // With assertions disabled, the exception is swallowed and the properties set so far
            // are returned.
            assert false : STRINGS[4];
        }
        return properties;
    }

    private ConfigurationProperties getConfigProperties(RuntimeCommunicationPointConfiguration config) {
        return new ConfigurationProperties(config.getStoredConfiguration().getProperties());
    }

    private ConfigurationProperties getAdminProperties(RuntimeCommunicationPointConfiguration config) {
        return new ConfigurationProperties(config.getAdminProperties());
    }

    /**
     * The ids keep the iteration order of config.getRoutes(), and that order is what listToString
     * stores.
     */
    private List<Integer> getRouteIDs(RuntimeCommunicationPointConfiguration config) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ManagedRoute route : config.getRoutes()) {
            ids.add(route.getID());
        }
        return ids;
    }

    private List<Integer> getNotificationSchemeIDs(RuntimeCommunicationPointConfiguration config) {
        List<Integer> ids = new ArrayList<Integer>();
        for (NotificationScheme scheme : config.getNotificationSchemes()) {
            ids.add(scheme.getId());
        }
        return ids;
    }

    @Override
    public TypedConfigurationProperties getMetaProperties() {
        return new TypedConfigurationProperties(meta, ConfigurationPropertiesType.META);
    }

    public TypedConfigurationProperties getConfigProperties() {
        return new TypedConfigurationProperties(config, ConfigurationPropertiesType.CONFIG);
    }

    public TypedConfigurationProperties getAdminProperties() {
        return new TypedConfigurationProperties(admin, ConfigurationPropertiesType.ADMIN);
    }

    @Override
    public Set<TypedConfigurationProperties> getTypedPropertiesSet() {
        // Returns the internal set itself, so changes a caller makes to it are seen by this
        // object.
        return this.propertiesSet;
    }
}
