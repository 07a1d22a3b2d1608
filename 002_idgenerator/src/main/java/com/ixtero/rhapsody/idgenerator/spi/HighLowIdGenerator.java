package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.idgenerator.IdGeneratorType;

/**
 * HighLow ID generator implementation class for same-package access, which allocates identifiers
 * in ranges of {@link #ALLOCATION_SIZE}.
 */
class HighLowIdGenerator extends AbstractIdGenerator {

    private static final int ALLOCATION_SIZE = 1000;

    /**
     * Constructs a new High-Low ID Generator with the specified name and IdFactory, recognising
     * that the identifier nextIdentifier starts from zero.
     *
     * @param name          the name of the new IdGenerator.
     * @param factory       the IdFactory for obtaining new identifier ranges.
     */
    HighLowIdGenerator(String name, IdAllocator factory) {
        super(name, factory);
    }

    /**
     * Constructs a new High-Low ID Generator with the specified name and IdFactory, using the
     * specified <code>nextIdentifier</code> value from the persisted Id sequence. This constructor
     * is used when obtaining the 'sequence metadata' from the store.
     *
     * @param name                 the name of the new IdGenerator.
     * @param factory              the IdFactory for obtaining new identifier ranges.
     * @param nextIdentifier       the persisted nextIdentifier within the Id sequence.
     */
    HighLowIdGenerator(String name, IdAllocator factory, long nextIdentifier) {
        super(name, factory, nextIdentifier);
    }

    int getAllocationSize() {
        return ALLOCATION_SIZE;
    }

    public IdGeneratorType getType() {
        return IdGeneratorType.HIGH_LOW;
    }
}
