package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.idgenerator.IdGenerator;
import com.ixtero.rhapsody.idgenerator.IdGeneratorException;
import com.ixtero.rhapsody.idgenerator.IdGeneratorType;

/**
 * Base Provider Specific ID generator implementation class.
 */
public abstract class AbstractIdGenerator implements IdGenerator {

    private final String name;
    private IdAllocator factory;
    private long nextIdentifier;
    private long highestIdentifier;

    /**
     * Constructs a new AbstractIdGenerator with the specified name and IdAllocator, and assumes
     * that there are no identifiers already used.
     *
     * @param   name            the name of the new IdGenerator.
     * @param   allocator       the allocator for obtaining new identifier ranges.
     */
    AbstractIdGenerator(String name, IdAllocator allocator) {
        this(name, allocator, 0L);
    }

    /**
     * Constructs a new AbstractIdGenerator with the specified name and IdAllocator, and also supplies
     * the current ID seed value that should be used when next called for more IDs.
     *
     * @param   name                the name of the new IdGenerator.
     * @param   allocator           the allocator for obtaining new identifier ranges.
     * @param   nextIdentifier      the 'nextIdentifier' parameter from the persisted state.
     */
    AbstractIdGenerator(String name, IdAllocator allocator, long nextIdentifier) {
        this.name = name;
        this.factory = allocator;
        this.nextIdentifier = nextIdentifier;
        this.highestIdentifier = nextIdentifier - 1;
    }

    void setAllocator(IdAllocator allocator) {
        this.factory = allocator;
    }

    public String getName() {
        return name;
    }

    public abstract IdGeneratorType getType();

    public synchronized long nextId() throws IdGeneratorException {
        if (nextIdentifier >= highestIdentifier) {
            allocateRange();
        }
        assert nextIdentifier < highestIdentifier;
        return nextIdentifier++;
    }

    public synchronized long getValue() {
        return nextIdentifier;
    }

    /**
     * Obtains the size of the range to allocate from the allocator, for each call to {@link #nextId()}
     * that exceeds the already allocated range.
     *
     * @return      the desired allocation size.
     */
    abstract int getAllocationSize();

    /**
     * Calls the IdGeneratorFactory to allocate the next range of identifiers.
     *
     * @throws IdGeneratorException     if an error occurs allocating the next set of identifiers..
     */
    private synchronized void allocateRange() throws IdGeneratorException {
        int size = getAllocationSize();
        nextIdentifier = factory.allocateRange(this, size);
        highestIdentifier = nextIdentifier + size;
    }

    /**
     * Resets the next identifier returned by {@link #nextId()}.
     *
     * @param       nextIdentifier      the new value to reset the IdGenerator to.
     * @throws      IdGeneratorException    if the new value cannot be stored.
     */
    public synchronized void reset(long nextIdentifier) throws IdGeneratorException {
        factory.reset(this, nextIdentifier);
        this.nextIdentifier = nextIdentifier;
        this.highestIdentifier = this.nextIdentifier - 1;
    }
}
