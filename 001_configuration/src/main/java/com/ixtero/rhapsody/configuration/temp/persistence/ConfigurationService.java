package com.ixtero.rhapsody.configuration.temp.persistence;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.repository.Repository;

import java.io.File;
import java.io.IOException;

/**
 * Defines the interface of a persistence service that supports configuration persistence, transaction based commit,
 * and other supporting functions
 * 
 */
public interface ConfigurationService {

    /**
     * Prepares the current state of the persistent service and any files modified (based on tracking of the policy)
     * until ready to commit.
     * 
     * @param log the log message for the commit change item
     * @param userId identifier of the user making the change
     * @return revision identifier
     * @throws ConfigurationException if a configuration validation error occurs
     */
    int commit( final String log, final String userId ) throws ConfigurationException;

    /**
     * Backup the entire instance to the given {@link java.io.File}
     * 
     * @param file the backup file
     * @throws java.io.IOException if an i/o error occurs
     */
    void backup( final File file ) throws IOException;

    /**
     * Return the identifier converter
     * 
     * @return IdConverter for this persistence layer
     */
    IdConverter getIdConverter();

    /**
     * Provides access to the underlying repository
     * 
     * @return returns the persistence service repository
     */
    Repository getRepository();

}
