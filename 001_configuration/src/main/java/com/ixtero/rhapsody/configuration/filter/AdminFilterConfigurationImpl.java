/*
 * Holds the editable, administrator-side settings of one filter on a route and tracks which of
 * them have changed since the last save. Each setting is wrapped in a ConfigurableProperty, and
 * all of them are gathered in one set, so isChanged, save and the narrower changed-queries all
 * read the same change flags. Storing a configuration also builds a prepared copy, with GUIDs
 * rewritten as integers and variables applied, and looks up the collector type that copy names.
 * testFilterConfiguration builds throwaway filter and collector instances from the prepared copy
 * to record a CONFIGURED or UNCONFIGURED state. save clears every flag and hands this object to
 * RuntimeFilterConfigurationImpl.
 */
package com.ixtero.rhapsody.configuration.filter;

import com.ixtero.rhapsody.configuration.ConfigurableProperty;
import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.variables.VariablesMap;
import com.ixtero.rhapsody.configuration.variables.VariablesProvider;
import com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPreparer;
import com.ixtero.rhapsody.configuration.variables.spi.PreparationFailedException;
import com.ixtero.rhapsody.module.CollectorType;
import com.ixtero.rhapsody.module.ComponentTypeCreationException;
import com.ixtero.rhapsody.module.ComponentTypeNotFoundException;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.module.Configuration;
import com.ixtero.rhapsody.module.FilterType;
import com.ixtero.rhapsody.module.filter.Filter;
import com.ixtero.rhapsody.module.filter.FilterException;
import com.ixtero.rhapsody.module.filter.FilterInfo;
import com.ixtero.rhapsody.module.filter.RouteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AdminFilterConfigurationImpl
        implements AdminFilterConfiguration
{
    private static final Logger LOG = Logger.getLogger(AdminFilterConfigurationImpl.class.getName());
    /**
     * Configuration key whose value names the collector type; setCollectorType reads it from the
     * prepared configuration.
     */
    private static final String COLLECTOR_TYPE = decodeString("");

    private final Repository repository;
    private final int id;
    private final FilterType type;
    private final ManagedRoute route;

    /**
     * Every property below is added to this set so that isChanged and save can walk them together;
     * a property left out of it would never report a change or be reset.
     */
    private final Set<ConfigurableProperty<?>> configurables;

    private final ConfigurableProperty<String> displayName;
    private final ConfigurableProperty<ConfigurationImpl> configuration;
    /**
     * Copy of configuration after GUID-to-int replacement and variable preparation; filters and
     * collectors are configured with this copy, not the raw one.
     */
    private final ConfigurableProperty<ConfigurationImpl> preparedConfiguration;
    private final ConfigurableProperty<Map<String,Object>> adminProperties;
    private final ConfigurableProperty<Destination> noMatchDestination;
    private final ConfigurableProperty<Destination> errorDestination;
    private final ConfigurableProperty<List<ConditionalDestination>> destinations;
    /**
     * Its value is only a marker: storing a fresh Object records that auxiliary files changed,
     * since a new Object never equals the previous one.
     */
    private final ConfigurableProperty<Object> auxiliaryFilesChanged;
    private final IdConverter idConverter;

    /**
     * Null when the prepared configuration names no collector, or when the registry could not find
     * the named one.
     */
    private CollectorType collectorType;
    /**
     * Starts null and is set only by testFilterConfiguration; getConfiguredState returns it
     * unchanged.
     */
    private RuntimeFilterConfiguration.FilterConfigurationState isConfigured;
    /**
     * Set when a test flips the configured state between CONFIGURED and UNCONFIGURED, so that flip
     * counts as an unsaved change; only save clears it.
     */
    private boolean configurationStateChanged = false;

    public AdminFilterConfigurationImpl(Repository repository, int id, FilterType type, ManagedRoute route)
    {
        // Blank filter: empty display name and configuration, no admin properties, no no-match or
        // error destination, and an empty list of conditional destinations.
        this( repository, id, type, route, "", new ConfigurationImpl(), new HashMap<String,Object>(), null, null, new ArrayList<ConditionalDestination>() );
    }

    public AdminFilterConfigurationImpl(Repository repository, int id, FilterType type, ManagedRoute route,
            String displayName, ConfigurationImpl configuration, Map<String,Object> adminProperties, Destination noMatchDest,
            Destination errorDest, List<ConditionalDestination> conditionalDests)
    {
        this.repository = repository;
        this.id = id;
        this.type = type;
        this.route = route;
        // Must be assigned before preparedConfiguration is built, because prepareConfiguration
        // uses idConverter.
        this.idConverter = repository.getIdConverter();

        this.displayName = new ConfigurableProperty<String>(displayName);
        this.configuration = new ConfigurableProperty<ConfigurationImpl>(configuration);
        this.adminProperties = new ConfigurableProperty<Map<String,Object>>(adminProperties);
        this.noMatchDestination = new ConfigurableProperty<Destination>(noMatchDest);
        this.errorDestination = new ConfigurableProperty<Destination>(errorDest);
        this.destinations = new ConfigurableProperty<List<ConditionalDestination>>(conditionalDests);
        this.auxiliaryFilesChanged = new ConfigurableProperty<Object>(new Object());

        configurables = new HashSet<ConfigurableProperty<?>>();

        // Built after configuration is assigned, because prepareConfiguration falls back to
        // this.configuration's value when preparation fails; here it is prepared against the
        // repository's variables map.
        this.preparedConfiguration = new ConfigurableProperty<ConfigurationImpl>( prepareConfiguration( repository.getVariablesMap(), configuration ) );

        configurables.add(this.displayName);
        configurables.add(this.configuration);
        configurables.add(this.preparedConfiguration);
        configurables.add(this.adminProperties);
        configurables.add(this.noMatchDestination);
        configurables.add(this.errorDestination);
        configurables.add(this.destinations);
        configurables.add(this.auxiliaryFilesChanged);

        try
        {
            // Resolves the collector named by the prepared configuration and records its use for
            // this route in the repository. A name the registry does not know leaves collectorType
            // null instead of failing construction.
            setCollectorType( this.type.getRegistry(), new ConfigurationFilterInfo(this.id, getDisplayName(), this.route), this.preparedConfiguration.getValue() );
        }
        catch (ComponentTypeNotFoundException e)
        {
            // Unknown collector type, the collector type stays null
        }
    }

    /**
     * Builds an editable copy of a saved runtime configuration; admin properties and destinations
     * are copied into a new HashMap and a new ArrayList before being wrapped.
     */
    public AdminFilterConfigurationImpl(Repository repository, RuntimeFilterConfiguration filterConfig, VariablesMap variablesMap)
    {
        this( repository, filterConfig.getID(), filterConfig.getType(), filterConfig.getRoute(), filterConfig.getDisplayName(),
                new ConfigurationImpl(filterConfig.getStoredConfiguration()), new HashMap<String,Object>(filterConfig.getAdminProperties()),
                filterConfig.getNoMatchDestination(), filterConfig.getErrorDestination(), new ArrayList<ConditionalDestination>(filterConfig.getDestinations()) );

        // Sets each configurable to be not changed
        for (ConfigurableProperty<?> configurable : configurables)
        {
            // Loaded values are the saved state, so they start with no pending change, and
            // isChanged stays false until a setter runs.
            configurable.resetChanged();
        }
    }

    /**
     * Clears every change flag before building the runtime snapshot, so isChanged returns false
     * after save until the next edit.
     */
    @Override
    public RuntimeFilterConfiguration save()
    {
        // Sets each configurable to be not changed and configurationStateChanged to false
        for (ConfigurableProperty<?> configurable : configurables)
        {
            configurable.resetChanged();
        }

        configurationStateChanged = false;

        return new RuntimeFilterConfigurationImpl(this);
    }
    
    @Override
    public void setDisplayName(String displayName)
    {
        this.displayName.setValue(displayName);
    }

    /**
     * Stores the raw configuration, prepares it again against the given variable provider and
     * re-resolves the collector type, so the prepared copy and collectorType follow the newly
     * stored configuration.
     */
    @Override
    public void setConfiguration(ConfigurationImpl configuration, VariablesProvider variableProvider)
    {
        this.configuration.setValue(configuration);
        this.preparedConfiguration.setValue( prepareConfiguration( variableProvider, configuration ) );
        FilterInfo filterInfo = new ConfigurationFilterInfo(this.id, getDisplayName(), route);
        try
        {
            setCollectorType( this.type.getRegistry(), filterInfo, this.preparedConfiguration.getValue() );
        }
        catch (ComponentTypeNotFoundException e)
        {
            // Unknown collector type, the collector type stays null
        }
    }

    /**
     * Converts the configuration to text, lets idConverter replace GUIDs with their integer ids,
     * parses the result again and runs ConfigurationPreparer on it for this filter type. If
     * preparation fails, a warning is logged and the stored configuration is returned unprepared.
     * setConfiguration stores the new value first, so this fallback returns the new configuration,
     * not the old one.
     */
    private ConfigurationImpl prepareConfiguration(VariablesProvider variableProvider, ConfigurationImpl configuration)
    {
        // Replace any guids in string with the respective integer values...
        String guidDehexedConfig = idConverter.replaceGuidsWithInts(configuration.toString());
        try
        {
            return new ConfigurationPreparer(variableProvider).prepareComponentConfiguration( new ConfigurationImpl( guidDehexedConfig ), this.type);
        }
        catch (PreparationFailedException e)
        {
            LOG.warn(strings[0], e);
            // Use the non prepared version
            return this.configuration.getValue();
        }
    }

    /**
     * Configures a temporary filter instance (and its collector, if any) with the prepared configuration
     * and records whether that succeeded as the configured state.
     */
    @Override
    public void testFilterConfiguration()
            throws ComponentTypeCreationException, FilterException, InterruptedException, ComponentTypeNotFoundException
    {
        FilterInfo filterInfo = new ConfigurationFilterInfo(this.id, getDisplayName(), route);
        Filter filter;
        filter = type.createInstance(filterInfo);
        Thread thread = Thread.currentThread();
        ClassLoader currentClassLoader = thread.getContextClassLoader();
        // The checks run with a class loader over this filter's resource files, parented on the
        // type's loader; the innermost finally block restores the previous context loader.
        thread.setContextClassLoader(repository.getFileStore().createResourceClassLoader(id, type.getClassLoader()));

        // Becomes true only if the filter, the collector lookup and the collector all configure
        // without throwing; any exception leaves it false and is still thrown after cleanup.
        boolean isConfigured = false;
        try
        {
            filter.configure(preparedConfiguration.getValue());

            setCollectorType( this.type.getRegistry(), filterInfo, this.preparedConfiguration.getValue() );

            if (collectorType != null)
            {
                collectorType.createInstance( filterInfo ).configure(preparedConfiguration.getValue());
            }
            isConfigured = true;
        }
        finally
        {
            // Worked cases: previously CONFIGURED and this test throws gives true; previously
            // UNCONFIGURED and this test succeeds gives true; a previous null state (never tested)
            // gives no flip; a flag that is already set stays set until save.
            configurationStateChanged = (configurationStateChanged
                                     || (!isConfigured && this.isConfigured == RuntimeFilterConfiguration.FilterConfigurationState.CONFIGURED)
                                     || (isConfigured && this.isConfigured == RuntimeFilterConfiguration.FilterConfigurationState.UNCONFIGURED));

            this.isConfigured = isConfigured ? RuntimeFilterConfiguration.FilterConfigurationState.CONFIGURED : RuntimeFilterConfiguration.FilterConfigurationState.UNCONFIGURED;
            try
            {
                // The temporary filter is deleted even when configuring failed; a delete failure
                // is only logged, so it neither hides an earlier exception nor undoes the state
                // just recorded.
                filter.delete();
            }
            catch (FilterException e)
            {
                LOG.warn(strings[2] + getDisplayName() + strings[1], e);
            }
            finally
            {
                thread.setContextClassLoader(currentClassLoader);
            }
        }
    }

    /**
     * Skips edit() when the key already maps to an equal value, so adding the same pair again
     * leaves admin properties untouched.
     */
    @Override
    public void addAdminProperty(String key, Object value)
    {
        if (!containsPropertyWithValue(adminProperties.getValue(), key, value))
        {
            adminProperties.edit().put(key, value);
        }
    }

    /**
     * Tells a missing key apart from a key mapped to null: {a=null} with (a, null) gives true,
     * while {} with (a, null) gives false.
     */
    private boolean containsPropertyWithValue(Map<String, Object> adminProperties, String key, Object value)
    {
        if (!adminProperties.containsKey(key))
        {
            return false;
        }
        Object object = adminProperties.get(key);
        if (object == null)
        {
            return value == null;
        }
        return adminProperties.get(key).equals(value);
    }
 
    /**
     * Calls edit() only when the key is present, so removing an absent key leaves admin properties
     * untouched.
     */
    @Override
    public void removeAdminProperty(String key)
    {
        if (adminProperties.getValue().containsKey(key))
        {
            adminProperties.edit().remove(key);
        }
    }

    /**
     * Removes every conditional destination whose target equals the given one. It removes through
     * the iterator so the list can shrink while it is walked, and calls edit() before each
     * removal.
     */
    private void removeDestination(Destination destination)
    {
        for (Iterator<ConditionalDestination> iterator = destinations.getValue().iterator(); iterator.hasNext();)
        {
            ConditionalDestination conditionalDest = iterator.next();
            Destination condDestination = conditionalDest.getDestination();
            if (condDestination.equals(destination))
            {
                destinations.edit();
                iterator.remove();
            }
        }
    }

    /**
     * Clears the no-match and error destinations only when they are the same object as the
     * argument, compared by reference. Conditional destinations are then matched with equals.
     */
    @Override
    public void removeDestinationReferences(Destination destination)
    {
        if (getNoMatchDestination() == destination)
        {
            setNoMatchDestination(null);
        }
        if (getErrorDestination() == destination)
        {
            setErrorDestination(null);
        }
        removeDestination(destination);
    }

    @Override
    public void setNoMatchDestination(Destination destination)
    {
        this.noMatchDestination.setValue(destination);
    }

    @Override
    public void setErrorDestination(Destination destination)
    {
        this.errorDestination.setValue(destination);
    }

    @Override
    public void setDestinations(List<ConditionalDestination> destinations)
    {
        this.destinations.setValue(destinations);
    }

    /**
     * Replaces the marker with a new, unequal Object; the property's change flag is read by
     * isChanged and isMetaInformationChanged.
     */
    @Override
    public void setAuxiliaryFilesChanged()
    {
        this.auxiliaryFilesChanged.setValue(new Object());
    }
    
    /**
     * Read-only view; admin properties change only through addAdminProperty and
     * removeAdminProperty.
     */
    @Override
    public Map<String,Object> getAdminProperties()
    {
        return Collections.unmodifiableMap(adminProperties.getValue());
    }

    /**
     * Both configuration getters return a new ConfigurationImpl built from the held value: the raw
     * one here, the prepared one below.
     */
    @Override
    public ConfigurationImpl getStoredConfiguration()
    {
        return new ConfigurationImpl(this.configuration.getValue());
    }

    @Override
    public ConfigurationImpl getFilterConfiguration()
    {
        return new ConfigurationImpl(this.preparedConfiguration.getValue());
    }

    /**
     * Read-only view; the list changes only through setDestinations and
     * removeDestinationReferences.
     */
    @Override
    public List<ConditionalDestination> getDestinations()
    {
        return Collections.unmodifiableList(destinations.getValue());
    }

    @Override
    public String getDisplayName()
    {
        return displayName.getValue();
    }

    @Override
    public Destination getErrorDestination()
    {
        return errorDestination.getValue();
    }

    @Override
    public Destination getNoMatchDestination()
    {
        return noMatchDestination.getValue();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public FilterType getType()
    {
        return type;
    }

    @Override
    public ManagedRoute getRoute()
    {
        return route;
    }

    /**
     * True if a test flipped the configured state or any registered property reports a change,
     * which includes preparedConfiguration and auxiliaryFilesChanged.
     */
    @Override
    public boolean isChanged()
    {
        if (configurationStateChanged)
        {
            return true;
        }

        for (ConfigurableProperty<?> configurable : configurables)
        {
            if (configurable.isChanged())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isConfigurationChanged()
    {
        return configuration.isChanged();
    }

    /**
     * Covers the name, all three destination kinds, auxiliary files and a configured-state flip,
     * but not the configuration or admin properties, which have their own queries.
     */
    @Override
    public boolean isMetaInformationChanged()
    {
        return isDisplayNameChanged() || isDestinationsChanged() || isErrorDestinationChanged() || isNoMatchDestinationChanged()
                        || auxiliaryFilesChanged.isChanged() || configurationStateChanged;
    }

    @Override
    public boolean isAdminPropertiesChanged()
    {
        return adminProperties.isChanged();
    }

    private boolean isDisplayNameChanged()
    {
        return displayName.isChanged();
    }

    private boolean isDestinationsChanged()
    {
        return destinations.isChanged();
    }

    private boolean isErrorDestinationChanged()
    {
        return errorDestination.isChanged();
    }

    private boolean isNoMatchDestinationChanged()
    {
        return noMatchDestination.isChanged();
    }

    @Override
    public CollectorType getCollectorType()
    {
        return collectorType;
    }

    /**
     * Clears collectorType first, so a configuration with no collector name, or with a name the
     * registry rejects by throwing, leaves it null. A non-empty name is looked up, and its use is
     * recorded against the route id only after the lookup succeeds.
     */
    private void setCollectorType(ComponentTypeRegistry registry, FilterInfo filterInfo, Configuration configuration)
            throws ComponentTypeNotFoundException
    {
        collectorType = null;
        String collector = configuration.get(COLLECTOR_TYPE);
        if ((collector != null) && (collector.length() != 0))
        {
            collectorType = registry.getCollectorType(collector);
            repository.addCollectorUse(collector, filterInfo.getRoute().getId());
        }
    }

    @Override
    public RuntimeFilterConfiguration.FilterConfigurationState getConfiguredState()
    {
        return isConfigured;
    }

    /**
     * The configured state comes only from testFilterConfiguration; setting it directly always
     * throws.
     */
    @Override
    public void setConfigured(RuntimeFilterConfiguration.FilterConfigurationState state)
    {
        throw new UnsupportedOperationException(strings[3]);
    }

    /**
     * Minimal FilterInfo for the test instances and collector lookups; both getLogger overloads
     * return this class's logger and ignore the postfix.
     */
    private static final class ConfigurationFilterInfo implements FilterInfo
    {
        private final int id;
        private final String name;
        private final ManagedRoute route;

        ConfigurationFilterInfo(int id, String name, ManagedRoute route)
        {
            this.id = id;
            this.name = name;
            this.route = route;
        }

        /**
         * Wraps the route in a new ConfigurationRouteInfo on each call.
         */
        @Override
        public RouteInfo getRoute()
        {
            return new ConfigurationRouteInfo(route);
        }

        public int getId()
        {
            return id;
        }

        public Logger getLogger()
        {
            return LOG;
        }

        public Logger getLogger(String postfix)
        {
            return LOG;
        }

        public String getName()
        {
            return name;
        }
    }

    private static final class ConfigurationRouteInfo implements RouteInfo
    {
        private final ManagedRoute route;

        ConfigurationRouteInfo(ManagedRoute route)
        {
            this.route = route;
        }

        @Override
        public int getId()
        {
            return route.getID();
        }

        public Logger getLogger()
        {
            return LOG;
        }

        public String getName()
        {
            // Read from the route's admin configuration at call time, so it follows later renames.
            return route.getAdminConfiguration().getDisplayName();
        }
    }

    /**
     * Messages used by index: 0 when preparation fails, 2 and 1 around the display name when
     * deleting the test filter fails, and 3 for setConfigured's exception.
     */
    private static final String[] strings = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    /**
     * Decodes a string stored XOR-masked with a repeating five-value key.
     *
     * @param string
     *          the string to decode.
     * @return the decoded string.
     */
    private static String decodeString(String string)
    {
        char[] resultString = string.toCharArray();
        for (int i = 0; i < resultString.length; i++)
        {
            int key;
            // The key depends only on the position: index 7 gives 7 % 5 = 2, so key 82, while
            // indexes 0, 5 and 10 all use key 61.
            switch (i % 5)
            {
            case 0:
                key = 61;
                break;
            case 1:
                key = 98;
                break;
            case 2:
                key = 82;
                break;
            case 3:
                key = 99;
                break;
            default:
                key = 21;
            }
            resultString[i] = (char) (resultString[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(resultString).intern();
    }
}
