package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;

/**
 * Visitor which can act on a route. 
 */
public interface RouteVisitor {
    /**
     * Visit the route.
     * @param route the route to be visited.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitRoute(ManagedRoute route) throws ConfigurationException;
}
