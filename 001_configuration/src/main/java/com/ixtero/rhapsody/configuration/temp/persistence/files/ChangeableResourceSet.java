/*
 * Tracks pending edits to one resource set. It starts from a copy of the original set's file
 * paths, and a cache holds new content by path. Update, rename and remove change the path set and
 * the cache right away. calculateChanges and calculateAdds compare that state against a given set
 * and produce add, delete and edit records without changing anything. clear empties the cache once
 * the owning store has activated the changes. Path checks and the type come from the original set.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Allows the changing of a resource set. The {@link ChangeRecord}s allow these changes to be persisted. 
 */
public class ChangeableResourceSet extends ResourceSet
{
    private static final Logger LOG = Logger.getLogger(ChangeableResourceSet.class);
    /**
     * Only files given new content through update or rename have an entry; a path with no entry is
     * read from its file when needed.
     */
    private final Map<String, byte[]> fileCache = new HashMap<String, byte[]>();
    private final ResourceSet originalResourceSet;
    private final ChangeRecordFactory changeRecordFactory;


    public ChangeableResourceSet(ResourceSet originalResourceSet, ChangeRecordFactory changeRecordFactory)
    {
        // The paths are copied into a new set, so adding or removing paths here leaves the
        // original set's paths as they were.
        super(originalResourceSet.getID(),
                new HashSet<String>(originalResourceSet.getFilePaths()),
                originalResourceSet.getParentDirectory());
        this.originalResourceSet = originalResourceSet;
        this.changeRecordFactory = changeRecordFactory;
    }


    public void updateFile(String filePath, byte[] fileContent)
            throws SecurityException
    {
        checkFilePathValid(filePath);
        // Because filePaths is a set, updating an existing path adds no duplicate; the cache entry
        // is simply replaced.
        filePaths.add(filePath);
        fileCache.put(filePath, fileContent);
    }


    public void renameFile(String oldFilePath, String newFilePath)
            throws IOException, FileNotFoundException, SecurityException
    {
        checkFilePathValid(oldFilePath);
        // Both existence checks run before any state changes, so a failed rename leaves the path
        // set and the cache untouched.
        if (!isInResourceSet(oldFilePath))
        {
            throw new FileNotFoundException("" + oldFilePath + messages[5]);
        }
        if (isInResourceSet(newFilePath))
        {
            throw new IOException(messages[10]
                    + newFilePath
                    + messages[8]);
        }
        checkFilePathValid(newFilePath);
        // The content moves to the new key so that calculateChanges sees the new path as an add
        // with content. For example, renaming a.txt to b.txt gives an add for b.txt and a delete
        // for a.txt.
        byte[] cachedContent = fileCache.remove(oldFilePath);
        if (cachedContent == null)
        {
            // an unedited file moves with its content on disk
            cachedContent = Files.readAllBytes(getFile(oldFilePath).toPath());
        }
        boolean result = filePaths.remove(oldFilePath);
        assert result : messages[7];
        result = filePaths.add(newFilePath);
        assert result : messages[9];
        fileCache.put(newFilePath, cachedContent);
    }


    public void removeFile(String filePath)
            throws FileNotFoundException, SecurityException
    {
        checkFilePathValid(filePath);
        if (!isInResourceSet(filePath))
        {
            throw new FileNotFoundException("" + filePath + messages[5]);
        }
        // Dropping the cache entry as well means a later update of the same path starts from fresh
        // content.
        boolean result = filePaths.remove(filePath);
        assert result : messages[6];
        fileCache.remove(filePath);
    }


    /**
     * Every path here is treated as new; this suits comparison against a store that has no set
     * with this id.
     */
    public Set<ChangeRecord> calculateAdds()
    {
        final Set<ChangeRecord> changes = new HashSet<ChangeRecord>();
        createAddRecords(
                new HashSet<String>(filePaths),
                changes);
        return changes;
    }


