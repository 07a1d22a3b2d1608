/*
 * Ties the in-memory repository to the workspace on disk and to the replicator. load builds a
 * fresh Workspace over the directory and loads it into the repository; commit writes the
 * repository's changes to the workspace as the next revision, activates them for the watchers and
 * replicates an action carrying the revision number, which deserialise rebuilds from that number.
 * activateRevision reloads the workspace for a given revision and rebuilds the repository from it.
 * Every public method that touches the workspace or the watchers is synchronized on the service,
 * so these run one at a time.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.persistence.ConfigurationPersistenceException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.CouldNotApplyChangeException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DirectoryClassLoader;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.replication.Action;
import com.ixtero.rhapsody.replication.ComponentType;
import com.ixtero.rhapsody.replication.Replicable;
import com.ixtero.rhapsody.replication.ReplicationException;
import com.ixtero.rhapsody.replication.Replicator;
import com.ixtero.rhapsody.replication.ReplicatorService;
import com.ixtero.rhapsody.security.internal.Encryptor;
import com.ixtero.rhapsody.security.internal.spi.EncryptorImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * The configuration service: keeps the repository in step with the signed workspace on disk, commits the
 * repository's changes to it as numbered revisions, and tells the watchers what became active.
 */
public class ConfigurationServiceImpl implements InternalConfigurationService, Replicable<ConfigurationServiceImpl> {

    private static final Logger LOG = Logger.getLogger(ConfigurationServiceImpl.class);

    private final File directory;
    private final Repository repository;
    private final ChangeRecordFactory recordFactory;
    private final PrivateKey key;
    private final ComponentTypeRegistry componentTypeRegistry;
    private final DocumentBuilderFactory documentBuilderFactory;
    private final DirectoryClassLoader directoryClassLoader;
    private final JavaScriptCompiler javaScriptCompiler;
    private final Replicator<ConfigurationServiceImpl> replicator;
    /**
     * Holds only wrapped watchers; addWatcher and removeWatcher wrap what they are given, and
     * every use happens under the service's lock.
     */
    private final Set<ConfigurationWatcher> watchers = new HashSet<ConfigurationWatcher>();

    /**
     * Null until load runs, so commit and activateRevision need a prior load; each load replaces
     * it with a new instance.
     */
    private Workspace workspace;

    /**
     * @param directory the workspace directory; it is created and initialised on the first load
     * @param repository the repository to load into; it must have been made with the same record factory
     * @param key the key that signs the workspace
     */
    public ConfigurationServiceImpl(final File directory, final Repository repository, final ChangeRecordFactory recordFactory,
            final PrivateKey key, final ComponentTypeRegistry componentTypeRegistry, final DocumentBuilderFactory documentBuilderFactory,
            final DirectoryClassLoader directoryClassLoader, final JavaScriptCompiler javaScriptCompiler,
            final ReplicatorService replicatorService) {
        this.directory = directory;
        this.repository = repository;
        this.recordFactory = recordFactory;
        this.key = key;
        this.componentTypeRegistry = componentTypeRegistry;
        this.documentBuilderFactory = documentBuilderFactory;
        this.directoryClassLoader = directoryClassLoader;
        this.javaScriptCompiler = javaScriptCompiler;
        // Created last, once every field is set, because the service passes itself to the
        // replicator service.
        this.replicator = replicatorService.createReplicator(this);
    }

    /** The engine's encryptor for the passwords and variables that the configuration keeps; there before any service. */
    public static Encryptor getPasswordEncryptor() {
        // Static, so callers reach the shared encryptor instance without holding a service.
        return EncryptorImpl.getInstance();
    }

    @Override
    public synchronized void load() throws ConfigurationException, ConfigurationPersistenceException {
        workspace = new Workspace(directory, recordFactory, key, componentTypeRegistry, repository, repository.getIdConverter(),
                documentBuilderFactory, directoryClassLoader);
        // The disk state is read before loadInto fills the repository, with a fresh loading
        // context and the current watchers.
        workspace.load();
        workspace.loadInto(new LoadingContext(repository, javaScriptCompiler), watchers);
    }

