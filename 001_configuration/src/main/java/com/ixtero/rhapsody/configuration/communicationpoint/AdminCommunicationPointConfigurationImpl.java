/*
 * Holds the editable admin-side state of one communication point. Most editable values are wrapped
 * in a ConfigurableProperty and registered in one shared set, so isChanged, save and the loading
 * constructor can query or reset every change flag together. Whenever the raw configuration is
 * set, at construction or through setConfiguration, a prepared copy is derived from it and the
 * tracking scheme is rebuilt from that copy. testCommunicationPointConfiguration builds a
 * throwaway module instance, configures it under a per-point resource class loader, cleans it up,
 * and then checks any CRON schedule lists. save clears all change flags and passes this object to
 * RuntimeCommunicationPointConfigurationImpl to build the runtime view.
 */
package com.ixtero.rhapsody.configuration.communicationpoint;

import com.ixtero.rhapsody.configuration.ConfigurableProperty;
import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.messagetracking.spi.OverrideSchemeConfigurationDeserializer;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPreparer;
import com.ixtero.rhapsody.configuration.variables.spi.PreparationFailedException;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.ComponentTypeCreationException;
import com.ixtero.rhapsody.module.Configuration;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPoint;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointConfiguration;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointConfigurationException;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointException;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;
import com.ixtero.rhapsody.module.communicationpoint.ConfiguredMode;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.taskscheduler.TaskSchedulerService;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implementation of the interface that defines the ability to set and get configuration
 * properties for an existing Communication Point component or to create a new Communication
 * Point, its Configuration properties, and its membership in a Route.
 */
public class AdminCommunicationPointConfigurationImpl implements AdminCommunicationPointConfiguration {
    /**
     * Table of ten strings filled by the static block. Index 0 to 2 are used in tracking-scheme
     * log messages, 3 in getFolderPath, 4 in the preparation warning, 5 and 6 as configuration
     * keys, and 7 to 9 as pieces of the CRON error message.
     */
    private static final String[] strings;

    static {
        // Every key and table entry passes through decode before LOG is assigned, which is safe
        // because decode never logs.
        TYPE_KEY = decode("");
        SCHEDULE_KEY = decode("");
        RESTART_KEY = decode("");
        CRON_KEY = decode("");
        START_KEY = decode("");
        STOP_KEY = decode("");
        final String[] temp = new String[10];
        temp[0] = decode("");
        temp[1] = decode("");
        temp[2] = decode("");
        temp[3] = decode("");
        temp[4] = decode("");
        temp[5] = decode("");
        temp[6] = decode("");
        temp[7] = decode("");
        temp[8] = decode("");
        temp[9] = decode("");
        strings = temp;
        LOG = Logger.getLogger(AdminCommunicationPointConfigurationImpl.class.getName());
    }

    /**
     * Reverses the character-wise XOR applied to the stored string constants.
     */
    private static String decode(final String encrypted) {
        // XORs each character with a key chosen by its index modulo 5, so the key sequence repeats
        // every five characters. For example, index 7 gives 7 % 5 = 2 and uses the third case.
        // Applying the same XOR twice restores the input, so this one routine reverses the stored
        // form.
        final char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0: {
                    key = 2;
                    break;
                }
                case 1: {
                    key = 12;
                    break;
                }
                case 2: {
                    key = 86;
                    break;
                }
                case 3: {
                    key = 123;
                    break;
                }
                default: {
                    key = 65;
                }
            }
            // The keys are all below 128, so only the low bits of each char change, and the cast
            // back to char loses nothing.
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    private final static Logger LOG;
    
    private final Repository repository;
    private final int id;
    private final ConfigurableProperty<String> displayName;
    private final CommunicationPointType type;
    private final ConfigurableProperty<ConfigurationImpl> config;
    /**
     * Derived from config by prepareConfiguration and never set independently. It is registered in
     * configurables, so a re-preparation counts toward isMetaInformationChanged.
     */
    private final ConfigurableProperty<ConfigurationImpl> preparedConfiguration;
    private final ConfigurableProperty<StartupState> startupState;
    private final ConfigurableProperty<Set<ManagedRoute>> routes;
    private final ConfigurableProperty<Set<NotificationScheme>> notificationSchemes;
    private final ConfigurableProperty<Map<String, Object>> adminProperties;
    /**
     * Registry of every tracked property. isChanged, save and the loading constructor iterate it,
     * so a new ConfigurableProperty field must be added here to take part in change tracking.
     */
    private final Set<ConfigurableProperty<?>> configurables;
    private final static String SCHEDULE_KEY;
    private final static String TYPE_KEY;
    private final static String CRON_KEY;
    private final static String START_KEY;
    private final static String STOP_KEY;
    private final static String RESTART_KEY;
    /**
     * this is a dummy value that holds the mere fact that an auxiliary file has changed
     */
    private final ConfigurableProperty<Object> auxiliaryFilesChanged;
    /**
     * Not a ConfigurableProperty, so it is outside change tracking. It is null whenever
     * deserialization in setTrackingScheme failed.
     */
    private SchemeConfiguration trackingSchemeConfiguration;
    /**
     * Also untracked. After construction it changes only through setConfiguration, which reads it
     * from the configuration.
     */
    private ConfiguredMode kind;

