package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.idgenerator.IdGeneratorException;

/**
 * Allocates ranges of identifiers to IdGenerator instances.
 */
interface IdAllocator {

    /**
     * Obtains a new identifier range. Returns and thus 'consumes' a new identifier range of fixed size
     * <code>length</code>, which <strong>must</strong> be reserved by the implementation method. Thus,
     * if this method is used to allocate an identifier range of length X, then a following call will
     * return an identifier i, where i >= (the previously returned identifier + X).
     *
     * @param   generator           the IdGenerator for which an ID range will be allocated.
     * @param   length              the length of the Id range to allocate.
     * @return  the first identifier in the allocated Id range.
     * @throws  IdGeneratorException    if the range cannot be allocated.
     */
    long allocateRange(AbstractIdGenerator generator, int length) throws IdGeneratorException;


    /**
     * Resets the next identifier returned by {@link #allocateRange(AbstractIdGenerator, int)}.
     *
     * @param   generator           the IdGenerator for which the next ID range will be reset.
     * @param   nextId              the new next identifier value.
     * @throws  IdGeneratorException    if the new value cannot be stored.
     */
    void reset(AbstractIdGenerator generator, long nextId) throws IdGeneratorException;
}