    @Override
    public synchronized int commit(final String log, final String userId) throws ConfigurationException {
        // The next revision follows the workspace's current one: a workspace at 41 commits as 42.
        final int revision = workspace.getRevisionNumber() + 1;
        try {
            // Changes are computed against the repository and saved first; a failure to describe
            // or write them throws before activateNewConfiguration is called.
            workspace.saveChanges(revision, workspace.calculateChanges(repository));
        }
        catch (final ChangeRecordGenerationException | CouldNotApplyChangeException e) {
            throw new ConfigurationException("Revision " + revision + " cannot be saved", e);
        }
        repository.activateNewConfiguration(watchers);
        LOG.info("Revision " + revision + " committed by " + userId + ": " + log);
        try {
            // Replication comes after the local save and activation, so when it fails the
            // exception is raised for a revision that is already saved and active here.
            replicator.replicate(new ActivateRevisionAction(revision));
        }
        catch (final ReplicationException e) {
            throw new ConfigurationException("Revision " + revision + " cannot be handed to the peers", e);
        }
        return revision;
    }

    /** Reloads the workspace, which must hold the given revision, into the repository, as a peer does on a commit. */
    @Override
    public synchronized void activateRevision(final int revision) throws ConfigurationPersistenceException {
        try {
            workspace.load();
            // The revision found on disk must match the one asked for; a mismatch throws before
            // the repository is touched.
            if (workspace.getRevisionNumber() != revision) {
                throw new ConfigurationPersistenceException("The workspace holds revision " + workspace.getRevisionNumber()
                        + ", not " + revision);
            }
            // The repository is emptied and that empty state activated for the watchers before the
            // workspace is loaded back in.
            repository.deleteAll();
            repository.activateNewConfiguration(watchers);
            workspace.loadInto(new LoadingContext(repository, javaScriptCompiler), watchers);
        }
        catch (final ConfigurationException | KeyStoreException e) {
            throw new ConfigurationPersistenceException("Revision " + revision + " cannot be activated", e);
        }
    }

    @Override
    public synchronized void addWatcher(final ConfigurationWatcher watcher) {
        final WrappedConfigurationWatcher wrapped = new WrappedConfigurationWatcher(watcher);
        watchers.add(wrapped);
        // Only the new watcher is initialised, with the current communication points, routes and
        // definitions, skipping each that reports isNew; other watchers are not called.
        final List<RuntimeCommunicationPointConfiguration> communicationPoints = new ArrayList<RuntimeCommunicationPointConfiguration>();
        for (final ManagedCommunicationPoint communicationPoint : repository.getCommunicationPoints()) {
            if (!communicationPoint.isNew()) {
                communicationPoints.add(communicationPoint.getRuntimeConfiguration());
            }
        }
        final List<RuntimeRouteConfiguration> routes = new ArrayList<RuntimeRouteConfiguration>();
        for (final ManagedRoute route : repository.getRoutes()) {
            if (!route.isNew()) {
                routes.add(route.getRuntimeConfiguration());
            }
        }
        final List<DefinitionFile> definitions = new ArrayList<DefinitionFile>();
        for (final DefinitionFile definition : repository.getDefinitions()) {
            if (!definition.isNew()) {
                definitions.add(definition);
            }
        }
        wrapped.initialise(communicationPoints, routes, definitions);
    }

    @Override
    public synchronized void removeWatcher(final ConfigurationWatcher watcher) {
        // Removal builds a fresh wrapper, so it relies on WrappedConfigurationWatcher equality
        // matching the wrapper stored by addWatcher; a watcher never added leaves the set
        // unchanged.
        watchers.remove(new WrappedConfigurationWatcher(watcher));
    }

    /** Writes the workspace directory into the given file, as a zip archive. */
    @Override
    public synchronized void backup(final File file) throws IOException {
        // Each regular file below the directory becomes one entry named by its relative path, such
        // as "sub/a.txt", using the platform separator; directories get no entries of their own,
        // so empty ones are not kept.
        final Path root = directory.toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)); Stream<Path> paths = Files.walk(root)) {
            // Casting the method reference to Iterable lets a for loop consume the stream;
            // try-with-resources closes the stream and the archive even on failure.
            for (final Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(root.relativize(path).toString()));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
    }

    @Override
    public IdConverter getIdConverter() {
        return repository.getIdConverter();
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public ConfigurationServiceImpl getComponent() {
        return this;
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.CONFIGURATION_SERVICE;
    }

    @Override
    public int getInstanceIdentifier() {
        return 0;
    }

    @Override
    public Action<ConfigurationServiceImpl> deserialise(final ByteBuffer buffer) {
        // Rebuilds the action from one int read as the revision number, matching the single
        // revision number commit builds its action from.
        return new ActivateRevisionAction(buffer.getInt());
    }
}
