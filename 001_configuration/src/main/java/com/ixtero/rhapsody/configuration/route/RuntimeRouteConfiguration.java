package com.ixtero.rhapsody.configuration.route;

import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.RouteDefinitionConfiguration;
import com.ixtero.rhapsody.configuration.RuntimeConfiguration;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the non-changable configuration of the route.
 * 
 */
public interface RuntimeRouteConfiguration extends RuntimeConfiguration
{
    /**
     * Returns the route priority.
     * 
     * @return the route priority.
     */
    int getPriority();

    /**
     * Returns the list of route definition configuration elements describing
     * communication point to filter and filter to communication point
     * connections.
     * 
     * @return list of route definition configuration elements.
     */
    List<RouteDefinitionConfiguration> getDefinitions();

    /**
     * Returns the route first filters.
     * 
     * @return the route first filters.
     */
    Map<Destination, List<Destination>> getFirstFilters();

    /**
     * Returns the route filters.
     * 
     * @return an immutable list of route filters.
     */
    List<ManagedFilter> getFilters();

    /**
     * Returns the list of input communication points.
     * 
     * @return the list of input communication points.
     */
    List<ManagedCommunicationPoint> getInputCommunicationPoints();

    /**
     * Returns the list of output communication points.
     * 
     * @return the list of output communication points.
     */
    List<ManagedCommunicationPoint> getOutputCommunicationPoints();

    /**
     * Returns a set of identifiers of the communication points that are connected to this route.
     * 
     * @return a set of communication point identifiers.
     */
    Set<Integer> getConnectedCommunicationPointIdentifiers();

    /**
     * Returns the list of archive fields.
     * 
     * @return an immutable list of archive fields.
     */
    List<String> getArchiveFields();

    /**
     * Returns the route startup state.
     * 
     * @return the route startup state.
     */
    StartupState getStartupState();

    /**
     * Returns the set of notification schemes.
     * 
     * @return an immutable set of notification schemes.
     */
    Set<NotificationScheme> getNotificationSchemes();

    /**
     * Returns map of the route properties.
     * 
     * @return an immutable map of the route properties.
     */
    @Override
    Map<String, Object> getAdminProperties();

    /**
     * Returns the absolute path of the parent folder.
     * 
     * @return the absolute path of the parent folder.
     */
    String getFolderPath();
}
