package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A <code>ChangeableFileStore</code> allows for the modification of files contained in an {@link AbstractFileStore}.
 * Changes are kept in memory until {@link #activateChanges()} is called, and can be described as
 * {@link ChangeRecord}s through {@link #calculateChanges(FileStore)}.
 */
public class ChangeableFileStore implements FileStore
{
    private final Map<Integer, ChangeableResourceSet> resourceSets;
    private final AbstractFileStore<?> originalFileStore;
    private final File parentDirectory;
    private final ChangeRecordFactory recordFactory;

    private static final String notFoundMessage = decode("");


    public ChangeableFileStore(AbstractFileStore<?> originalFileStore, final ChangeRecordFactory recordFactory)
    {
        this.originalFileStore = originalFileStore;
        parentDirectory = originalFileStore.getParentDirectory();
        this.recordFactory = recordFactory;
        resourceSets = new HashMap<Integer, ChangeableResourceSet>();
        for (ResourceSet resourceSet : originalFileStore.getAllResourceSets())
        {
            resourceSets.put(resourceSet.getID(), new ChangeableResourceSet(resourceSet, this.recordFactory));
        }
    }


    /** Reverses the XOR encoding of the stored message text. */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    @Override
    public File getFile(int resourceSetId, String filePath)
            throws SecurityException, FileNotFoundException
    {
        // Only the original store is consulted, not the pending changes
        return originalFileStore.getFile(resourceSetId, filePath);
    }


    @Override
    public ResourceSet getResourceSet(int id)
    {
        // Only the original store is consulted, not the pending changes
        return originalFileStore.getResourceSet(id);
    }


    @Override
    public Set<ResourceSet> getAllResourceSets()
    {
        return new HashSet<ResourceSet>(originalFileStore.getAllResourceSets());
    }


    @Override
    public ClassLoader createResourceClassLoader(int resourceSetId, ClassLoader parent)
    {
        return originalFileStore.createResourceClassLoader(resourceSetId, parent);
    }


    /** Stores the new content of a file, creating the resource set if it does not exist yet. */
    public void updateFile(int resourceSetId, String filePath, byte[] fileContent)
            throws SecurityException
    {
        lazyCreateResource(resourceSetId).updateFile(filePath, fileContent);
    }


    /**
     * The resource set will be created on a by need basis. This allows files to be
     * changed even when the resource set does not exist in the original store.
     */
    private ChangeableResourceSet lazyCreateResource(int resourceSetId)
    {
        ChangeableResourceSet result = resourceSets.get(resourceSetId);
        if (result == null)
        {
            result = new ChangeableResourceSet(originalFileStore.createResourceSet(resourceSetId,
                    new File(parentDirectory, Integer.toString(resourceSetId))), recordFactory);
            resourceSets.put(resourceSetId, result);
        }
        return result;
    }


    public void renameFile(int resourceSetId, String oldFilePath, String newFilePath)
            throws IOException, FileNotFoundException, SecurityException
    {
        ChangeableResourceSet resourceSet = resourceSets.get(resourceSetId);
        if (resourceSet == null)
        {
            throw new FileNotFoundException(notFoundMessage + resourceSetId);
        }
        resourceSet.renameFile(oldFilePath, newFilePath);
    }


    public void removeFile(int resourceSetId, String filePath)
            throws FileNotFoundException, SecurityException
    {
        ChangeableResourceSet resourceSet = resourceSets.get(resourceSetId);
        if (resourceSet == null)
        {
            throw new FileNotFoundException(notFoundMessage + resourceSetId);
        }
        resourceSet.removeFile(filePath);
    }


    /**
     * Calculate the changes that have been made. This can be called multiple times without
     * affecting the underlying file system. The underlying file system is reflected by the 
     * <code>fileStore</code> argument.
     * 
     * @param fileStore The file store containing the 'old' configuration files
     * @return A list of changes that have been made
     */
    public Set<ChangeRecord> calculateChanges(FileStore fileStore)
    {
        Set<ChangeRecord> changes = new HashSet<ChangeRecord>();
        for (Map.Entry<Integer, ChangeableResourceSet> entry : resourceSets.entrySet())
        {
            int resourceSetId = entry.getKey();
            ChangeableResourceSet changeSet = entry.getValue();
            ResourceSet resourceSet = fileStore.getResourceSet(resourceSetId);
            // changeSet is null if it has been deleted
            if (changeSet == null)
            {
                if (resourceSet == null)
                {
                    continue;
                }
                ChangedObjectType type = resourceSet.getType();
                changes.add(recordFactory.createDeleteRecord(type,
                        resourceSetId,
                        Integer.toString(resourceSetId)));
            }
            else if (resourceSet != null)
            {
                changes.addAll(changeSet.calculateChanges(resourceSet));
            }
            else
            {
                changes.addAll(changeSet.calculateAdds());
            }
        }
        return changes;
    }


    public void deleteResourceSet(int resourceSetId)
    {
        if (resourceSets.containsKey(resourceSetId))
        {
            resourceSets.put(resourceSetId, null);
        }
    }


    public void deleteAll()
    {
        for (ResourceSet set : getAllResourceSets())
        {
            deleteResourceSet(set.getID());
        }
    }


    /**
     * Reloads the original file store, forgets deleted resource sets and clears the cached
     * file content of the remaining ones.
     * 
     * @throws ConfigurationException If the original file store cannot be loaded
     */
    public void activateChanges()
            throws ConfigurationException
    {
        originalFileStore.load();
        for (Iterator<Map.Entry<Integer, ChangeableResourceSet>> iter = resourceSets.entrySet().iterator(); iter.hasNext();)
        {
            ChangeableResourceSet changeable = iter.next().getValue();
            if (changeable == null)// is a deleted resource set
            {
                iter.remove();
            }
            else
            {
                changeable.clear();
            }
        }
    }
}
