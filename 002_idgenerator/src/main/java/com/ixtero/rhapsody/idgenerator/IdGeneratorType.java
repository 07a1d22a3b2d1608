package com.ixtero.rhapsody.idgenerator;

/**
 * The kinds of IdGenerator; the ordinal is persisted in the id store and sent to peers.
 */
public enum IdGeneratorType {
    HIGH_LOW, ORDERED;

    public static IdGeneratorType fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
