/*
 * Holds a frozen copy of a route's admin configuration for runtime modules. The constructor copies
 * each collection from the given AdminRouteConfiguration into its own container, and the
 * collection getters hand out read-only views of those copies, so later edits to the admin
 * collections do not show through here. Only the folder path is read live: getFolderPath asks the
 * repository for the route by this id on each call.
 */
package com.ixtero.rhapsody.configuration.route;

import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.RouteDefinitionConfiguration;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.repository.RouteNotFoundException;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration}
 * implementation.
 * 
 */
public final class RuntimeRouteConfigurationImpl implements
        RuntimeRouteConfiguration
{
    /**
     * Route ID.
     */
    private final int id;

    /**
     * Route display name.
     */
    private final String displayName;

    /**
     * Priority.
     */
    private final int priority;
    
    /**
     * List of input communication points.
     */
    private final List<ManagedCommunicationPoint> inputCommunicationPoints;

    /**
     * List of output communication points.
     */
    private final List<ManagedCommunicationPoint> outputCommunicationPoints;

    /**
     * List of filters.
     */
    private final List<ManagedFilter> filters;

    /**
     * Map of the first filters.
     */
    private final Map<Destination, List<Destination>> firstFilters;

    /**
     * Route startup state.
     */
    private final StartupState startupState;

    /**
     * Set of notification schemes.
     */
    private final Set< NotificationScheme > notificationSchemes;

    /**
     * List of archive fields.
     */
    private final List<String> archiveFields;

    /**
     * Communication point to filter and filter to communication point connections.
     */
    private final List<RouteDefinitionConfiguration> definitions;

    /**
     * Route properties map.
     */
    private final Map<String, Object> adminProperties;
    
    /**
     * Repository instance.
     */
    private final Repository repository;
    
    /**
     * Creates a runtime configuration instance from admin configuration.
     * @param repository repository instance.
     * @param configuration admin configuration instance.  
     */
    public RuntimeRouteConfigurationImpl(final Repository repository, final AdminRouteConfiguration configuration)
    {
        id = configuration.getID();
        displayName = configuration.getDisplayName();
        priority = configuration.getPriority();
        // Each collection is copied into a new container, but the elements themselves are the same
        // objects the admin configuration holds; nothing is cloned.
        inputCommunicationPoints = new ArrayList<ManagedCommunicationPoint>(
               configuration.getInputCommunicationPoints());
        outputCommunicationPoints = new ArrayList<ManagedCommunicationPoint>(
               configuration.getOutputCommunicationPoints());
        filters = new ArrayList<ManagedFilter>(configuration.getFilters());
        // Only the map is copied: the Destination lists stored as values are the same list objects
        // the admin configuration refers to.
        firstFilters = new HashMap<Destination, List<Destination>>(configuration.getFirstFilters());
        startupState = configuration.getStartupState();
        notificationSchemes = new HashSet< NotificationScheme >(configuration.getNotificationSchemes());
        archiveFields = new ArrayList<String>(configuration.getArchiveFields());
        definitions = new ArrayList<RouteDefinitionConfiguration>(configuration
                .getDefinitions());
        adminProperties = new HashMap<String, Object>(configuration.getAdminProperties());
        
        // Kept for getFolderPath, which resolves the parent folder at call time rather than at
        // construction.
        this.repository = repository;         
    }
    
    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public List<RouteDefinitionConfiguration> getDefinitions()
    {
        // The view wraps the internal copy, so modification attempts through it throw
        // UnsupportedOperationException while the copy itself stays private to this object.
        return Collections.unmodifiableList(definitions);
    }

    @Override
    public Map<Destination, List<Destination>> getFirstFilters()
    {
        return Collections.unmodifiableMap(firstFilters);
    }

    @Override
    public List<ManagedFilter> getFilters()
    {
        return Collections.unmodifiableList(filters);
    }

    @Override
    public List<ManagedCommunicationPoint> getInputCommunicationPoints()
    {
        return Collections.unmodifiableList(inputCommunicationPoints);
    }

    @Override
    public List<ManagedCommunicationPoint> getOutputCommunicationPoints()
    {
        return Collections.unmodifiableList(outputCommunicationPoints);
    }

    @Override
    public Set<Integer> getConnectedCommunicationPointIdentifiers()
    {
        // Input and output ids are merged into one set, so a point listed on both sides appears
        // once; for example inputs with ids 3 and 5 and outputs with ids 5 and 8 give {3, 5, 8}.
        Set< Integer > identifiers = new HashSet< Integer >();
        for ( ManagedCommunicationPoint cp : inputCommunicationPoints )
        {
            identifiers.add( cp.getID() );
        }
        for ( ManagedCommunicationPoint cp : outputCommunicationPoints )
        {
            identifiers.add( cp.getID() );
        }
        // A new HashSet is built on every call, so callers may change the returned set without
        // affecting this configuration.
        return identifiers;
    }

    @Override
    public List<String> getArchiveFields()
    {
        return Collections.unmodifiableList(archiveFields);
    }

    @Override
    public StartupState getStartupState()
    {
        return startupState;
    }

    @Override
    public Set<NotificationScheme> getNotificationSchemes()
    {
        return Collections.unmodifiableSet(notificationSchemes);
    }

    @Override
    public Map<String, Object> getAdminProperties()
    {
        return Collections.unmodifiableMap(adminProperties);
    }

    @Override
    public String getFolderPath()
    {
        try
        {
            // The route is looked up again by id, so a route moved to another folder after this
            // object was built reports its current folder.
            return repository.getRoute(id).getParentFolder().getPath();
        }
        catch ( RouteNotFoundException e )
        {
            // When the repository has no route with this id, the assertion fails if assertions are
            // enabled; otherwise the method returns null.
            assert(false);
            return null;
        }
    }
}