    /**
     * Creates a new instance for a new Communication Point with the given id and type, stored in
     * the respective repository.
     *
     * @param repository the repository
     * @param converter the ID converter; not used by this constructor
     * @param id the id of the new Communication Point
     * @param type the type of new Communication Point
     */
    public AdminCommunicationPointConfigurationImpl(final Repository repository, final IdConverter converter, final int id, final CommunicationPointType type) {
        // The new point starts with an empty name, bidirectional mode, an empty configuration,
        // DONT_START and fresh mutable collections. The collections must be mutable because the
        // add and remove methods edit them in place.
        this(repository, id, "", type, ConfiguredMode.BIDIRECTIONAL, new ConfigurationImpl(), StartupState.DONT_START,
                new HashSet<NotificationScheme>(), new HashSet<ManagedRoute>(), new HashMap<String, Object>());
    }

    public AdminCommunicationPointConfigurationImpl(final Repository repository, final int id, final String displayName,
                                               final CommunicationPointType type, final ConfiguredMode kind, final ConfigurationImpl configuration,
                                               final StartupState startupState, final Set<NotificationScheme> notificationSchemes,
                                               final Set<ManagedRoute> routes, final Map<String, Object> adminProperties) {
        // Assignment order matters: repository and type are used by prepareConfiguration at the
        // config step, so they must be set before it.
        this.repository = repository;
        this.id = id;
        this.displayName = new ConfigurableProperty<>(displayName);
        this.type = type;
        this.kind = kind;
        this.config = new ConfigurableProperty<>(configuration);
        this.preparedConfiguration = new ConfigurableProperty<>(prepareConfiguration(configuration));
        this.startupState = new ConfigurableProperty<>(startupState);
        this.notificationSchemes = new ConfigurableProperty<>(notificationSchemes);
        this.auxiliaryFilesChanged = new ConfigurableProperty<>(new Object());
        this.routes = new ConfigurableProperty<>(routes);
        this.adminProperties = new ConfigurableProperty<>(adminProperties);
        this.configurables = new HashSet<ConfigurableProperty<?>>();
        this.configurables.add(this.displayName);
        this.configurables.add(this.config);
        this.configurables.add(this.preparedConfiguration);
        this.configurables.add(this.startupState);
        this.configurables.add(this.notificationSchemes);
        this.configurables.add(this.auxiliaryFilesChanged);
        this.configurables.add(this.routes);
        this.configurables.add(this.adminProperties);

        // Runs last because it needs the prepared configuration, the repository and displayName,
        // all assigned above.
        setTrackingScheme(preparedConfiguration.getValue());
    }

    public AdminCommunicationPointConfigurationImpl(final Repository repository, final RuntimeCommunicationPointConfiguration runtimeConfig) {
        this(repository, runtimeConfig.getID(), runtimeConfig.getDisplayName(), runtimeConfig.getType(), runtimeConfig.getKind(),
                runtimeConfig.getStoredConfiguration(), runtimeConfig.getStartupState(),
                runtimeConfig.getNotificationSchemes(), runtimeConfig.getRoutes(), runtimeConfig.getAdminProperties());
        // Clears the change flags of every registered property, so later edits are measured
        // against the values loaded from the runtime configuration.
        for (final ConfigurableProperty<?> current : configurables) {
            current.resetChanged();
        }
    }

    /**
     * Sets the display name.
     *
     * @param displayName the new name
     */
    @Override
    public void setDisplayName(final String displayName) {
        this.displayName.setValue(displayName);
    }

