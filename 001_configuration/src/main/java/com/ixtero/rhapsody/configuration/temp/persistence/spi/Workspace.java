/*
 * Keeps a configuration workspace on disk: a parent directory holding one store directory per
 * changed-object type, a revision file holding one integer and a signature file. Loading creates
 * the workspace if the directory is missing, checks the signature, reads the revision number and
 * then lets each store load its directory. Saving checks the signature, applies change records to
 * the store for each record's type, writes the new revision, reloads the stores, and always
 * re-signs afterwards. The signer covers every store directory plus the revision file, and the
 * in-memory revision number tracks what was last read from or written to the revision file.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.CouldNotApplyChangeException;
import com.ixtero.rhapsody.configuration.persistence.change.VersionedChangeSet;
import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DirectoryClassLoader;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

public final class Workspace
{
    private static final Logger LOG               = Logger.getLogger( Workspace.class );

    /**
     * The same sign type is passed when writing and when verifying, so a signature is only checked
     * the way it was produced.
     */
    private static final WorkspaceSigner.SignType SIGNATURE_TYPE = WorkspaceSigner.SignType.LAST_MODIFIED_FILE;

    private final File parentDirectory;
    private final File revisionFile;
    private final ComponentStore componentStore;
    /**
     * Keyed by each store's own type, so a change record finds its store through its
     * changed-object type.
     */
    private final Map<ChangedObjectType, WorkspaceStore> workspaceStores;
    private final WorkspaceSigner signer;
    private final ChangeRecordFactory recordFactory;

    /**
     * Holds the value last read from or written to the revision file.
     */
    private int revisionNumber;

    private static final int    INITIAL_REVISION_NUMBER  = 0;

    private static final String SIGNATURE_FILENAME       = decode( "" );

    private static final String REVISION_FILENAME        = decode( "" );

    /**
     * Call sites pick their text by index, so the order of entries must not change.
     */
    private static final String[] MESSAGES = {
        decode( "" ), decode( "" ), decode( "" ), decode( "" ), decode( "" ),
        decode( "" ), decode( "" ), decode( "" ), decode( "" ), decode( "" ),
        decode( "" ), decode( "" ), decode( "" ), decode( "" ), decode( "" ),
        decode( "" ), decode( "" )
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode( String encoded )
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key cycles every five characters, so index 7 uses the same key as index 2;
            // applying decode twice gives back the input.
            switch (i % 5)
            {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical instance of the decoded text.
        return new String( chars ).intern();
    }


    public Workspace( File parentDirectory,
                      ChangeRecordFactory changeRecordFactory,
                      PrivateKey key,
                      ComponentTypeRegistry componentRegistry,
                      DefinitionProvider definitionProvider,
                      IdConverter idConverter,
                      DocumentBuilderFactory xmlDocumentBuilderFactory,
                      DirectoryClassLoader directoryClassLoader )
    {
        // Stays at the initial value until load reads the revision file or a save writes it.
        revisionNumber = INITIAL_REVISION_NUMBER;
        this.parentDirectory = parentDirectory;
        recordFactory = changeRecordFactory;

        // Also kept in its own field because incremental loading needs its extra index arguments,
        // which the shared store interface does not take.
        componentStore = new ComponentStore(parentDirectory, recordFactory, componentRegistry);

        WorkspaceStore definitionStore = new WorkspaceDefinitionStore( parentDirectory,
                                                                       recordFactory,
                                                                       directoryClassLoader );
        WorkspaceStore auxiliaryFileStore = new WorkspaceAuxiliaryFileStore( parentDirectory,
                                                                       recordFactory,
                                                                       directoryClassLoader );
        WorkspaceStore securityStore = new SecurityObjectStore( parentDirectory, recordFactory );
        WorkspaceStore variableStore = new VariableStore( parentDirectory, recordFactory );
        WorkspaceStore messageTrackingStore = new MessageTrackingSchemeStore( parentDirectory,
                                                    recordFactory,
                                                    definitionProvider,
                                                    idConverter,
                                                    xmlDocumentBuilderFactory );
        WorkspaceStore notificationSchemeStore = new NotificationSchemeStore( parentDirectory,
                                                    recordFactory,
                                                    idConverter );
        WorkspaceStore deliveryAgentGlobalsStore = new DeliveryAgentGlobalsStore( parentDirectory, recordFactory );

        // Insertion order is iteration order, so loading, change calculation and the signer's file
        // list all go definitions first and components last; a second store with the same type
        // would replace the value but keep the first position.
        workspaceStores = new LinkedHashMap<ChangedObjectType, WorkspaceStore>();
        workspaceStores.put(definitionStore.getType(), definitionStore);
        workspaceStores.put(messageTrackingStore.getType(), messageTrackingStore);
        workspaceStores.put(auxiliaryFileStore.getType(), auxiliaryFileStore);
        workspaceStores.put(securityStore.getType(), securityStore);
        workspaceStores.put(variableStore.getType(), variableStore);
        workspaceStores.put(deliveryAgentGlobalsStore.getType(), deliveryAgentGlobalsStore);
        workspaceStores.put(notificationSchemeStore.getType(), notificationSchemeStore);
        workspaceStores.put(componentStore.getType(), componentStore);

        revisionFile = new File(parentDirectory, REVISION_FILENAME);

        // Must run after the stores and the revision file are set, because the signer's file list
        // is built from them.
        signer = createWorkspaceSigner( key );
    }

    private void initialise() throws ConfigurationException, SignatureGenerationException
    {
        try
        {
            // Called for every store directory, including the component store, before any file is
            // written.
            for (WorkspaceStore store : workspaceStores.values()) {
                File storeDir = store.getDirectory();
                ConfigurationUtils.checkDirectoryExists( storeDir );
            }
            // createNewFile leaves an existing file alone, but the next line rewrites its content
            // anyway.
            revisionFile.createNewFile();
            saveRevisionNumber(INITIAL_REVISION_NUMBER);

            File signatureFile = new File( parentDirectory, SIGNATURE_FILENAME );
            // The file is created empty here and given its content by signWorkspace.
            signatureFile.createNewFile();

            // Signing last means the signature covers the fresh revision file and store
            // directories.
            signWorkspace();
        }
        catch (IOException exc)
        {
            // Failures from the revision or signature files all surface under one message.
            throw new ConfigurationException( MESSAGES[3], exc );
        }
    }

    public void reinitialise() throws ConfigurationException, SignatureGenerationException
    {
        // Requires the parent directory to exist as a directory, since listFiles returns null
        // otherwise and the loop would fail.
        File[] topDirContents = parentDirectory.listFiles();
        for ( File file : topDirContents)
        {
            boolean success;
            if (file.isDirectory())
            {
                try
                {
                    ConfigurationUtils.deleteDirectory( file );
                    success = true;
                }
                catch (IOException exc)
                {
                    throw new ConfigurationException( MESSAGES[5] + file.getPath() + MESSAGES[6],
                                                      exc );
                }
            }
            else
            {
                // Plain files, such as the revision and signature files, are removed directly; a
                // false return is reported below.
                success = file.delete();
            }
            if (!success)
            {
                throw new ConfigurationException( MESSAGES[4] +
                                                  file.getPath() + MESSAGES[6] );
            }
        }
        // Rebuilds the workspace from scratch, resetting the revision to the initial value and
        // re-signing.
        initialise();
    }

    public void load() throws InconsistentSignatureException, SignatureGenerationException, ConfigurationException
    {
        if (!exists())
        {
            // A missing parent directory gets a fresh, signed workspace before the checks below.
            initialise();
        }
        // The signature is checked before anything is read, so a mismatch stops loading before the
        // revision or stores are touched.
        verifySignature();
        loadRevisionNumber();
        loadConfiguration();
    }

    private void loadConfiguration() throws ConfigurationException
    {
        for ( WorkspaceStore store : workspaceStores.values() )
        {
            // Store directories that are absent are skipped rather than treated as an error.
            if (store.getDirectory().exists())
            {
                store.load();
            }
        }
    }

    private void loadRevisionNumber() throws ConfigurationException
    {
        FileReader fileReader;
        try
        {
            fileReader = new FileReader( revisionFile );
        }
        catch (FileNotFoundException exc)
        {
            throw new ConfigurationException( MESSAGES[14], exc );
        }
        BufferedReader reader = new BufferedReader( fileReader );
        String revisionNumberStr = null;
        try
        {
            // Only the first line is used; an empty file gives null, which parseInt rejects with a
            // NumberFormatException.
            revisionNumberStr = reader.readLine();
        }
        catch (IOException exc)
        {
            throw new ConfigurationException( MESSAGES[12], exc );
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException exc)
            {
                LOG.warn( MESSAGES[13], exc );
            }
        }
        try
        {
            revisionNumber = Integer.parseInt( revisionNumberStr );
        }
        catch (NumberFormatException exc)
        {
            throw new ConfigurationException( MESSAGES[15], exc );
        }
    }

    public void loadInto( LoadingContext context, Set<ConfigurationWatcher> watchers ) throws ConfigurationException
    {
        for ( WorkspaceStore store : workspaceStores.values() )
        {
            // Every store fills the context first, so the repository is only activated once all
            // object types are present.
            store.loadInto( context );
        }
        Repository repository = context.getRepository();
        repository.activateNewConfiguration( watchers );
    }

    public void incrementalLoadInto( LoadingContext context,
                                     SortedMap<Integer, String> componentPathIndex,
                                     SortedMap<Integer, String> newComponentIndex,
                                     Set<Integer> loadedComponentIdsForUpdate,
                                     Set<ConfigurationWatcher> watchers )
        throws ConfigurationException
    {
        for ( WorkspaceStore store : workspaceStores.values() )
        {
            // The component store is in the map too, so it gets this plain call as well as the
            // indexed call below.
            store.incrementalLoadInto( context );
        }

        componentStore.incrementalLoadInto( context,
                                            componentPathIndex,
                                            newComponentIndex,
                                            loadedComponentIdsForUpdate);

        Repository repository = context.getRepository();
        repository.activateNewConfiguration( watchers );
    }

    private void signWorkspace() throws SignatureGenerationException
    {
        FileOutputStream out = null;
        try
        {
            // Opening the stream truncates any previous signature before the new one is written.
            out = new FileOutputStream( new File( parentDirectory, SIGNATURE_FILENAME ) );
        }
        catch (FileNotFoundException exc)
        {
            throw new SignatureGenerationException( MESSAGES[1], exc );
        }

        try
        {
            signer.writeSignature( out, SIGNATURE_TYPE );
        }
        catch (IOException exc)
        {
            throw new SignatureGenerationException( MESSAGES[0], exc );
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (IOException exc)
            {
                LOG.warn( MESSAGES[2], exc );
            }
        }
    }

    public boolean exists()
    {
        return parentDirectory.exists();
    }

    private void verifySignature() throws InconsistentSignatureException
    {
        final File signatureFile = new File( parentDirectory, SIGNATURE_FILENAME );
        // A missing signature file is reported as an inconsistent signature rather than as a
        // missing file.
        if (!signatureFile.exists())
        {
            throw new InconsistentSignatureException( MESSAGES[11] );
        }

        FileInputStream in = null;
        try
        {
            in = new FileInputStream( signatureFile );
        }
        catch (FileNotFoundException exc)
        {
            throw new InconsistentSignatureException( MESSAGES[9], exc );
        }

        try
        {
            signer.verify( in, SIGNATURE_TYPE );
        }
        catch (SignatureGenerationException exc)
        {
            // Any failure while verifying is turned into an inconsistent-signature error.
            throw new InconsistentSignatureException( MESSAGES[10], exc );
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException exc)
            {
                LOG.warn( MESSAGES[8], exc );
            }
        }
    }

    private WorkspaceSigner createWorkspaceSigner( PrivateKey key )
    {
        // One slot per store plus one for the revision file; with eight stores the array holds
        // nine files, the revision file last.
        File[] files = new File[workspaceStores.size()+1];

        List<File> list = new ArrayList<File>();
        for (WorkspaceStore store : workspaceStores.values())
        {
             list.add( store.getDirectory() );
        }
        list.add( revisionFile );

        // The array already fits the list exactly, so toArray fills it in place.
        list.toArray(files);
        return new WorkspaceSigner( files, parentDirectory, key );
    }

    public int getRevisionNumber()
    {
        return revisionNumber;
    }

    public Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException
    {
        // A HashSet, so records that are equal across stores are merged into one.
        Set<ChangeRecord> changeRecords = new HashSet<ChangeRecord>();
        for (WorkspaceStore workspaceStore : workspaceStores.values())
        {
            changeRecords.addAll( workspaceStore.calculateChanges(repository) );
        }
        return changeRecords;
    }

    public void saveChanges( int revisionNumber, Set<ChangeRecord> changes ) throws ConfigurationException, CouldNotApplyChangeException
    {
        // A save on a workspace whose signature no longer matches is refused before anything is
        // written.
        verifySignature();

        try
        {
            update( changes );
            // The revision is written only after every record applied; a failed apply leaves the
            // old revision file in place.
            saveRevisionNumber( revisionNumber );
            loadConfiguration();
        }
        catch (IOException exc)
        {
            throw new ConfigurationException( MESSAGES[7], exc );
        }
        finally
        {
            // Re-signing runs even after a failure, so the signature matches whatever state the
            // files ended in.
            signWorkspace();
        }
    }

    public void saveChanges( List<VersionedChangeSet> versionedChangeSets ) throws ConfigurationException, CouldNotApplyChangeException
    {
        ListIterator<VersionedChangeSet> iterator = versionedChangeSets.listIterator();
        // An empty list returns at once, with no signature check and no re-signing.
        if (!iterator.hasNext()) {
            return;
        }

        verifySignature();

        try
        {
            VersionedChangeSet changeSet = null;

            try {
                while (iterator.hasNext())
                {
                    changeSet = iterator.next();
                    update( changeSet.getChangeSet().getRecords() );
                }

                // After all sets apply, the revision written is that of the last set in the list.
                saveRevisionNumber( changeSet.getRevisionNumber());
                loadConfiguration();
            }
            catch (CouldNotApplyChangeException exc)
            {
                // With sets at revisions 5, 6 and 7 failing on 7, the first previous call returns
                // set 7 and the second returns set 6, so revision 6 is written; if set 5 fails
                // there is no earlier set and the revision file is left unchanged.
                iterator.previous(); // the set that failed
                if (iterator.hasPrevious()) {
                    VersionedChangeSet alreadySetChangedSet = iterator.previous();
                    saveRevisionNumber( alreadySetChangedSet.getRevisionNumber() );
                    try {
                        loadConfiguration();
                    } catch (ConfigurationException configurationException) {
                        // ignored so that the original failure is the one reported
                    }
                }
                // The apply failure is rethrown after the rollback of the revision number, so
                // callers still see why the save stopped.
                throw exc;
            }
        }
        catch (IOException exc)
        {
            throw new ConfigurationException( MESSAGES[7], exc );
        }
        finally
        {
            signWorkspace();
        }
    }

    private void saveRevisionNumber( int revisionNumber ) throws IOException
    {
        // FileWriter truncates the file, so it ends up holding only the new number as text.
        FileWriter out = new FileWriter( revisionFile );
        try {
            out.write( Integer.toString( revisionNumber ) );
            // The field is set only once the write call has returned without an exception.
            this.revisionNumber = revisionNumber;
        }
        finally
        {
            out.close();
        }
    }

    private void update( Set<ChangeRecord> changes ) throws CouldNotApplyChangeException
    {
        for (ChangeRecord change : changes)
        {
            // The record's changed-object type selects the store, and through it the directory the
            // record's path is resolved against.
            WorkspaceStore store = workspaceStores.get( change.getChangedObjectType() );
            assert (store != null) : MESSAGES[16] + change.getChangedObjectType();
            File directory = store.getDirectory();
            // Each record applies itself to the file at its path inside that store's directory.
            change.apply( new File( directory, change.getPath() ) );
        }
    }
}
