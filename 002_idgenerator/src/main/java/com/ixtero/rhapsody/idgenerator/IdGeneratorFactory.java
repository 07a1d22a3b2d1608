package com.ixtero.rhapsody.idgenerator;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Provides new instances of IdGenerator and additional creation-related management functionality.
 */
public interface IdGeneratorFactory {

    /**
     * Obtains the IdGenerator that has the specified name AND also matches the specified type, creating
     * a new one if none exists yet. The procedure for obtaining identifiers is as follows:-
     * <pre>
     * IdGenerator idGenerator = factory.createIdGenerator(name, type);
     * long nextId = idGenerator.nextId();
     * </pre>
     *
     * @param       name            the name of the IdGenerator.
     * @param       type            the type of the IdGenerator.
     * @return      the requested IdGenerator.
     */
    IdGenerator createIdGenerator(String name, IdGeneratorType type) throws IdGeneratorException;

    /**
     * Obtains the set of all IdGenerator instances managed by this factory. This method returns a <em>copy</em>
     * of the Set containing all known IdGenerator instances.
     *
     * @return      the set of all IdGenerator's managed by this factory.
     */
    Set<IdGenerator> getIdGenerators();

    /**
     * Backs up the persisted ID generator details.
     *
     * @throws IOException      if the backup cannot be written.
     */
    void backup(File destinationFile) throws IOException;

}
