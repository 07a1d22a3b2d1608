/*
 * Holds the persisted property sets for one route, meta and admin ConfigurationProperties plus one
 * FilterPropertiesSet per filter, and drives them through creation, loading and storage. It is
 * built either from properties read from disk, loading the admin file from the route directory, or
 * from a live RuntimeRouteConfiguration through RoutePropertiesExtractor. In createComponent,
 * loadConfiguration and store the route is handled first and then each filter set. Both
 * constructors end by filling propertiesSet with the META and ADMIN pairs.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.repository.FilterNotFoundException;
import com.ixtero.rhapsody.configuration.repository.InvalidRouteException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.repository.RouteNotFoundException;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class RoutePropertiesSet
    implements FolderComponentPropertiesSet
{
    private final Logger LOG = Logger.getLogger(RoutePropertiesSet.class);
    private final int routeID;
    private final ConfigurationProperties meta;
    private final ConfigurationProperties admin;

    /**
     * A HashSet, so filters are created, loaded and stored in hash iteration order, not in the
     * order they were supplied.
     */
    private final Set<FilterPropertiesSet> filterPropertiesSets;

    /**
     * Filled by initialisePropertiesSet with the meta and admin wrappers; getTypedPropertiesSet
     * hands out this same set.
     */
    private Set<TypedConfigurationProperties> propertiesSet;

    // encoded string table, decoded once on class load
    private static final String[] STRINGS = decode(new String[] {
        "", "", "", ""
    }, new int[] {121, 63, 68, 23, 5});


    private static String[] decode(String[] encoded, int[] key)
    {
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                chars[j] = (char)(chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }

        return decoded;
    }


    /**
     * Loads the admin file named by the route ID plus the ADMIN extension from routePath, e.g.
     * route 42 reads "42" followed by that extension. Each filter's properties become a
     * FilterPropertiesSet tied to this route's ID and path; a declared exception from loading ends
     * construction.
     */
    public RoutePropertiesSet(IdentifiedConfigurationProperties meta,
                                   List<IdentifiedConfigurationProperties> filters,
                                   File routePath)
        throws ConfigurationException, IOException
    {
        this.routeID = meta.getID();
        this.meta = meta.getProperties();
        this.admin = ConfigurationUtils.loadProperties(new File(routePath,
            routeID + ConfigurationPropertiesType.ADMIN.getExtension()));

        filterPropertiesSets = new HashSet<FilterPropertiesSet>();
        for(IdentifiedConfigurationProperties identifiedProps : filters)
        {
            filterPropertiesSets.add(
                new FilterPropertiesSet(identifiedProps, routeID, routePath));
        }

        propertiesSet = new HashSet<TypedConfigurationProperties>();
        initialisePropertiesSet();
    }


    /**
     * Builds meta and admin from the live configuration and wraps each filter's admin
     * configuration, so no files are read.
     */
    public RoutePropertiesSet(RuntimeRouteConfiguration configuration)
    {
        this.routeID = configuration.getID();

        RoutePropertiesExtractor extractor =
            new RoutePropertiesExtractor(configuration);

        meta = extractor.getRouteMetaProperties();
        admin = extractor.getRouteAdminProperties();

        filterPropertiesSets = new HashSet<FilterPropertiesSet>();
        // The filter set is assigned just before this call because initialiseFilterProperties adds
        // to it; propertiesSet follows the same order below.
        initialiseFilterProperties(configuration);

        propertiesSet = new HashSet<TypedConfigurationProperties>();
        initialisePropertiesSet();
    }


    private void initialiseFilterProperties(RuntimeRouteConfiguration configuration)
    {
        for(ManagedFilter filter : configuration.getFilters())
        {
            filterPropertiesSets.add(new FilterPropertiesSet(filter.getAdminConfiguration()));
        }
    }


    private void initialisePropertiesSet()
    {
        propertiesSet.add(new TypedConfigurationProperties(meta,
            ConfigurationPropertiesType.META));

        propertiesSet.add(new TypedConfigurationProperties(admin,
            ConfigurationPropertiesType.ADMIN));
    }


    /**
     * @return - route ID.
     */
    @Override
    public int getID()
    {
        return routeID;
    }


    /**
     * Reserves the route ID, stores the GUID and ID mapping and creates
     * the route in the repository, then creates each filter component.
     */
    @Override
    public void createComponent(Repository repository, ComponentTypeRegistry registry)
    {
        // The GUID is read from admin first, and the ID is reserved before the GUID mapping and
        // route creation. Only InvalidRouteException is caught and logged.
        try
        {
            String guid = admin.getProperty(STRINGS[2]);
            repository.reserveID(routeID);
            repository.getIdConverter().mapGuidToId(guid, routeID);
            LOG.debug(STRINGS[1] + routeID + STRINGS[0]);
            repository.createRoute(routeID);
        }
        catch(InvalidRouteException e)
        {
            LOG.error(STRINGS[3] +
                routeID + STRINGS[0], e);
        }

        // Runs even when route creation failed, since the catch above does not return.
        for(FilterPropertiesSet filter : filterPropertiesSets)
        {
            filter.createComponent(repository, registry);
        }
    }


    /**
     * Initialises the route and then its filters.
     * @param context - loading context providing the config repository
     * @throws com.ixtero.rhapsody.configuration.repository.FilterNotFoundException - if any
     *     of the filters could not be found.
     * @throws com.ixtero.rhapsody.configuration.repository.RouteNotFoundException - if the
     *     route could not be found.
     */
    @Override
    public ManagedRoute loadConfiguration(LoadingContext context)
        throws RouteNotFoundException, FilterNotFoundException
    {
        // A RouteNotFoundException from getRoute stops before any filter is loaded; a
        // FilterNotFoundException from one filter ends the loop, leaving later filters unloaded.
        Repository repository = context.getRepository();

        ManagedRoute route = repository.getRoute(routeID);
        RouteInitialiser initialiser = new RouteInitialiser(routeID, route, repository);
        initialiser.initialise(meta, admin);

        for(FilterPropertiesSet filter : filterPropertiesSets)
        {
            filter.loadConfiguration(context);
        }

        return route;
    }


    @Override
    public void store(File parent)
        throws IOException
    {
        // Route properties go into a subdirectory named by the route ID, e.g. parent/42, after its
        // existence is checked; filter sets are given parent itself, not this subdirectory.
        File routeParent = new File(parent, Integer.toString(routeID));
        ConfigurationUtils.checkDirectoryExists(routeParent);

        ConfigurationUtils.storeProperties(meta, routeParent);
        ConfigurationUtils.storeProperties(admin, routeParent);

        for(FilterPropertiesSet filter : filterPropertiesSets)
        {
            filter.store(parent);
        }
    }


    /**
     * @return - configuration properties describing route.
     */
    @Override
    public TypedConfigurationProperties getMetaProperties()
    {
        // Each call returns a new wrapper around the same meta object, so changes made through it
        // reach this set.
        return new TypedConfigurationProperties(meta, ConfigurationPropertiesType.META);
    }


    /**
     * @return - configuration properties describing admin properties of route.
     */
    public TypedConfigurationProperties getAdminProperties()
    {
        // Like getMetaProperties, a new wrapper around the same admin object on each call.
        return new TypedConfigurationProperties(admin, ConfigurationPropertiesType.ADMIN);
    }


    @Override
    public Set<TypedConfigurationProperties> getTypedPropertiesSet()
    {
        // Returns the internal set itself, so callers that add or remove entries change this
        // object's state.
        return propertiesSet;
    }


    public Set<FilterPropertiesSet> getFilterPropertiesSets()
    {
        // Also the internal set, not a copy.
        return filterPropertiesSets;
    }
}
