package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.definition.DefinitionFileNotFoundException;

/**
 * Used to get specific definition files.
 */
public interface DefinitionProvider {
    /**
     * Get the definition.
     * @param path relative path of the definition.
     * @return the requested definition.
     * @throws DefinitionFileNotFoundException if the definitions file doesn't exist, or if there was a problem
     *     reading the definitions configuration.
     */
    DefinitionFile getDefinition(String path) throws DefinitionFileNotFoundException;
}