    /**
     * Sets the startup state. See the {@link com.ixtero.rhapsody.configuration.StartupState}
     * documentation for details.
     *
     * @param startupState the new startup state
     */
    @Override
    public void setStartupState(final StartupState startupState) {
        this.startupState.setValue(startupState);
    }

    /**
     * Sets the notification schemes.
     *
     * @param notificationSchemes the new notification schemes
     */
    @Override
    public void setNotificationSchemes(final Set<NotificationScheme> notificationSchemes) {
        this.notificationSchemes.setValue(notificationSchemes);
    }

    /**
     * Sets the configuration.
     *
     * @param configuration the new configuration
     */
    @Override
    public void setConfiguration(final ConfigurationImpl configuration) {
        this.config.setValue(configuration);
        // The mode is read from the configuration under key strings[5]. When the key is absent the
        // mode falls back to BIDIRECTIONAL. In both branches the prepared copy and the tracking
        // scheme are recomputed from the new configuration.
        final String kind = configuration.get(strings[5]);
        if (kind == null) {
            this.kind = ConfiguredMode.BIDIRECTIONAL;
            this.preparedConfiguration.setValue(prepareConfiguration(configuration));
            setTrackingScheme(this.preparedConfiguration.getValue());
            return;
        }
        // valueOf needs the exact name of a ConfiguredMode constant and throws
        // IllegalArgumentException otherwise.
        this.kind = ConfiguredMode.valueOf(kind);
        this.preparedConfiguration.setValue(prepareConfiguration(configuration));
        setTrackingScheme(this.preparedConfiguration.getValue());
    }

    /**
     * Tests the current configuration to determine if its valid. Cases of invalid parameters
     * are determined by the module.
     *
     * @param schedulerService the task scheduler service used to validate CRON schedules
     * @throws ComponentTypeCreationException if the Communication Point instance cannot be created
     * @throws InterruptedException if the module's configuration is interrupted
     * @throws CommunicationPointException if the configuration fails
     */
    @Override
    public void testCommunicationPointConfiguration(final TaskSchedulerService schedulerService)
        throws ComponentTypeCreationException, InterruptedException, CommunicationPointException {
        assert schedulerService != null;

        // check everything including calling the module's configure method
        final CommunicationPointInfo info = new CommunicationPointInfo() {
            @Override
            public String getName() {
                return displayName.getValue();
            }

            @Override
            public Logger getLogger(final String category) {
                return LOG;
            }

            @Override
            public Logger getLogger() {
                return LOG;
            }

            @Override
            public int getId() {
                return id;
            }
        };
        // Creating the instance may throw ComponentTypeCreationException before any class loader
        // is swapped.
        final CommunicationPoint client = type.createInstance(info);
        final ConfigurationImpl config = preparedConfiguration.getValue();
        final ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        // Builds a resource loader for this point's id from the type's class loader, so the module
        // can resolve this point's stored resources while it configures.
        final ClassLoader customLoader = repository.getFileStore().createResourceClassLoader(id, type.getClassLoader());
        Thread.currentThread().setContextClassLoader(customLoader);
        try {
            // Configures with the prepared configuration, the current mode, and an int read under
            // key strings[6], which defaults to -1 when absent.
            client.configure(new CommunicationPointConfiguration(config, getKind(), config.getAsInt(strings[6], -1)));
        } finally {
            // The nested finally blocks ensure cleanup runs even if configure throws. The thread's
            // original loader is then restored even if cleanup itself throws, so the calling
            // thread never keeps the custom loader.
            try {
                client.cleanup();
            } finally {
                Thread.currentThread().setContextClassLoader(origClassLoader);
            }
        }

        // validate CRON expressions only if they exist
        final Configuration scheduleConfig = config.getAsConfiguration(AdminCommunicationPointConfigurationImpl.SCHEDULE_KEY);
        if (scheduleConfig != null) {
            final String scheduleType = scheduleConfig.get(AdminCommunicationPointConfigurationImpl.TYPE_KEY);
            // Only schedules whose type equals CRON_KEY are checked. The start, stop and restart
            // lists are validated in turn, and the first bad entry aborts the rest.
            if (scheduleType.equals(AdminCommunicationPointConfigurationImpl.CRON_KEY)) {
                validateCronExpressions(schedulerService, scheduleConfig, AdminCommunicationPointConfigurationImpl.START_KEY);
                validateCronExpressions(schedulerService, scheduleConfig, AdminCommunicationPointConfigurationImpl.STOP_KEY);
                validateCronExpressions(schedulerService, scheduleConfig, AdminCommunicationPointConfigurationImpl.RESTART_KEY);
            }
        }
    }

