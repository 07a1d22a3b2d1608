package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;

/**
 * Visitor which can act on a communication point. 
 */
public interface CommunicationPointVisitor {
    /**
     * Visit the communication point.
     * @param communicationPoint the communication point to be visited.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitCommunicationPoint(ManagedCommunicationPoint communicationPoint) throws ConfigurationException;
}
