/*
 * Keeps the repository's notification schemes in step with one scheme file per id in a
 * subdirectory of the configuration directory. load() must run first: it scans that directory and
 * records every id it can read from a file name. loadInto then reads each recorded file,
 * deserialises it into the repository's notification service, maps its GUID to the id and reserves
 * the id. calculateChanges compares the repository's current schemes with the recorded ids and
 * produces add, delete and edit records. The id set from the last load() is the shared state: it
 * is both the list of files to read and the baseline for change detection.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.NotificationSchemeNotFoundException;
import com.ixtero.rhapsody.notification.NotificationService;
import com.ixtero.rhapsody.notification.SerialisationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores and loads all the notification schemes within the system.
 * <p>
 * Should contain all the notification schemes that may be required by any project
 * currently configured within the system.
 * </p>
 * <p>
 * Stores these notification schemes in the notification scheme store and uses the filesystem
 * to track what notification schemes exist (and their ids).
 * </p>
 */
public class NotificationSchemeStore implements WorkspaceStore
{
    private static final String XML_SUFFIX = decode("");
    private static final String NOTIFICATIONS_DIR_NAME = decode("");
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private static final Logger LOG = Logger.getLogger(NotificationSchemeStore.class);

    /**
     * The notification subdirectory of the configuration directory; scheme files are read from it
     * and the old versions for edit records are found here.
     */
    private final File directory;
    private final ChangeRecordFactory recordFactory;

    /**
     * The ids found on disk by the last load(); it stays empty until load() runs, so loadInto
     * would then load nothing and calculateChanges would treat every positive-id scheme as added.
     */
    private final Set<Integer> notificationSchemeIds;
    private final IdConverter idConverter;

    public NotificationSchemeStore(File configurationDirectory, ChangeRecordFactory recordFactory, IdConverter idConverter)
    {
        this.directory = new File(configurationDirectory, NOTIFICATIONS_DIR_NAME);
        this.recordFactory = recordFactory;

        this.notificationSchemeIds = new HashSet<Integer>();
        this.idConverter = idConverter;
    }

    // xor-decodes an embedded string
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public File getDirectory()
    {
        return directory;
    }

    public ChangedObjectType getType()
    {
        return ChangedObjectType.NOTIFICATION_SCHEME;
    }

    public void load() throws ConfigurationException
    {
        // Clearing first means a repeated load() reflects only the files present now, so ids of
        // deleted files don't linger in the baseline.
        notificationSchemeIds.clear();

        for (File file : directory.listFiles())
        {
            try
            {
                notificationSchemeIds.add(getSchemeId(file));
            }
            catch (InvalidSchemeFileException e)
            {
                assert false;
                LOG.warn(STRINGS[7] + file.getPath() + STRINGS[6]);
            }
        }
    }

    /**
     * Takes the part of the file name before the last occurrence of the suffix and parses it as an
     * int, so a file named 12 plus the suffix yields 12. A name without the suffix, or with a
     * prefix that isn't a decimal int, raises InvalidSchemeFileException instead.
     */
    private int getSchemeId(File file) throws InvalidSchemeFileException
    {
        String fileName = file.getName();
        if (!fileName.endsWith(XML_SUFFIX))
        {
            throw new InvalidSchemeFileException(STRINGS[11] + file.getAbsolutePath());
        }

        String schemeIdString = fileName.substring(0, fileName.lastIndexOf(XML_SUFFIX));
        try
        {
            return Integer.parseInt(schemeIdString);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidSchemeFileException(STRINGS[10] + schemeIdString, e);
        }
    }

    /**
     * Each scheme is loaded and its id reserved in turn; the first read or parse failure stops the
     * loop with a ConfigurationException, and schemes loaded before it stay in the service.
     */
    public void loadInto(LoadingContext loadingContext) throws ConfigurationException
    {
        NotificationService service = loadingContext.getRepository().getNotificationService();

        for (int schemeId : notificationSchemeIds)
        {
            try
            {
                loadNotificationScheme(schemeId, service);
                // reserve the id of the notification scheme in the repository
                loadingContext.getRepository().reserveID(schemeId);
            }
            catch (IOException e)
            {
                throw new ConfigurationException(STRINGS[5] + schemeId + STRINGS[2], e);
            }
            catch (SerialisationException e)
            {
                throw new ConfigurationException(STRINGS[3] + schemeId + STRINGS[4], e);
            }
        }
    }


