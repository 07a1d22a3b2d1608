/*
 * Stores each message-tracking scheme as its own file, named by the scheme's integer ID plus
 * XML_SUFFIX, in a directory under the install directory. calculateChanges maps the files on disk
 * by the ID parsed from each name and diffs those IDs against the live repository's schemes,
 * building add, delete and edit records from data produced by an XML serialiser. loadInto
 * deserialises every file into the repository's scheme map, then registers each scheme's
 * GUID-to-ID mapping with the repository's IdConverter. load does nothing, and incrementalLoadInto
 * repeats the full load.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationSerializer;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationsMap;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.messagetracking.spi.XMLSchemeConfigurationSerializer;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

public class MessageTrackingSchemeStore implements WorkspaceStore {
    /**
     * Thrown by getSchemeId for names lacking the suffix or with a non-integer prefix; caught only
     * in getOldSchemeFiles.
     */
    private class InvalidSchemeFileException extends ConfigurationException {
        private InvalidSchemeFileException(String message, NumberFormatException e) {
            super(message, e);
        }

        private InvalidSchemeFileException(String message) {
            super(message);
        }
    }

    private static final String[] STRINGS;
    private final static Logger LOG;

    private static final String MESSAGE_TRACKING_DIR_NAME;

    private static final String XML_SUFFIX;

    static {
        MESSAGE_TRACKING_DIR_NAME = decode("");
        XML_SUFFIX = decode("");
        STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("") };
        LOG = Logger.getLogger(MessageTrackingSchemeStore.class);
    }

    private final File schemeConfigurationDirectory;
    private final ChangeRecordFactory recordFactory;
    private final SchemeConfigurationSerializer serialiser;

    /**
     * A null install directory or record factory is rejected at once with
     * IllegalArgumentException; the other arguments go unchecked to the XML serialiser.
     */
    public MessageTrackingSchemeStore(File rhapsodyInstall, ChangeRecordFactory recordFactory,
            DefinitionProvider definitionProvider, IdConverter idConverter, DocumentBuilderFactory xmlBuilderFactory) {

        if (rhapsodyInstall == null) {
            throw new IllegalArgumentException(STRINGS[2]);
        }

        if (recordFactory == null) {
            throw new IllegalArgumentException(STRINGS[1]);
        }

        this.schemeConfigurationDirectory = new File(rhapsodyInstall, MESSAGE_TRACKING_DIR_NAME);
        this.recordFactory = recordFactory;
        this.serialiser = new XMLSchemeConfigurationSerializer(definitionProvider, idConverter, xmlBuilderFactory);
    }

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(String encoded) {
        // XORs each character with one of five fixed keys chosen by its index modulo 5, then
        // interns the result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Set arithmetic on IDs decides each record's kind. Example: files for IDs 1 and 2 on disk
     * with live schemes 2 and 3 give added {3}, removed {1} and unchanged {2}; scheme 3 gets an
     * add record, 1 a delete record, and 2 an edit record unless the factory throws
     * NoEditMadeException.
     */
    public Set<ChangeRecord> calculateChanges(Repository liveDefs) throws ChangeRecordGenerationException {

        Map<Integer, File> oldFlatFiles = getOldSchemeFiles();

        Set<ChangeRecord> changeRecords = new HashSet<ChangeRecord>();

        // keySet is a live view of the map, so it is only read; the copies below are the sets that
        // get modified.
        Set<Integer> oldIDs = oldFlatFiles.keySet();

        Set<Integer> newIDs = new HashSet<Integer>();
        SchemeConfigurationsMap newSchemes = liveDefs.getMessageTrackingSchemes();

        for (SchemeConfiguration config : newSchemes.getAllSchemeConfigurations()) {
            newIDs.add(config.getId());
        }

        Set<Integer> added = new HashSet<Integer>(newIDs);

        added.removeAll(oldIDs);

        for (int schemeID : added) {

            byte[] data = serialiseScheme(newSchemes.getSchemeConfiguration(schemeID));
            // The file name is the ID followed by XML_SUFFIX, the same form getSchemeId parses
            // back.
            changeRecords.add(recordFactory.createAddRecord(getType(), schemeID, schemeID + XML_SUFFIX, data));
        }

        Set<Integer> removed = new HashSet<Integer>(oldIDs);

        removed.removeAll(newIDs);

        for (int schemeID : removed) {
            // A deletion carries no data, only the ID and file name.
            changeRecords.add(recordFactory.createDeleteRecord(getType(), schemeID, schemeID + XML_SUFFIX));
        }

        Set<Integer> unchanged = new HashSet<Integer>(newIDs);

        unchanged.retainAll(oldIDs);

        for (int schemeID : unchanged) {

            try {
                byte[] data = serialiseScheme(newSchemes.getSchemeConfiguration(schemeID));
                // oldFlatFiles is keyed by the same IDs, so every unchanged ID has a stored file
                // to compare against.
                ChangeRecord record = recordFactory.createEditRecord(getType(), schemeID, schemeID + XML_SUFFIX, oldFlatFiles.get(schemeID), data);
                changeRecords.add(record);
            } catch (NoEditMadeException e) {
                // That's OK
            }
        }

        return changeRecords;
    }

    /**
     * A null listing, from a missing or unreadable directory, yields an empty map, so every live
     * scheme becomes an add record.
     */
    private Map<Integer, File> getOldSchemeFiles() {
        Map<Integer, File> schemeFiles = new HashMap<Integer, File>();
        File[] allSchemeFiles = schemeConfigurationDirectory.listFiles();

        if (allSchemeFiles == null) {
            return schemeFiles;
        }

        for (File schemeFile : allSchemeFiles) {
            try {
                int schemeID = getSchemeId(schemeFile);
                schemeFiles.put(schemeID, schemeFile);
            } catch (InvalidSchemeFileException e) {
                // With assertions enabled, an invalid name raises AssertionError here; otherwise a
                // warning is logged and the file is skipped.
                assert false;
                LOG.warn(STRINGS[3], e);
            }
        }
        return schemeFiles;
    }

    private int getSchemeId(File file) throws InvalidSchemeFileException {

        String filename = file.getName();

        String sId = filename;
        if (!sId.endsWith(XML_SUFFIX)) {
            throw new InvalidSchemeFileException(STRINGS[5] + file.getAbsolutePath() + "");
        }

        // lastIndexOf strips only the trailing suffix, so a file named 42 followed by the suffix
        // leaves "42" for parsing.
        sId = filename.substring(0, filename.lastIndexOf(XML_SUFFIX));

        try {
            // parseInt accepts a leading sign, so negative IDs parse; any other non-numeric text
            // becomes InvalidSchemeFileException.
            return Integer.parseInt(sId);
        } catch (NumberFormatException e) {
            throw new InvalidSchemeFileException(STRINGS[4] + sId + "", e);
        }
    }

    /**
     * Serialises in memory so the record factory receives the bytes; a failure is reported with
     * the scheme's ID.
     */
    private byte[] serialiseScheme(SchemeConfiguration config) throws ChangeRecordGenerationException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            serialiser.serialize(config, baos);
        } catch (SchemeSerializationException e) {
            throw new ChangeRecordGenerationException(STRINGS[0] + config.getId(), e);
        }

        return baos.toByteArray();
    }

    public File getDirectory() {
        return schemeConfigurationDirectory;
    }

    public ChangedObjectType getType() {
        return ChangedObjectType.MESSAGE_TRACKING_FILE;
    }

    public void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException {
        loadInto(loadingContext);
    }

    public synchronized void load() throws ConfigurationException {
        // Nothing to do; schemes are only read in loadInto().
    }

    private SchemeConfiguration loadSchemeConfiguration(File schemeFile) throws SchemeSerializationException, IOException {

        SchemeConfiguration config;
        // Closed in finally so the stream is released even when deserialisation throws.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(schemeFile));
        try {
            config = serialiser.deserialize(in);
        } finally {
            in.close();
        }

        return config;
    }

    /**
     * Schemes merge into the repository's existing map, and GUIDs are mapped only after every file
     * loads. If loadSchemes throws, the IdConverter is unchanged, though schemes from earlier
     * files may already be in the map.
     */
    public void loadInto(LoadingContext loadingContext) throws ConfigurationException {

        Repository liveDefs = loadingContext.getRepository();

        SchemeConfigurationsMap schemes = liveDefs.getMessageTrackingSchemes();
        loadSchemes(schemes);
        IdConverter idConverter = liveDefs.getIdConverter();
        for (SchemeConfiguration config : schemes.getAllSchemeConfigurations()) {
            idConverter.mapGuidToId(config.getGuid(), config.getId());
        }
    }

    private void loadSchemes(SchemeConfigurationsMap schemes) throws ConfigurationException {

        // Unlike getOldSchemeFiles, this deserialises every entry regardless of its name, and one
        // bad file aborts the whole load.
        File[] allSchemeFiles = schemeConfigurationDirectory.listFiles();

        if (allSchemeFiles == null) {
            return;
        }

        for (File schemeFile : allSchemeFiles) {
            try {
                SchemeConfiguration config = loadSchemeConfiguration(schemeFile);

                // A duplicate ID is only logged; the configuration is still added, and
                // addSchemeConfiguration decides what happens to the existing entry.
                if (schemes.getSchemeConfiguration(config.getId()) != null) {
                    LOG.error(STRINGS[7] + schemeFile.getName() + STRINGS[6] + config.getId() + STRINGS[8]);
                }

                schemes.addSchemeConfiguration(config);

            } catch (SchemeSerializationException e) {
                throw new ConfigurationException(STRINGS[7] + schemeFile.getName() + "", e);
            } catch (IOException e) {
                throw new ConfigurationException(STRINGS[7] + schemeFile.getName() + "", e);
            }

        }
    }
}
