/*
 * Holds the meta, config and admin properties of one filter on one route, either read back from a
 * route directory or extracted from a live RuntimeFilterConfiguration. Both constructors fill the
 * same three fields and then the typed set. createComponent registers a bare filter in the
 * repository under the stored ID. loadConfiguration then fetches the filter by that ID and passes
 * all three property sets to FilterInitialiser. store writes the three sets back under a folder
 * named by the route ID.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.filter.RuntimeFilterConfiguration;
import com.ixtero.rhapsody.configuration.repository.FilterNotFoundException;
import com.ixtero.rhapsody.configuration.repository.InvalidFilterException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.repository.RouteNotFoundException;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.module.ComponentTypeNotFoundException;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.module.FilterType;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class FilterPropertiesSet implements PropertiesSet
{
    private static final int[] KEY = {119, 115, 31, 34, 102};

    // Property keys and messages are stored XOR-encoded
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode("")
    };

    /**
     * One logger per instance rather than a static one.
     */
    private final Logger LOG = Logger.getLogger(FilterPropertiesSet.class);

    private final int filterID;
    private final int routeID;
    private final ConfigurationProperties meta;
    private final ConfigurationProperties config;
    private final ConfigurationProperties admin;
    /**
     * Filled by initialisePropertiesSet with one entry per ConfigurationPropertiesType and handed
     * out directly by getTypedPropertiesSet.
     */
    private final Set<TypedConfigurationProperties> propertiesSet;

    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; ++i)
        {
            chars[i] = (char)(chars[i] ^ KEY[i % KEY.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Takes meta from the already-read identified properties and loads config and admin from files
     * named by the filter ID plus each type's extension inside routeDirectory; loading failures
     * propagate to the caller.
     */
    public FilterPropertiesSet(IdentifiedConfigurationProperties properties, int routeID, File routeDirectory) throws ConfigurationException, IOException
    {
        this.filterID = properties.getID();
        this.routeID = routeID;
        this.meta = properties.getProperties();
        this.config = ConfigurationUtils.loadProperties(new File(routeDirectory, filterID + ConfigurationPropertiesType.CONFIG.getExtension()));
        this.admin = ConfigurationUtils.loadProperties(new File(routeDirectory, filterID + ConfigurationPropertiesType.ADMIN.getExtension()));
        this.propertiesSet = new HashSet<TypedConfigurationProperties>();
        initialisePropertiesSet();
    }

    /**
     * Builds all three sets through FilterPropertiesExtractor; the route ID comes from the
     * configuration's route.
     */
    public FilterPropertiesSet(RuntimeFilterConfiguration configuration)
    {
        this.filterID = configuration.getID();
        this.routeID = configuration.getRoute().getID();
        FilterPropertiesExtractor extractor = new FilterPropertiesExtractor(configuration);
        this.meta = extractor.getFilterMetaProperties();
        this.config = extractor.getFilterConfigProperties();
        this.admin = extractor.getFilterAdminProperties();
        this.propertiesSet = new HashSet<TypedConfigurationProperties>();
        initialisePropertiesSet();
    }

    /**
     * Must run after meta, config and admin are assigned, which is why both constructors call it
     * last.
     */
    private void initialisePropertiesSet()
    {
        propertiesSet.add(new TypedConfigurationProperties(meta, ConfigurationPropertiesType.META));
        propertiesSet.add(new TypedConfigurationProperties(config, ConfigurationPropertiesType.CONFIG));
        propertiesSet.add(new TypedConfigurationProperties(admin, ConfigurationPropertiesType.ADMIN));
    }

    @Override
    public int getID()
    {
        return filterID;
    }

    @Override
    public void createComponent(Repository repository, ComponentTypeRegistry typeRegistry)
    {
        // When the meta set has no type name, no filter is created and only an error is logged.
        String typeName = meta.getProperty(STRINGS[7]);
        if(null != typeName)
        {
            try
            {
                FilterType type = typeRegistry.getFilterType(typeName);
                
                String guid = admin.getProperty(STRINGS[6]);
                // The ID is reserved and the admin GUID mapped to it before createFilter is called
                // with that same ID.
                repository.reserveID(filterID);
                repository.getIdConverter().mapGuidToId(guid, filterID);

                LOG.debug(STRINGS[1] + filterID + STRINGS[4]);
                repository.createFilter(filterID, type, repository.getRoute(routeID));
            }
            catch(ComponentTypeNotFoundException e)
            {
                // Lookup and creation failures are logged rather than rethrown, so createComponent
                // returns normally and the caller is not told of the failure.
                LOG.error(STRINGS[5] + filterID + STRINGS[8] + typeName + STRINGS[2], e);
            }
            catch(RouteNotFoundException e)
            {
                LOG.error(STRINGS[5] + filterID + STRINGS[0], e);
            }
            catch(InvalidFilterException e)
            {
                LOG.error(STRINGS[5] + filterID + STRINGS[4], e);
            }
        }
        else
        {
            LOG.error(STRINGS[5] + filterID + STRINGS[3]);
        }
    }

    @Override
    public ManagedFilter loadConfiguration(LoadingContext context) throws FilterNotFoundException
    {
        // Expects the filter to exist already, normally from createComponent; otherwise
        // FilterNotFoundException propagates.
        ManagedFilter result = context.getRepository().getFilter(filterID);
        FilterInitialiser initialiser = new FilterInitialiser(filterID, result, context.getRepository(), context.getJavaScriptCompiler());
        initialiser.initialise(meta, config, admin);
        return result;
    }

    @Override
    public void store(File routeDirectory) throws IOException
    {
        // Writes into a subfolder named by the route ID; the directory check runs only when
        // assertions are enabled.
        File directory = new File(routeDirectory, Integer.toString(routeID));
        assert(directory.isDirectory());
        ConfigurationUtils.storeProperties(meta, directory);
        ConfigurationUtils.storeProperties(config, directory);
        ConfigurationUtils.storeProperties(admin, directory);
    }

    @Override
    public TypedConfigurationProperties getMetaProperties()
    {
        // Builds a new wrapper around the same meta field on each call, as do the config and admin
        // getters below.
        return new TypedConfigurationProperties(meta, ConfigurationPropertiesType.META);
    }

    public TypedConfigurationProperties getConfigProperties()
    {
        return new TypedConfigurationProperties(config, ConfigurationPropertiesType.CONFIG);
    }

    public TypedConfigurationProperties getAdminProperties()
    {
        return new TypedConfigurationProperties(admin, ConfigurationPropertiesType.ADMIN);
    }

    @Override
    public Set<TypedConfigurationProperties> getTypedPropertiesSet()
    {
        // Returns the field itself, so changes by the caller affect this object.
        return propertiesSet;
    }
}