    /**
     * Calculate the changes that have been made to this Resource Set when
     * compared with the given resource set
     * 
     * @param resourceSet The resource set to be compared to this change set
     * @return Changes which reflect the new state of this Resource Set, without modifying it
     */
    public Set<ChangeRecord> calculateChanges(ResourceSet resourceSet)
    {
        assert resourceSet.getID() == id :
                messages[11];
        final Set<ChangeRecord> changes = new HashSet<ChangeRecord>();
        // Three set differences classify the paths. For example, with our paths {a,b,c} and the
        // compared set's {b,c,d}, a is added, d is deleted and b and c are edit candidates.
        Set<String> possibleNews = new HashSet<String>(filePaths);
        possibleNews.removeAll(resourceSet.getFilePaths());
        createAddRecords(possibleNews, changes);
        Set<String> possibleDeletes = new HashSet<String>(resourceSet.getFilePaths());
        possibleDeletes.removeAll(filePaths);
        createDeleteRecords(possibleDeletes, changes);
        Set<String> possibleEdits = new HashSet<String>(filePaths);
        possibleEdits.retainAll(resourceSet.getFilePaths());
        createPossibleEditRecords(resourceSet, possibleEdits, changes);

        return changes;
    }


    private void createAddRecords(Set<String> adders, final Set<ChangeRecord> changes)
    {
        for (String addedFilePath : adders)
        {
            assert fileCache.containsKey(addedFilePath);
            // Paths without cached content produce no add record.
            if (fileCache.get(addedFilePath) != null)
            {
                changes.add(changeRecordFactory.createAddRecord(getType(),
                        id,
                        getPath(id, addedFilePath),
                        fileCache.get(addedFilePath)));
            }
        }
    }


    private void createPossibleEditRecords(ResourceSet resourceSet, Set<String> possibleEdits, final Set<ChangeRecord> changes)
    {
        for (String editedFilePath : possibleEdits)
        {
            // Only paths with cached content can be edits; the rest still match the compared set.
            byte[] newContent = fileCache.get(editedFilePath);
            if (newContent == null)
            {
                // No new content cached for this file
                continue;
            }
            try
            {
                // The compared set's current file is handed to the factory, which decides whether
                // the content really differs.
                File currentFile = resourceSet.getFile(editedFilePath);
                String path = getPath(id, editedFilePath);
                try
                {
                    changes.add(changeRecordFactory.createEditRecord(getType(),
                            id,
                            path,
                            currentFile,
                            newContent));
                }
                catch (NoEditMadeException e)
                {// Content is unchanged, so no record is needed
                }
            }
            catch (SecurityException e)
            {
                // A failure for one file is logged and that file is skipped, so the rest of the
                // calculation still completes.
                LOG.warn(messages[4]
                        + editedFilePath + messages[0]
                        + id + messages[3], e);
            }
            catch (FileNotFoundException e)
            {
                LOG.warn(messages[1]
                        + editedFilePath + messages[2]
                        + id, e);
            }
        }
    }


    public void clear()
    {
        // Only the cache is cleared; the path set keeps its current state as the new baseline.
        fileCache.clear();
    }


    private void createDeleteRecords(Set<String> deleters, final Set<ChangeRecord> changes)
    {
        for (String deletedFilePath : deleters)
        {
            changes.add(changeRecordFactory.createDeleteRecord(getType(),
                    id,
                    getPath(id, deletedFilePath)));
        }
    }


    private String getPath(int resourceSetId, String filePath)
    {
        // For example, id 7 and path conf/x.xml give 7/conf/x.xml where the separator is a slash.
        return Integer.toString(resourceSetId) + File.separatorChar + filePath;
    }


    @Override
    protected void checkFilePathValid(String filePath) throws SecurityException
    {
        // Validation rules belong to the original set, so changed and original paths follow the
        // same rules.
        originalResourceSet.checkFilePathValid(filePath);
    }


    @Override
    public ChangedObjectType getType()
    {
        // Records carry the original set's type, because this wrapper has no type of its own.
        return originalResourceSet.getType();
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
                    key = 31;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal texts share one instance.
        return new String(chars).intern();
    }

    /**
     * Built once when the class loads, and indexed by the log and exception messages above.
     */
    private static final String messages[] = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    
}
