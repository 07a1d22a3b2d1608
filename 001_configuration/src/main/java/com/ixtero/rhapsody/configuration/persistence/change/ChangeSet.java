package com.ixtero.rhapsody.configuration.persistence.change;

import java.util.Set;

/**
 * The change records that together make one revision of the configuration.
 */
public class ChangeSet {
    private final Set<ChangeRecord> records;

    public ChangeSet(final Set<ChangeRecord> records) {
        this.records = records;
    }

    public Set<ChangeRecord> getRecords() {
        return records;
    }
}