    /**
     * Every line is appended with a '\n' terminator, so the text passed to the deserialiser uses
     * '\n' line endings and always ends with one. The reader is closed in finally even when
     * reading fails, and the charset is the same one that serialiseScheme writes with.
     */
    private void loadNotificationScheme(int schemeId, NotificationService service) throws IOException, SerialisationException
    {
        File schemeFile = new File(directory, schemeId + XML_SUFFIX);

        StringBuilder schemeBuilder = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(schemeFile), STRINGS[8]));
        try
        {
            String line = reader.readLine();
            while (line != null)
            {
                schemeBuilder.append(line).append('\n');
                line = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }

        NotificationScheme scheme = service.deserializeNotificationScheme(schemeId, schemeBuilder.toString());
        // Records which id this GUID was loaded under, so later lookups by GUID resolve to the
        // file's id.
        idConverter.mapGuidToId(scheme.getGuid(), schemeId);
        LOG.trace(STRINGS[1] + schemeId + STRINGS[0] + scheme.getGuid());
    }

    /**
     * Empties the notification service and then reloads every scheme from the recorded ids, so the
     * service ends up holding exactly what was on disk at the last load(); the id set itself is
     * not rescanned here.
     */
    public void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException
    {
        NotificationService service = loadingContext.getRepository().getNotificationService();
        for (NotificationScheme scheme : service.getNotificationSchemes())
        {
            try
            {
                service.deleteNotificationScheme(scheme.getId());
            }
            catch (NotificationSchemeNotFoundException e)
            {
                // should not be possible when iterating over the notification schemes themselves!
               assert false : STRINGS[13] + scheme.getId() + STRINGS[12];
            }
        }

        loadInto(loadingContext);
    }

    /**
     * Ids are compared as sets: with stored ids {1, 2, 3} and current ids {2, 3, 4}, 4 gives an
     * add record, 1 a delete record, and 2 and 3 are edit candidates. Only schemes with a positive
     * id are considered, so schemes with id zero or below never produce a record.
     */
    public Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException
    {
        Set<ChangeRecord> changes = new HashSet<ChangeRecord>();

        Map<Integer, NotificationScheme> currentScheme = new HashMap<Integer, NotificationScheme>();

        for (NotificationScheme scheme : repository.getNotificationService().getNotificationSchemes())
        {
            if (scheme.getId() > 0)
            {
                currentScheme.put(scheme.getId(), scheme);
            }
        }

        Set<Integer> added = new HashSet<Integer>(currentScheme.keySet());
        added.removeAll(notificationSchemeIds);
        for (int schemeId : added)
        {
            changes.add(recordFactory.createAddRecord(getType(), schemeId, schemeId + XML_SUFFIX, serialiseScheme(currentScheme.get(schemeId))));
        }

        Set<Integer> deleted = new HashSet<Integer>(notificationSchemeIds);
        deleted.removeAll(currentScheme.keySet());
        for (int schemeId : deleted)
        {
            changes.add(recordFactory.createDeleteRecord(getType(), schemeId, schemeId + XML_SUFFIX));
        }

        Set<Integer> edited = new HashSet<Integer>(currentScheme.keySet());
        edited.retainAll(notificationSchemeIds);
        // Each candidate's new bytes are compared against its file on disk; a NoEditMadeException
        // from the factory is swallowed so unchanged schemes give no record.
        for (int schemeId : edited)
        {
            final byte[] newContent = serialiseScheme(currentScheme.get(schemeId));
            try
            {
                changes.add(recordFactory.createEditRecord(getType(), schemeId, schemeId + XML_SUFFIX, getOldSchemeFile(schemeId), newContent));
            }
            catch (NoEditMadeException e)
            {
                // ignore, there was no edit made to the notification scheme
            }
        }

        return changes;
    }

    private File getOldSchemeFile(int id)
    {
        return new File(directory, id + XML_SUFFIX);
    }

    /**
     * Uses the same charset as loading, so a scheme written and read back yields the same text; a
     * charset the runtime doesn't support is rethrown as ChangeRecordGenerationException naming
     * the scheme.
     */
    private byte[] serialiseScheme(NotificationScheme scheme) throws ChangeRecordGenerationException
    {
        try
        {
            return scheme.serialize().getBytes(STRINGS[8]);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ChangeRecordGenerationException(STRINGS[9] + scheme.getDisplayName(), e);
        }
    }

    /**
     * Extends ConfigurationException and is caught per file inside load(), so one unreadable file
     * name doesn't stop the scan; the second constructor keeps the parse failure as the cause.
     */
    private class InvalidSchemeFileException extends ConfigurationException
    {
        private InvalidSchemeFileException(String message)
        {
            super(message);
        }

        private InvalidSchemeFileException(String message, NumberFormatException e)
        {
            super(message, e);
        }
    }
}