    private void validateCronExpressions(final TaskSchedulerService schedulerService, final Configuration scheduleConfig, final String key)
            throws CommunicationPointException {

        assert schedulerService != null;
        assert scheduleConfig != null;
        assert key != null;
        
        // A missing list yields null here, and then there is nothing to validate.
        final Collection<?> list = scheduleConfig.getAsList(key);
        if (list == null) {
            return;
        }
        for (final Object cron : list) {
            // Entries that are not Strings are skipped without error.
            if (cron instanceof String) {
                final String cronString = (String)cron;
                try {
                    // An expression must both parse and yield a next fire time after the current
                    // moment.
                    schedulerService.validateCronString(cronString);
                    schedulerService.getNextValidTimeAfter(cronString, new Date());
                }
                catch (final ParseException e) {
                    // The message is built as strings[7], the expression, strings[9], the display
                    // name, strings[8], then the cause's message. The original exception is kept
                    // as the cause.
                    throw new CommunicationPointConfigurationException(strings[7] + cronString + strings[9] + getDisplayName()
                            + strings[8] + e.getMessage(), e);
                }
                catch (final UnsupportedOperationException e) {
                    throw new CommunicationPointConfigurationException(strings[7] + cronString + strings[9] + getDisplayName()
                            + strings[8] + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Adds the given Route to this Communication Point's list of receiving Routes.
     *
     * @param route the route
     */
    @Override
    public void addReceivingRoute(final ManagedRoute route) {
        // edit() is called only when the set will actually gain the route, so adding a duplicate
        // leaves the property untouched.
        if (!routes.getValue().contains(route)) {
            routes.edit().add(route);
        }
    }

    /**
     * Removes the Route from this Communication Point's list of receiving Routes.
     *
     * @param route the route
     */
    @Override
    public void removeReceivingRoute(final ManagedRoute route) {
        // Same guard for removal: edit() is reached only when the route is present.
        if (routes.getValue().contains(route)) {
            routes.edit().remove(route);
        }
    }

    /**
     * Adds or updates an Admin Property.
     *
     * @param key the key
     * @param value the associated value
     */
    @Override
    public void addAdminProperty(final String key, final Object value) {
        // put runs only when the key is missing or mapped to a different value, so re-adding an
        // identical pair does not touch the property.
        if (!containsPropertyWithValue(adminProperties.getValue(), key, value)) {
            adminProperties.edit().put(key, value);
        }
    }

    /**
     * Tells an absent key apart from a key mapped to null. For {a=null} with key a and value null
     * the result is true, so no edit happens. For an empty map it is false, so the put runs.
     */
    private boolean containsPropertyWithValue(final Map<String, Object> map, final String key, final Object value) {
        if (!map.containsKey(key)) {
            return false;
        }
        final Object stored = map.get(key);
        if (stored == null) {
            return value == null;
        }
        else {
            // stored is non-null here, so the stored value's equals decides equality.
            return map.get(key).equals(value);
        }
    }

    /**
     * Removes an Admin Property.
     *
     * @param key the key
     */
    @Override
    public void removeAdminProperty(final String key) {
        // edit() is reached only when the key exists, so removing an unknown key is a no-op.
        if (adminProperties.getValue().containsKey(key)) {
            adminProperties.edit().remove(key);
        }
    }

    /**
     * Gets an unmodifiable set of this Communication Point's Route membership.
     *
     * @return an unmodifiable set of the memberships
     */
    @Override
    public Set<ManagedRoute> getRoutes() {
        // Returns a read-only view of the live set, so later route edits show through it.
        return Collections.unmodifiableSet(routes.getValue());
    }

    /**
     * Gets an unmodifiable map of Admin Properties.
     *
     * @return an unmodifiable map of the Admin Properties
     */
    @Override
    public Map<String, Object> getAdminProperties() {
        return Collections.unmodifiableMap(adminProperties.getValue());
    }

    @Override
    public ConfigurationImpl getStoredConfiguration() {
        // Wraps the raw, unprepared configuration in a new ConfigurationImpl instead of returning
        // the held instance. The prepared one is returned directly by
        // getCommunicationPointConfiguration.
        return new ConfigurationImpl(config.getValue());
    }

    @Override
    public String getDisplayName() {
        return displayName.getValue();
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Gets the kind of Communication Point behavior.
     *
     * @return the kind
     */
    @Override
    public ConfiguredMode getKind() {
        return kind;
    }

    @Override
    public StartupState getStartupState() {
        return startupState.getValue();
    }

    @Override
    public Set<NotificationScheme> getNotificationSchemes() {
        return Collections.unmodifiableSet(notificationSchemes.getValue());
    }

    @Override
    public void setAuxiliaryFilesChanged() {
        // A fresh Object never equals the previous one, so each call gives the property a distinct
        // value. The property carries no data; isMetaInformationChanged reads it.
        auxiliaryFilesChanged.setValue(new Object());
    }

    @Override
    public CommunicationPointType getType() {
        return type;
    }

    /**
     * Gets the RuntimeCommunicationPointConfiguration for this Managed Communication Point.
     *
     * @return the RuntimeCommunicationPointConfiguration
     */
    @Override
    public RuntimeCommunicationPointConfiguration save() {
        // Flags are reset before the runtime view is built, so isChanged returns false right after
        // save.
        for (final ConfigurableProperty<?> current : configurables) {
            current.resetChanged();
        }
        return new RuntimeCommunicationPointConfigurationImpl(repository, this);
    }

    @Override
    public boolean isChanged() {
        // True as soon as any registered property reports a change. kind and
        // trackingSchemeConfiguration do not contribute, because they are not in the set.
        for (final ConfigurableProperty<?> current : configurables) {
            if (current.isChanged()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean isAdminPropertiesChanged() {
        // Admin properties, the raw configuration and the meta-information group are reported
        // separately. The meta group covers the remaining tracked properties, including the
        // prepared configuration.
        return adminProperties.isChanged();
    }

    @Override
    public boolean isConfigurationChanged() {
        return config.isChanged();
    }

    @Override
    public boolean isMetaInformationChanged() {
        return displayName.isChanged() || routes.isChanged() || startupState.isChanged() ||
                notificationSchemes.isChanged() || auxiliaryFilesChanged.isChanged() || preparedConfiguration.isChanged();
    }

    /**
     * Gets the Communication Point's prepared Configuration using the
     * {@link com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPreparer} to translate
     * all applicable variables.
     *
     * @return the Configuration
     */
    @Override
    public ConfigurationImpl getCommunicationPointConfiguration() {
        return preparedConfiguration.getValue();
    }

    private ConfigurationImpl prepareConfiguration(final ConfigurationImpl configuration) {
        // The configuration is turned into text, GUIDs are replaced with ints through the
        // repository's IdConverter, and the text is parsed back. The preparer then substitutes
        // repository variables for this point's type.
        final String convertedToStrings = repository.getIdConverter().replaceGuidsWithInts(configuration.toString());
        try {
            final ConfigurationPreparer configurationPreparer = new ConfigurationPreparer(repository.getVariablesMap());
            return configurationPreparer.prepareComponentConfiguration(new ConfigurationImpl(convertedToStrings), type);
        }
        catch (final PreparationFailedException e) {
            // When preparation fails, a warning is logged and the raw configuration instance
            // itself is returned, without the GUID conversion.
            LOG.warn(strings[4], e);
            return configuration;
        }
    }

    /**
     * Gets the message scheme configuration for this component.
     * @return the message scheme configuration
     */
    @Override
    public SchemeConfiguration getTrackingSchemeConfiguration() {
        return trackingSchemeConfiguration;
    }

    private void setTrackingScheme(final Configuration config) {
        // Cleared first, so a failed deserialization leaves null rather than the previous scheme.
        trackingSchemeConfiguration = null;
        try {
            final OverrideSchemeConfigurationDeserializer deserializer = new OverrideSchemeConfigurationDeserializer();
            // The scheme is deserialized from the given configuration against the repository's
            // tracking schemes and IdConverter.
            trackingSchemeConfiguration = deserializer.deserialize(config, repository.getMessageTrackingSchemes(),
                    repository.getIdConverter());
        }
        catch (final SchemeSerializationException e) {
            // Both failure kinds are logged, not rethrown, so scheme errors never stop
            // construction or setConfiguration.
            LOG.error(strings[0] + getDisplayName() +
                    strings[1], e);
        }
        catch (final IOException e) {
            LOG.error(strings[2] + getDisplayName() +
                    strings[1], e);
        }
    }

    @Override
    public String getFolderPath() {
        // Every call throws UnsupportedOperationException, whatever the state of the object.
        throw new UnsupportedOperationException(strings[3]);
    }
}
