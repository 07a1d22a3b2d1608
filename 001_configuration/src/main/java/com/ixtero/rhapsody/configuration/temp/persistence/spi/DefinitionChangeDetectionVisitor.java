package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.definition.DefinitionVisitor;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DefinitionFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DefinitionResourceSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationProperties;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationPropertiesType;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.DefinitionProperties;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Visits every definition file in order to determine changes made.<br>
 * All changes will be returned as a set that represents the differences between the old state and new state.<br>
 */
public class DefinitionChangeDetectionVisitor implements DefinitionVisitor {

    private final Map<Integer, ConfigurationProperties> newDefinitionsMeta;
    private final ChangeRecordFactory recordFactory;

    /**
     * Creates a DefinitionChangeDetectionVisitor.
     *
     * @param recordFactory the recordFactory to use.
     */
    public DefinitionChangeDetectionVisitor(ChangeRecordFactory recordFactory) {
        this.newDefinitionsMeta = new HashMap<>();

        this.recordFactory = recordFactory;
    }

    @Override
    public void visitDefinition(DefinitionFile file) {
        if (!file.isDeleted()) {
            this.newDefinitionsMeta.put(file.getId(), new DefinitionProperties(file).getProperties());
        }
    }

    /**
     * Gets the set of ChangeRecords that represent changes made to the definition files.
     *
     * @param defStore the DefinitionFileStore to use.
     * @return the changes
     * @throws ChangeRecordGenerationException if a change record cannot be generated
     */
    public Set<ChangeRecord> getChanges(DefinitionFileStore defStore) throws ChangeRecordGenerationException {
        Set<ChangeRecord> changes = new HashSet<>();

        String metaFileName;

        for (DefinitionResourceSet defFileSet : defStore.getAllResourceSets()) {
            int defID = defFileSet.getID();

            ConfigurationProperties newProperties = newDefinitionsMeta.remove(defID);

            metaFileName = defID + ConfigurationPropertiesType.META.getExtension();

            String metaRelPath = defID + File.separator + metaFileName;

            if (newProperties == null) {
                // No new metadata for this definition means it was deleted
                changes.add(recordFactory.createDeleteRecord(ChangedObjectType.DEFINITION_FILE, defID, Integer.toString(defID)));

                continue;
            }

            try {
                changes.add(recordFactory.createEditRecord(ChangedObjectType.DEFINITION_FILE, defID, metaRelPath,
                        new File(defFileSet.getParentDirectory(), metaFileName), ConfigurationUtils.convertPropertiesToBytes(newProperties)));
            } catch (NoEditMadeException e) {
                // No edit was made, so there is nothing to record.
            }
        }

        // Check for new files and generate add records for them!
        for (Map.Entry<Integer, ConfigurationProperties> entry : this.newDefinitionsMeta.entrySet()) {
            int newDefinitionID = entry.getKey();
            ConfigurationProperties newDefinitionProperties = entry.getValue();

            metaFileName = newDefinitionID + File.separator + newDefinitionID + ConfigurationPropertiesType.META.getExtension();

            changes.add(recordFactory.createAddRecord(ChangedObjectType.DEFINITION_FILE, entry.getKey(), metaFileName,
                    ConfigurationUtils.convertPropertiesToBytes(newDefinitionProperties)));
        }

        return changes;
    }
}
