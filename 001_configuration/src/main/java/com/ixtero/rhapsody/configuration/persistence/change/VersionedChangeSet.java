package com.ixtero.rhapsody.configuration.persistence.change;

/**
 * A {@link ChangeSet} with the revision number it brings the configuration to.
 */
public class VersionedChangeSet {
    private final int revisionNumber;
    private final ChangeSet changeSet;

    public VersionedChangeSet(final int revisionNumber, final ChangeSet changeSet) {
        this.revisionNumber = revisionNumber;
        this.changeSet = changeSet;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }
}
