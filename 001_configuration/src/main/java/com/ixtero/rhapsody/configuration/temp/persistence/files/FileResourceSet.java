/*
 * A resource set with no behaviour of its own beyond reporting its changes as plain files.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;

import java.io.File;
import java.util.HashSet;

/**
 * The auxiliary files of one component.
 */
public class FileResourceSet extends ResourceSet {

    /**
     * Starts with an empty path set that load fills.
     */
    public FileResourceSet(final int id, final File directory) {
        super(id, new HashSet<String>(), directory);
    }

    @Override
    public ChangedObjectType getType() {
        return ChangedObjectType.FILE;
    }
}
