package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.idgenerator.IdGeneratorType;

/**
 * Ordered ID generator implementation class for same-package access, which supplies ID's
 * sequentially one at a time, doing an IO call for every value to be generated.
 */
class OrderedIdGenerator extends AbstractIdGenerator {

    /**
     * Constructs a new Ordered ID Generator with the specified name and IdAllocator, recognising
     * that the identifier sequence starts from zero.
     *
     * @param   name            the name of the new IdGenerator.
     * @param   allocator       the allocator for obtaining new identifier ranges.
     */
    OrderedIdGenerator(String name, IdAllocator allocator) {
        super(name, allocator);
    }

    /**
     * Constructs a new Ordered ID Generator with the specified name and IdAllocator, using the
     * specified <code>nextIdentifier</code> value from the persisted Id sequence. This constructor
     * is used when obtaining the 'sequence metadata' from the store.
     *
     * @param   name                the name of the new IdGenerator.
     * @param   allocator           the allocator for obtaining new identifier ranges.
     * @param   nextIdentifier      the persisted next identifier within the Id sequence.
     */
    OrderedIdGenerator(String name, IdAllocator allocator, long nextIdentifier) {
        super(name, allocator, nextIdentifier);
    }

    /**
     * Allocate a single identifier at a time.
     *
     * @return  1.
     */
    int getAllocationSize() {
        return 1;
    }

    public IdGeneratorType getType() {
        return IdGeneratorType.ORDERED;
    }
}
