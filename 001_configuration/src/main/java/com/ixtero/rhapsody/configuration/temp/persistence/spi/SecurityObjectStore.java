/*
 * Connects the workspace's security-objects directory with the repository's key store. load()
 * reads a ConfigurationKeyStore from that subdirectory, loadInto hands that same instance to the
 * repository, and calculateChanges asks the repository's current key store to diff itself against
 * the one read from disk. The single key-store object created in the constructor is the state all
 * three share.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.keystore.ConfigurationKeyStore;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

/**
 * Stores and loads the security objects (the configuration key store) of the workspace.
 */
public class SecurityObjectStore implements WorkspaceStore
{
    private static final String SECURITY_OBJECTS_DIR_NAME = decode("");
    private static final String[] STRINGS = {
        decode(""), decode(""), decode("")
    };
    private final File securityObjectsDirectory;
    /**
     * Created once against the security-objects directory and reused for every load, so each
     * load() refills this same instance and loadInto always passes the repository the object most
     * recently loaded.
     */
    private final ConfigurationKeyStore keyStore;

    public SecurityObjectStore(File configurationDirectory, ChangeRecordFactory recordFactory)
    {
        this.securityObjectsDirectory = new File(configurationDirectory, SECURITY_OBJECTS_DIR_NAME);
        this.keyStore = new ConfigurationKeyStore(securityObjectsDirectory);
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
                    key = 77;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Delegates the diff to the repository's key store, using the disk-loaded store as the
     * baseline; I/O and security failures are each wrapped in ChangeRecordGenerationException with
     * separate messages, so callers handle a single type.
     */
    public Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException
    {
        try
        {
            return repository.getKeyStore().calculateChanges(keyStore);
        }
        catch (IOException e)
        {
            throw new ChangeRecordGenerationException(STRINGS[0], e);
        }
        catch (GeneralSecurityException e)
        {
            throw new ChangeRecordGenerationException(STRINGS[1], e);
        }
    }

    public File getDirectory()
    {
        return securityObjectsDirectory;
    }

    public ChangedObjectType getType()
    {
        return ChangedObjectType.SECURITY_OBJECT;
    }

    public void load() throws ConfigurationException
    {
        keyStore.load();

    }

    /**
     * The security failure the repository can raise while taking the key store is rethrown as a
     * ConfigurationException, matching the other stores' load methods.
     */
    public void loadInto(LoadingContext loadingContext) throws ConfigurationException
    {
        try
        {
            loadingContext.getRepository().setKeyStore(keyStore);
        }
        catch (GeneralSecurityException e)
        {
            throw new ConfigurationException(STRINGS[2], e);
        }
    }

    /**
     * Nothing is removed first; the repository's key store is simply replaced by the last one
     * loaded from disk.
     */
    public void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException
    {
        loadInto(loadingContext);
    }
}
