/*
 * Keeps the notification service's delivery-agent globals in one file inside a directory under a
 * given parent, as a WorkspaceStore. calculateChanges serialises the live registry's globals to
 * bytes and compares them with that file: it produces an add record when the file is absent, or an
 * edit record unless the factory reports no edit. loadInto reads the whole file back into a string
 * and hands it to the registry of the loading context's repository to deserialise. load does
 * nothing, and incrementalLoadInto repeats the full load; both paths are fixed at construction.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.notification.NotificationService;
import com.ixtero.rhapsody.notification.SerialisationException;
import com.ixtero.rhapsody.notification.deliveryagent.DeliveryAgentRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashSet;
import java.util.Set;

public class DeliveryAgentGlobalsStore implements WorkspaceStore {
    /**
     * Exception message texts, picked by index at each throw site; filled once in the static
     * initializer.
     */
    private static final String[] STRINGS;
    private static final String GLOBALS_FILENAME;
    private static final String CHAR_ENCODING;

    private static final String DELIVERY_AGENT_GLOBALS_DIR_NAME;

    /**
     * Derived from the constructor's parent argument and returned by getDirectory; globalsFile
     * always sits directly inside it.
     */
    private final File directory;
    private final File globalsFile;
    private final ChangeRecordFactory recordFactory;

    /**
     * Only builds File paths; nothing on disk is created or checked here, so the directory may not
     * exist yet.
     */
    public DeliveryAgentGlobalsStore(File parent, ChangeRecordFactory recordFactory) {

        this.recordFactory = recordFactory;
        directory = new File(parent, DELIVERY_AGENT_GLOBALS_DIR_NAME);
        globalsFile = new File(directory, GLOBALS_FILENAME);

    }

    /**
     * Returns at most one record, because the globals occupy a single file, and that record always
     * uses object ID 0 with the fixed globals file name.
     */
    public Set<ChangeRecord> calculateChanges(Repository liveDefs) throws ChangeRecordGenerationException {

        Set<ChangeRecord> changeRecords = new HashSet<ChangeRecord>();
        DeliveryAgentRegistry daRegistry = liveDefs.getNotificationService().getDeliveryAgents();

        byte[] data;
        try {
            String globalsString = daRegistry.serialiseDeliveryAgentGlobals();
            // An unsupported encoding name surfaces as ChangeRecordGenerationException instead of
            // escaping unchecked.
            data = globalsString.getBytes(CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new ChangeRecordGenerationException(STRINGS[3], e);
        }

        boolean globalsExist = globalsFile.exists();

        if (!globalsExist) {
            // With no stored file, the whole serialised form is recorded as an addition.
            changeRecords.add(recordFactory.createAddRecord(ChangedObjectType.DELIVERY_AGENT, 0, GLOBALS_FILENAME, data));
        }
        else {
            try {
                // A NoEditMadeException from the factory is treated as "nothing changed" and
                // leaves the returned set empty.
                ChangeRecord editRecord = recordFactory.createEditRecord(ChangedObjectType.DELIVERY_AGENT, 0, GLOBALS_FILENAME, globalsFile, data);
                changeRecords.add(editRecord);
            } catch (NoEditMadeException e) {
                // OK
            }
        }

        return changeRecords;
    }

    public File getDirectory() {
        return directory;
    }

    public ChangedObjectType getType() {
        return ChangedObjectType.DELIVERY_AGENT;
    }

    /**
     * Delegates to loadInto, so an incremental load rereads and deserialises the whole file again.
     */
    public void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException {
        loadInto(loadingContext);
    }

    public void load() throws ConfigurationException {
        // Nothing to do; the globals are only read in loadInto().
    }

    /**
     * A missing file is not an error and leaves the registry untouched. Read and decoding failures
     * become ConfigurationException carrying the file path.
     */
    public void loadInto(LoadingContext loadingContext) throws ConfigurationException {

        if (!globalsFile.exists()) {
            return;
        }

        String globalsString;
        WritableByteChannel outChannel;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            outChannel = Channels.newChannel(baos);

            FileChannel in = new RandomAccessFile(globalsFile, "").getChannel();
            try {
                // Copies from position 0 for the file's length at call time into the in-memory
                // channel backed by baos.
                in.transferTo(0L, globalsFile.length(), outChannel);
            } finally {
                // Closed in finally so the file handle is released even if the transfer throws.
                in.close();
            }

            globalsString = new String(baos.toByteArray(), CHAR_ENCODING);

        } catch (UnsupportedEncodingException e) {
            throw new ConfigurationException(STRINGS[2] + globalsFile.getPath() + "", e);
        } catch (IOException e) {
            throw new ConfigurationException(STRINGS[0] + globalsFile.getPath() + "", e);
        }

        NotificationService notificationService = loadingContext.getRepository().getNotificationService();

        DeliveryAgentRegistry daRegistry = notificationService.getDeliveryAgents();

        try {
            // Runs outside the read block, so a SerialisationException maps to its own message
            // without a path.
            daRegistry.deserialiseDeliveryAgentGlobals(globalsString);
        } catch (SerialisationException e) {
            throw new ConfigurationException(STRINGS[1], e);
        }
    }

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, and
        // the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs at class initialisation, so the names and encoding are set before any constructor
        // builds paths from them.
        GLOBALS_FILENAME = decode("");
        DELIVERY_AGENT_GLOBALS_DIR_NAME = decode("");
        CHAR_ENCODING = decode("");
        STRINGS = new String[] { decode(""), decode(""), decode(""), decode("") };
    }
}
