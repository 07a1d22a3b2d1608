package com.ixtero.rhapsody.idgenerator;

/**
 * Provides unique identifiers, which are persisted so that identifiers are unique across application starts.
 * Many applications require a way to allocate unique identifiers that persist across multiple invocations.
 * This is the function of the IdGenerator. New IdGenerator instances are allocated
 * via the {@link com.ixtero.rhapsody.idgenerator.IdGeneratorFactory}
 */
public interface IdGenerator {

    /**
     * Obtains the name of the IdGenerator, and which identifies it's state within the relevant
     * {@link com.ixtero.rhapsody.idgenerator.IdGeneratorFactory}.
     *
     * @return the name of the IdGenerator
     */
    String getName();

    /**
     * Obtains the type of this IdGenerator, which affects how it's identifiers are assigned. Refer to the
     * {@link com.ixtero.rhapsody.idgenerator.IdGeneratorType} for more details.
     *
     * @return the type of the IdGenerator.
     */
    IdGeneratorType getType();

    /**
     * Obtains a new unique identifier from this IdGenerator, and marks the identifier as used. Identifiers
     * are taken from locally cached ranges. However, in the case that no identifiers can be generated,
     * an AssertionError will be thrown.
     *
     * @return a unique, not previously used id.
     * @throws IdGeneratorException if a new identifier range cannot be allocated.
     */
    long nextId() throws IdGeneratorException;

    /**
     * Obtains the current next identifier value without advancing that value. Unlike {@link #nextId()},
     * the identifier is not marked as in use. Note that this method is intended to be used with care.
     *
     * @return the current next identifier value in this sequence.
     */
    long getValue();

    /**
     * Resets the next identifier returned by {@link #nextId()} to a lower value.
     * The resulting behaviour of {@link #nextId()} will vary according to implementation details. For example, if
     * an existing ID generator was instantiated with a starting identifier above X, and then reset to a value that is
     * lower than X, then the behaviour of the ID generator will be undefined.
     *
     * @param   nextIdentifier              the new 'next' identifier value, as returned by {@link #nextId()}.
     * @throws  IdGeneratorException        if the new value cannot be stored.
     */
    public void reset(long nextIdentifier) throws IdGeneratorException;
}
