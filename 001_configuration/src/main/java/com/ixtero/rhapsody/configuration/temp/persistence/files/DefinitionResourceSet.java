/*
 * Lists the files of one definition like any resource set, then also reads the definition's meta
 * properties, and reports its changes as definition files.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationProperties;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationPropertiesType;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * The files of one definition, with the meta information kept in its <code>&lt;id&gt;</code> meta file.
 */
public class DefinitionResourceSet extends ResourceSet {
    /**
     * Null until load succeeds; each load replaces it.
     */
    private ConfigurationProperties metaInformation;

    public DefinitionResourceSet(final int id, final File directory) {
        super(id, new HashSet<String>(), directory);
    }

    @Override
    public void load() throws ConfigurationException {
        // The paths are listed first, so a failing meta read still leaves the path set refreshed.
        super.load();
        try {
            // The meta file sits in the set's own directory, named by id plus the meta extension:
            // id 12 reads "12.meta", which the listing, when the file exists, has also added to
            // the paths.
            metaInformation = ConfigurationUtils.loadProperties(new File(getParentDirectory(), id
                    + ConfigurationPropertiesType.META.getExtension()));
        } catch (final IOException exception) {
            throw new ConfigurationException("Cannot read the meta information of definition " + id, exception);
        }
    }

    public ConfigurationProperties getMetaInformation() {
        return metaInformation;
    }

    @Override
    public ChangedObjectType getType() {
        return ChangedObjectType.DEFINITION_FILE;
    }
}
