package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;

/**
 * Visitor which can act on a Filter.
 */
public interface FilterVisitor {
    /**
     * Visit the Filter.
     * @param filter the Filter to be visited.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitFilter(ManagedFilter filter) throws ConfigurationException;
}
