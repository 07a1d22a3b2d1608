/*
 * Keeps the in-memory configuration model (routes, communication points, filters, folders and
 * definition files) in maps keyed by ID or by lower-cased path, all guarded by one reentrant
 * read-write lock. Each create method checks a new ID against all four component maps. Deletion
 * marks a component deleted and unlinks it from routes, folders and notification schemes, but
 * leaves it in its map; folders are the exception and leave their map at once.
 * activateNewConfiguration later runs an activation visitor over every component, purges marked
 * components, activates file and key store changes and notifies watchers. The file stores and key
 * store must be set before any delete, deleteAll or activation runs.
 */
package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.EngineProperties;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.communicationpoint.AdminCommunicationPointConfigurationImpl;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.communicationpoint.SimpleManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.definition.DefinitionCreationException;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.definition.DefinitionFileImpl;
import com.ixtero.rhapsody.configuration.definition.DefinitionFileNotFoundException;
import com.ixtero.rhapsody.configuration.definition.DefinitionVisitor;
import com.ixtero.rhapsody.configuration.filter.AdminFilterConfigurationImpl;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.filter.SimpleManagedFilter;
import com.ixtero.rhapsody.configuration.folder.FolderNotFoundException;
import com.ixtero.rhapsody.configuration.folder.FolderVisitor;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.folder.ManagedFolderImpl;
import com.ixtero.rhapsody.configuration.folder.RootManagedFolder;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationsMap;
import com.ixtero.rhapsody.configuration.messagetracking.spi.SchemeConfigurationManager;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.route.AdminRouteConfigurationImpl;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.route.SimpleManagedRoute;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.files.AuxiliaryFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.ChangeableFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DefinitionFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.keystore.AbstractKeyStore;
import com.ixtero.rhapsody.configuration.temp.persistence.keystore.ChangeableKeyStore;
import com.ixtero.rhapsody.configuration.temp.persistence.spi.ActivateAdminConfigurationVisitor;
import com.ixtero.rhapsody.configuration.variables.VariablesMap;
import com.ixtero.rhapsody.configuration.variables.spi.VariablesMapImpl;
import com.ixtero.rhapsody.initialisation.InitialisationService;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.FilterType;
import com.ixtero.rhapsody.notification.CommunicationPointNotificationObject;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.NotificationService;
import com.ixtero.rhapsody.notification.RouteNotificationObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * Simple implementation of {@link Repository}.
 */
public final class SimpleRepository implements Repository {

    /** A suffix stripped from definition paths. */
    private static final String TARGET;

    /** A suffix stripped from definition paths. */
    private static final String SOURCE;

    /** All the available routes. */
    private final Map<Integer, ManagedRoute> routes;

    /** All the available communication points. */
    private final Map<Integer, ManagedCommunicationPoint> commPoints;

    /** All the available filters. */
    private final Map<Integer, ManagedFilter> filters;

    /** All the folders. */
    private final Map<Integer, ManagedFolder> folders;

    /** All the definition files. */
    private final Map<String, DefinitionFile> definitions;

    /** The lock used for access controls. */
    private final ReadWriteLock lock;

    /** The engine properties. */
    private final EngineProperties engineProperties;

    /** The file store used for auxiliary files. */
    private ChangeableFileStore auxiliaryFiles;

    /** The file store used only for definition files. */
    private ChangeableFileStore definitionFileStore;

    /** The key store. */
    private ChangeableKeyStore keyStore;

    /** The change record factory. */
    private final ChangeRecordFactory recordFactory;

    /** The notification service. */
    private final NotificationService notificationService;

    /** The loader for custom libraries. */
    private final CustomLibraryLoader libraryLoader;

    /** The ID converter. */
    private final IdConverter idConverter;

    /** The message tracking scheme configurations. */
    private final SchemeConfigurationsMap trackingSchemeConfigurations;

    /** The IDs recorded against each collector. */
    private final Map<String, List<Integer>> collectorUses;

    /** The IDs of the routes using each filter type. */
    private final Map<String, List<Integer>> filterUses;

    /** The IDs of the communication points using each communication point type. */
    private final Map<String, List<Integer>> communicationPointTypeUses;

    /** The current ID counter. */
    private int idCount;

    /** The variables map. */
    private VariablesMap variables;

    /**
     * Constructor.
     *
     * @param initialisationService The initialisation service.
     * @param notificationService The notification service.
     * @param recordFactory The factory for creating change records.
     * @param factory The factory for document builders.
     * @param libraryLoader The class loader for custom objects.
     */
    public SimpleRepository(final InitialisationService initialisationService, final NotificationService notificationService,
            final ChangeRecordFactory recordFactory, final DocumentBuilderFactory factory, final CustomLibraryLoader libraryLoader) {
        // Every map starts empty except folders, which initialiseFolders seeds with the root
        // folder, so the root's ID counts as used from the start and every create method rejects
        // it.
        super();
        this.routes = new HashMap<Integer, ManagedRoute>();
        this.commPoints = new HashMap<Integer, ManagedCommunicationPoint>();
        this.filters = new HashMap<Integer, ManagedFilter>();
        this.folders = new HashMap<Integer, ManagedFolder>();
        this.definitions = new HashMap<String, DefinitionFile>();

        // One ReentrantReadWriteLock guards all five component maps. A thread holding the write
        // lock may also take the read lock, so deleteRoute can call getRoute and deleteFilter can
        // call routeExists while already writing. The reverse is not allowed: a thread holding
        // only the read lock, for example inside a visitor or performWithReadLock, blocks forever
        // if it calls a method that takes the write lock.
        this.lock = new ReentrantReadWriteLock();
        // The three use maps are guarded by synchronizing on each map itself, not by the
        // read-write lock, so they can be updated while either lock is held or while neither is.
        this.collectorUses = new HashMap<String, List<Integer>>();
        this.filterUses = new HashMap<String, List<Integer>>();
        this.communicationPointTypeUses = new HashMap<String, List<Integer>>();

        this.notificationService = notificationService;
        this.recordFactory = recordFactory;
        this.libraryLoader = libraryLoader;
        this.engineProperties = new EngineProperties(initialisationService);
        this.idConverter = new IdConverter(this);
        // The counter starts at zero, so the first generateID call returns 1 unless reserveID has
        // raised the counter first.
        this.idCount = 0;

        initialiseFolders();
        this.variables = new VariablesMapImpl();

        // The document builder factory is used only here, to build the tracking scheme manager.
        this.trackingSchemeConfigurations = new SchemeConfigurationManager(factory);
    }

    @Override
    public IdConverter getIdConverter() {
        return idConverter;
    }

    /**
     * Ensures that the root folder is available.
     */
    private void initialiseFolders() {
        // The root is a shared singleton, so putting it back into the map is all deleteAll needs
        // after clearing the folders.
        final ManagedFolder root = RootManagedFolder.getInstance();
        folders.put(root.getID(), root);
    }

    /**
     * The route map also holds routes that are marked deleted until activateNewConfiguration
     * purges them, so this returns true for those as well.
     */
    boolean routeExists(final int routeId) {
        lock.readLock().lock();
        try {
            return(routes.containsKey(routeId));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Deleted routes are returned too, because they stay in the map until activation. A missing ID
     * raises RouteNotFoundException, with the ID placed between two message fragments.
     */
    @Override
    public ManagedRoute getRoute(final int routeId) throws RouteNotFoundException {
        lock.readLock().lock();
        try {
            final ManagedRoute route = routes.get(routeId);
            if(null == route) {
                throw new RouteNotFoundException(messages[21] + routeId + messages[0]);
            }

            return(route);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedRoute createRoute(final int routeId) throws InvalidRouteException {
        lock.writeLock().lock();
        try {
            // Holding the write lock across this check and the put keeps two callers from creating
            // components with the same ID. The check covers all four component maps, so a route
            // can't reuse the ID of any component, including one marked deleted but not yet
            // purged.
            if(isIdUsed(routeId)) {
                throw new InvalidRouteException(messages[11] + routeId + messages[3]);
            }

            final AdminRouteConfigurationImpl config = new AdminRouteConfigurationImpl(this, routeId);
            // Each route logs under a log4j logger named by its ID in decimal; route 42, for
            // example, uses the logger "42". log4j hands back the same logger for the same name.
            final Logger logger = Logger.getLogger(routeId + "");
            final SimpleManagedRoute route = new SimpleManagedRoute(config, logger, this);
            routes.put(routeId, route);
            return(route);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void visitRoutes(final RouteVisitor visitor) throws ConfigurationException {
        lock.readLock().lock();
        try {
            // Visitors run under the read lock, so they must not call methods that take the write
            // lock. They also see components marked deleted and must check isDeleted themselves,
            // as removeDestinationReferences does.
            for(final Map.Entry<Integer, ManagedRoute> entry : routes.entrySet()) {
                visitor.visitRoute(entry.getValue());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void deleteRoute(final int routeId) throws RouteNotFoundException, FilterNotFoundException {
        lock.writeLock().lock();
        try {
            // A missing ID throws here, before anything is changed. The read lock is re-entered
            // while the write lock is held.
            final ManagedRoute route = getRoute(routeId);

            // Only input communication points that are not already marked deleted are asked to
            // drop this route from their receiving routes.
            for(final ManagedCommunicationPoint commPoint : route.getAdminConfiguration().getInputCommunicationPoints()) {
                if (!commPoint.isDeleted()) {
                    commPoint.getAdminConfiguration().removeReceivingRoute(route);
                }
            }

            // The filter list is copied because deleteFilter removes each filter from this same
            // route's list, which would otherwise change the collection while the loop walks it.
            for(ManagedFilter filter : new ArrayList<ManagedFilter>(route.getAdminConfiguration().getFilters())) {
                deleteFilter(filter.getID());
            }

            // The route leaves its parent folder's contents now, although it stays in the route
            // map until activation.
            route.getParentFolder().getAdminConfiguration().removeComponent(route);

            // Remove all notification schemes.
            for(final NotificationScheme scheme : new HashSet<NotificationScheme>(route.getAdminConfiguration().getNotificationSchemes())) {
                // The loop iterates over a copy, so it is unaffected if removeObject changes the
                // route's own scheme set. The route is identified by its ID together with an empty
                // set.
                scheme.removeObject(new RouteNotificationObject(route.getID(), new HashSet<>()));
            }

            // The route is marked deleted only after every link to it is removed. Its map entry
            // goes later, in permanentlyDeleteComponents.
            route.delete();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteFilter(final int filterId) throws FilterNotFoundException {
        lock.writeLock().lock();
        try {
            // A missing filter throws FilterNotFoundException before any change is made.
            final ManagedFilter filter = getFilter(filterId);
            final ManagedRoute parentRoute = filter.getAdminConfiguration().getRoute();

            // The parent route is asked to drop the filter only while the route's ID is still
            // present in the route map.
            if(routeExists(parentRoute.getID())) {
                parentRoute.getAdminConfiguration().removeFilter(filter);
            }

            // Any live route that still names this filter as a destination drops that reference.
            removeDestinationReferences(filter);

            // setFileStore must have been called first. The filter's auxiliary resources are keyed
            // by the filter's own ID.
            auxiliaryFiles.deleteResourceSet(filterId);
            filter.delete();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes all the references to a destination after it is deleted.
     *
     * @param destination The destination.
     */
    private void removeDestinationReferences(final Destination destination) {
        try {
            // visitRoutes takes the read lock, which every caller re-enters while already holding
            // the write lock.
            visitRoutes(new RouteVisitor() {

                @Override
                public void visitRoute(final ManagedRoute route) {
                    if (route.isDeleted()) {
                        // Routes already marked deleted are left alone.
                        return;
                    }

                    route.getAdminConfiguration().removeDestinationReferences(destination);
                }
            });
        } catch (ConfigurationException e) {
            // The anonymous visitor throws no checked exception, so this catch exists only because
            // visitRoutes declares one. If it is ever reached, only an enabled assertion reports
            // it.
            assert(false);
        }
    }

    /**
     * Like routeExists, this counts points that are marked deleted but not yet purged.
     */
    boolean communicationPointExists(final int commPointId) {
        lock.readLock().lock();
        try {
            return(commPoints.containsKey(commPointId));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedCommunicationPoint getCommunicationPoint(final int commPointId) throws CommunicationPointNotFoundException {
        lock.readLock().lock();
        try {
            final ManagedCommunicationPoint commPoint = commPoints.get(commPointId);
            if(null == commPoint) {
                // Deleted points are still returned until activation purges them.
                throw new CommunicationPointNotFoundException(messages[26] + commPointId + messages[0]);
            }
            return(commPoint);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedCommunicationPoint createCommunicationPoint(final int commPointId, final CommunicationPointType type) throws InvalidCommunicationPointException {
        lock.writeLock().lock();
        try {
            // Same cross-map ID check as createRoute, done under the write lock.
            if(isIdUsed(commPointId)) {
                throw new InvalidCommunicationPointException(messages[2] + commPointId + messages[3]);
            }

            // Unlike a route's configuration, this one also receives the ID converter and the
            // point's type.
            final AdminCommunicationPointConfigurationImpl config = new AdminCommunicationPointConfigurationImpl(this, idConverter, commPointId, type);
            final Logger logger = Logger.getLogger(commPointId + "");
            final SimpleManagedCommunicationPoint commPoint = new SimpleManagedCommunicationPoint(config, logger, this);
            commPoints.put(commPointId, commPoint);

            // Records the point's ID under its type ID, creating the list on first use; creating
            // points 7 and 9 of one type leaves that type mapped to [7, 9]. This class never
            // removes entries, so a list can keep the IDs of deleted points.
            synchronized (communicationPointTypeUses) {
                if(communicationPointTypeUses.get(type.getID()) == null) {
                    communicationPointTypeUses.put(type.getID(), new LinkedList<Integer>());
                }
                communicationPointTypeUses.get(type.getID()).add(commPointId);
            }

            return(commPoint);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void visitCommunicationPoints(final CommunicationPointVisitor visitor) throws ConfigurationException {
        lock.readLock().lock();
        try {
            // The entry set is walked directly under the read lock, so marked-deleted points are
            // visited too.
            for(final Map.Entry<Integer, ManagedCommunicationPoint> entry : commPoints.entrySet()) {
                visitor.visitCommunicationPoint(entry.getValue());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void deleteCommunicationPoint(final int commPointId) throws CommunicationPointNotFoundException {
        lock.writeLock().lock();
        try {
            final ManagedCommunicationPoint commPoint = getCommunicationPoint(commPointId);

            // Every live route drops the point from both its input and its output lists; routes
            // marked deleted are skipped.
            for(final ManagedRoute route : routes.values()) {
                if (!route.isDeleted()) {
                    route.getAdminConfiguration().removeInputCommunicationPoint(commPoint);
                    route.getAdminConfiguration().removeOutputCommunicationPoint(commPoint);
                }
            }

            // References to the point as a destination are removed from every live route.
            removeDestinationReferences(commPoint);

            // Remove all notification schemes.
            for(final NotificationScheme scheme : new HashSet<NotificationScheme>(commPoint.getAdminConfiguration().getNotificationSchemes())) {
                // As in deleteRoute, the schemes are iterated from a copy, and the point is
                // identified only by its ID.
                scheme.removeObject(new CommunicationPointNotificationObject(commPoint.getID()));
            }

            // The point is marked deleted before its auxiliary resources are removed and before it
            // leaves its folder. The auxiliary store must already be set.
            commPoint.delete();

            auxiliaryFiles.deleteResourceSet(commPointId);
            commPoint.getParentFolder().getAdminConfiguration().removeComponent(commPoint);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Counts filters that are marked deleted until activation purges them.
     */
    boolean filterExists(final int filterId) {
        lock.readLock().lock();
        try {
            return(filters.containsKey(filterId));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedFilter getFilter(final int filterId) throws FilterNotFoundException {
        lock.readLock().lock();
        try {
            final ManagedFilter filter = filters.get(filterId);
            if(null == filter) {
                // Deleted filters are still returned until permanentlyDeleteComponents runs.
                throw new FilterNotFoundException(messages[12] + filterId + messages[0]);
            }
            return(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void visitFilters(final FilterVisitor visitor) throws ConfigurationException {
        lock.readLock().lock();
        try {
            for(final Map.Entry<Integer, ManagedFilter> entry : filters.entrySet()) {
                visitor.visitFilter(entry.getValue());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedFilter createFilter(final int filterId, final FilterType type, final ManagedRoute parent) throws InvalidFilterException {
        lock.writeLock().lock();
        try {
            // Same cross-map ID check as the other create methods.
            if(isIdUsed(filterId)) {
                throw new InvalidFilterException(messages[8] + filterId + messages[3]);
            }

            final AdminFilterConfigurationImpl config = new AdminFilterConfigurationImpl(this, filterId, type, parent);
            final SimpleManagedFilter filter = new SimpleManagedFilter(config);
            filters.put(filterId, filter);

            // Unlike the communication point uses, this map records the parent route's ID, not the
            // filter's own ID. A route with two filters of one type therefore appears twice:
            // filters 11 and 12 of one type in route 5 give [5, 5].
            synchronized (filterUses) {
                final String key = type.getID();
                if(filterUses.get(key) == null) {
                    filterUses.put(key, new LinkedList<Integer>());
                }
                filterUses.get(key).add(parent.getID());
            }


            return(filter);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Destination getDestination(final int destinationId) throws ComponentNotFoundException {
        lock.readLock().lock();
        try {
            // Communication points are searched first, then routes, then filters, and the first
            // hit is returned. Creation keeps IDs distinct across these maps, so at most one can
            // match. Folders are not searched, so a folder ID raises ComponentNotFoundException.
            Destination destination = commPoints.get(destinationId);
            if(null == destination) {
                destination = routes.get(destinationId);
            }
            if(null == destination) {
                destination = filters.get(destinationId);
            }
            if(null == destination) {
                throw new ComponentNotFoundException(messages[10] + destinationId + messages[9]);
            }

            return(destination);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public DefinitionFile getDefinition(final String filePath) throws DefinitionFileNotFoundException {
        lock.readLock().lock();
        try {
            // Keys are lower-cased paths, so the lookup ignores case. A trailing SOURCE or TARGET
            // suffix is removed before the lookup, with SOURCE tested first, so source and target
            // paths with the same stem resolve to one definition. With a suffix of n characters, a
            // path of length L is looked up by its first L − n characters.
            final String path = filePath.toLowerCase();
            String key;
            if(path.endsWith(SOURCE)) {
                key = path.substring(0, filePath.length() - SOURCE.length());
            }
            else
            if(path.endsWith(TARGET)) {
                key = path.substring(0, filePath.length() - TARGET.length());
            }
            else {
                key = path;
            }

            final DefinitionFile definition = definitions.get(key);
            if (definition == null) {
                // The message quotes the path as the caller gave it, not the lower-cased key.
                throw new DefinitionFileNotFoundException(messages[22] + filePath + messages[19]);
            }
            return(definition);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Set<DefinitionFile> getDefinitions() {
        // Returns a new set, so callers can change it without touching the map; the definition
        // objects in it are shared.
        final Set<DefinitionFile> files = new HashSet<DefinitionFile>();
        lock.readLock().lock();
        files.addAll(definitions.values());
        lock.readLock().unlock();
        return(files);
    }

    @Override
    public void deleteDefinition(final String filePath) throws DefinitionFileNotFoundException {
        lock.writeLock().lock();
        try {
            // This lookup only lower-cases the path and strips no suffix, unlike getDefinition.
            final DefinitionFile file = definitions.get(filePath.toLowerCase());
            if (file != null) {
                try {
                    // The outer finally marks the file deleted even if a route's removal fails
                    // with a runtime exception. The map entry stays until
                    // broadcastDefinitionChanges removes it during activation.
                    try {
                        // Delete references to this definition.
                        visitRoutes(new RouteVisitor() {

                            @Override
                            public void visitRoute(final ManagedRoute route) {
                                if (route.isDeleted()) {
                                    return;
                                }
                                // Each live route drops the reference that the file derives from
                                // the path exactly as passed in.
                                route.getAdminConfiguration().removeDefinition(file.getReference(filePath));
                            }
                        });
                    } catch (ConfigurationException e) {
                        assert(false);
                    }
                } finally {
                    file.delete();
                }
            } else {
                // Thrown only when nothing is stored under the lower-cased path.
                throw new DefinitionFileNotFoundException(messages[13] + filePath + messages[5]);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public DefinitionFile createDefinition(final int id, final String path, final int version,
            final String definitionFilename, final Collection<String> secondaryFilenames, final Map<String, Object> adminProperties)
    throws DefinitionCreationException {
        lock.writeLock().lock();
        try {
            // The duplicate check uses the lower-cased path, so two paths that differ only in case
            // collide.
            if (definitions.containsKey(path.toLowerCase())) {
                throw new DefinitionCreationException(messages[14] + path + messages[18]);
            } else {
                // The file is built on the store set by setDefinitionStore. It is keyed by the
                // lower-cased path but keeps the path as given.
                final DefinitionFileImpl file = new DefinitionFileImpl(getDefinitionStore(), id, path,
                                                            version, definitionFilename, secondaryFilenames, adminProperties);
                definitions.put(path.toLowerCase(), file);
                return(file);
            }
        } catch (com.ixtero.rhapsody.security.SecurityException e) {
            // The put follows the constructor, so when the constructor fails nothing is stored.
            // Both security and missing-file failures are rethrown with their cause, naming the
            // path and the definition file name.
            throw new DefinitionCreationException(messages[20] + path + messages[16] + definitionFilename + messages[19], e);
        } catch (FileNotFoundException e) {
            throw new DefinitionCreationException(messages[20] + path + messages[15] + definitionFilename + messages[17], e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void replaceDefinition(final String path, final String definitionFilename, final Collection<String> secondaryFilenames, final Map<String, Object> adminProperties)
    throws DefinitionCreationException, DefinitionFileNotFoundException {
        lock.writeLock().lock();
        final DefinitionFile file;
        try {
            // The write lock covers only this lookup; file.update below runs after the lock is
            // released.
            file = definitions.get(path.toLowerCase());
            if (null == file) {
                throw new DefinitionFileNotFoundException(messages[7] + path + messages[5]);
            }
        } finally {
            lock.writeLock().unlock();
        }
        try {
            file.update(definitionFilename, secondaryFilenames, adminProperties);
        } catch (com.ixtero.rhapsody.security.SecurityException e) {
            // Both failure kinds are rewrapped with a fixed message and their cause; the path is
            // not quoted.
            throw new DefinitionCreationException(messages[6], e);
        } catch (FileNotFoundException e) {
            throw new DefinitionCreationException(messages[4], e);
        }
    }

    @Override
    public void clearDefinitions() {
        lock.writeLock().lock();
        try {
            // Entries are dropped without being marked deleted, so broadcastDefinitionChanges
            // tells no watcher about them.
            definitions.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void visitDefinitions(final DefinitionVisitor visitor) throws ConfigurationException {
        lock.readLock().lock();
        try {
            // Files marked deleted are still visited until activation removes them.
            for(final DefinitionFile definition : definitions.values()) {
                visitor.visitDefinition(definition);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedFolder getFolder(final int folderId) throws FolderNotFoundException {
        lock.readLock().lock();
        try {
            final ManagedFolder folder = folders.get(folderId);
            // deleteFolder removes a folder from this map at once, so the ID of a deleted folder
            // raises FolderNotFoundException.
            if(null == folder) {
                throw new FolderNotFoundException(messages[1] + folderId + messages[0]);
            }
            return(folder);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ManagedFolder createFolder(final int folderId, final String displayName) throws InvalidFolderException {
        lock.writeLock().lock();
        try {
            // Same cross-map ID check as the other create methods.
            if(isIdUsed(folderId)) {
                throw new InvalidFolderException(messages[24] + folderId + messages[3]);
            }

            // The display name is checked only when assertions are enabled and is not passed to
            // the new folder. The folder also has no parent yet, so callers set both, as
            // getFolder(String) does.
            assert(!displayName.equals("")) : messages[23];

            final ManagedFolderImpl folder = new ManagedFolderImpl(folderId);
            folders.put(folderId, folder);
            return(folder);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Checks to see whether an ID is being used by anything.
     *
     * @param idCheck The ID to check.
     * @return <code>true</code> if used, <code>false</code> otherwise.
     */
    private boolean isIdUsed(final int idCheck) {
        // Called only by the create methods, which hold the write lock. It reads all four maps, so
        // an ID that is marked deleted but not yet purged still counts as used.
        return(routes.containsKey(idCheck) || commPoints.containsKey(idCheck)
                    || filters.containsKey(idCheck) || folders.containsKey(idCheck));
    }

    @Override
    public void visitFolders(final FolderVisitor visitor) throws ConfigurationException {
        lock.readLock().lock();
        try {
            // Folders leave this map as soon as they are deleted, so only folders still present
            // are visited.
            for(final Map.Entry<Integer, ManagedFolder> folderEntry : folders.entrySet()) {
                visitor.visitFolder(folderEntry.getValue());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void deleteFolder(final int folderId) throws ComponentNotFoundException {
        // The root guard is an assertion, so it is enforced only when assertions are enabled.
        assert(folderId != RootManagedFolder.getInstance().getID()) : messages[25];
        lock.writeLock().lock();
        try {
            final ManagedFolder folder = getFolder(folderId);
            // Contents are deleted by kind: routes and communication points through their own
            // delete methods, and nested folders recursively. Any other kind trips the assertion.
            for(final ManagedFolderComponent component : folder.getAdminConfiguration().getContents()) {
                if(component instanceof ManagedRoute) {
                    deleteRoute(component.getID());
                }
                else
                if(component instanceof ManagedCommunicationPoint) {
                    deleteCommunicationPoint(component.getID());
                }
                else
                if(component instanceof ManagedFolder) {
                    deleteFolder(component.getID());
                }
                else {
                    assert(false);
                }
            }

            // The folder leaves the map straight away instead of waiting for activation, and is
            // then detached from its parent.
            folders.remove(folder.getID());
            folder.getParentFolder().getAdminConfiguration().removeComponent(folder);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteDestination(final int destinationId) throws ComponentNotFoundException {
        // No lock is held here. getDestination and the chosen delete method each take it
        // themselves, so another writer can run between the lookup and the delete.
        final Destination destination = getDestination(destinationId);
        if(destination instanceof ManagedFilter) {
            deleteFilter(destination.getID());
        }
        else
        if(destination instanceof ManagedCommunicationPoint) {
            deleteCommunicationPoint(destination.getID());
        }
        else {
            // Anything that is neither a filter nor a communication point is treated as a route;
            // the assertion checks this.
            assert(destination instanceof ManagedRoute);
            deleteRoute(destination.getID());
        }
    }

    @Override
    public void deleteAll() {
        lock.writeLock().lock();
        try {
            // Filters, routes, communication points and definitions are only marked deleted here;
            // their map entries stay until activation purges them.
            for(final ManagedFilter filter : filters.values()) {
                filter.delete();
            }

            for(final ManagedRoute route : routes.values()) {
                route.delete();
            }

            for(final ManagedCommunicationPoint commPoint : commPoints.values()) {
                commPoint.delete();
            }

            for(final String definition : definitions.keySet()) {
                // The keys are already lower-case, so toLowerCase returns the key itself and the
                // lookup finds the same entry.
                definitions.get(definition.toLowerCase()).delete();
            }

            // The folder map is reset to hold only the root, and the root's contents are rebuilt
            // from an empty set.
            folders.clear();
            initialiseFolders();
            RootManagedFolder.getInstance().rebuild(new HashSet<>());
            // The auxiliary and definition stores must both be set, or this throws before the
            // tracking schemes and ID converter are cleared. idCount is not reset, so generateID
            // carries on from its current value.
            auxiliaryFiles.deleteAll();
            definitionFileStore.deleteAll();
            trackingSchemeConfigurations.deleteAll();
            idConverter.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public EngineProperties getEngineProperties() {
        return(engineProperties);
    }

    @Override
    public void performWithReadLock(final ActionOnRepository action)
    throws IOException, InvocationTargetException {
        lock.readLock().lock();
        try {
            // The whole action runs under the read lock. It may call read methods, but a call to
            // any method that takes the write lock never returns.
            action.actionOnRepository();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<ManagedCommunicationPoint> getCommunicationPoints() {
        final List<ManagedCommunicationPoint> ret = new ArrayList<ManagedCommunicationPoint>();
        lock.readLock().lock();
        try {
            // The copy is a snapshot taken under the read lock. It includes points marked deleted
            // but not yet purged.
            ret.addAll(commPoints.values());
        } finally {
            lock.readLock().unlock();
        }
        return(ret);
    }

    @Override
    public List<ManagedRoute> getRoutes() {
        final List<ManagedRoute> ret = new ArrayList<ManagedRoute>();
        lock.readLock().lock();
        try {
            // A snapshot list that also contains routes marked deleted but not yet purged.
            ret.addAll(routes.values());
        } finally {
            lock.readLock().unlock();
        }
        return(ret);
    }

    @Override
    public synchronized int generateID() {
        // Synchronized on this object, not on the read-write lock, so getFolder(String) can call
        // it between other locked calls. With idCount at 5, this returns 6.
        idCount++;
        return(idCount);
    }

    @Override
    public synchronized void reserveID(final int id) {
        // The counter only ever rises. With idCount at 5, reserveID(9) makes the next generateID
        // return 10, while reserveID(3) changes nothing.
        if(id > idCount) {
            idCount = id;
        }
    }

    @Override
    public ManagedFolder getFolder(final String path)
    throws FolderNotFoundException, InvalidFolderException {
        // An empty path returns the root without creating anything.
        if(path.equals("")) {
            return(RootManagedFolder.getInstance());
        }

        // Each element of the split array is treated as one folder display name, and the loop
        // walks downward from the root.
        final String[] segments = path.split("");
        ManagedFolder current = RootManagedFolder.getInstance();
        for(final String part : segments) {
            Integer selected = null;
            // Only folder components not marked deleted whose display name equals the segment
            // exactly, case included, can match; the first match wins.
            for(final ManagedFolderComponent component : current.getAdminConfiguration().getContents()) {
                if(!(component instanceof ManagedFolder)) {
                    continue;
                }
                else
                if(!component.isDeleted() && part.equals(component.getAdminConfiguration().getDisplayName())) {
                    selected = component.getID();
                    break;
                }
            }

            final ManagedFolder temp;
            if(selected == null) {
                // When nothing matches, a folder is created with a fresh ID, given the segment as
                // its name and linked to current in both directions.
                temp = createFolder(generateID(), part);
                temp.getAdminConfiguration().setDisplayName(part);
                temp.setParentFolder(current);
                current.getAdminConfiguration().addComponent(temp);
            }
            else {
                final ManagedFolder folder = getFolder(selected);
                // A folder listed in current's contents but recording a different parent is moved
                // under current, so the two links agree.
                if(!folder.getParentFolder().equals(current)) {
                    folder.getParentFolder().getAdminConfiguration().removeComponent(folder);
                    folder.setParentFolder(current);
                    current.getAdminConfiguration().addComponent(folder);
                }
                temp = folder;
            }
            current = temp;
        }
        return(current);
    }

    @Override
    public ChangeableFileStore getFileStore() {
        return(auxiliaryFiles);
    }

    @Override
    public ChangeableFileStore getDefinitionStore() {
        return(definitionFileStore);
    }

    @Override
    public void setDefinitionStore(final DefinitionFileStore store) {
        // Each call wraps the given store anew with the change record factory and replaces the
        // previous wrapper.
        this.definitionFileStore = new ChangeableFileStore(store, recordFactory);
    }

    @Override
    public void setFileStore(final AuxiliaryFileStore store) {
        // Each call replaces the previous auxiliary wrapper. deleteFilter,
        // deleteCommunicationPoint, deleteAll and activation all require it to be set.
        this.auxiliaryFiles = new ChangeableFileStore(store, recordFactory);
    }

    @Override
    public void setKeyStore(final AbstractKeyStore keyStore) throws GeneralSecurityException {
        // The GeneralSecurityException comes from building the changeable wrapper around the given
        // key store.
        this.keyStore = new ChangeableKeyStore(keyStore, recordFactory);
    }

    @Override
    public ChangeableKeyStore getKeyStore() {
        return(keyStore);
    }

    @Override
    public void setVariablesMap(final VariablesMap map) {
        // Replaces the VariablesMapImpl created in the constructor.
        this.variables = map;
    }

    @Override
    public VariablesMap getVariablesMap() {
        return(variables);
    }

    @Override
    public void activateNewConfiguration(final Set<ConfigurationWatcher> watchers)
    throws ConfigurationException {
        // The order matters. The visitor sees every component, including those marked deleted,
        // before permanentlyDeleteComponents purges them. Store and key store changes are
        // activated next. Watchers hear about definition changes before the visitor broadcasts
        // component changes. No lock spans the whole sequence; each step takes its own.
        final ActivateAdminConfigurationVisitor activator = new ActivateAdminConfigurationVisitor();

        try {
            visitCommunicationPoints(activator);
            visitFilters(activator);
            visitRoutes(activator);
            visitFolders(activator);
        } catch (ConfigurationException e) {
            // A ConfigurationException from one visit is swallowed here and fails only an enabled
            // assertion. The remaining visits of that sequence are skipped, while purging and
            // activation still run.
            assert(false);
        }

        permanentlyDeleteComponents();
        auxiliaryFiles.activateChanges();
        definitionFileStore.activateChanges();
        // The key store must have been set with setKeyStore.
        keyStore.activateChanges();

        broadcastDefinitionChanges(watchers);
        activator.broadcastConfigurationChanges(watchers);
    }

    /**
     * Broadcasts changes in definitions to engine monitors.
     *
     * @param watchers All the engine monitors.
     */
    private void broadcastDefinitionChanges(final Set<ConfigurationWatcher> watchers) {
        lock.writeLock().lock();
        try {
            // For each file the states are tested in a fixed order (new, then deleted, then
            // updated), and only the first match is broadcast. A file in none of these states is
            // skipped without a commit.
            final Iterator<DefinitionFile> iter = definitions.values().iterator();
            while(iter.hasNext()) {
                final DefinitionFile file = iter.next();
                if(file.isNew()) {
                    for(final ConfigurationWatcher watcher : watchers) {
                        watcher.definitionAdded(file);
                    }
                }
                else
                if(file.isDeleted()) {
                    for(final ConfigurationWatcher watcher : watchers) {
                        watcher.definitionDeleted(file);
                    }
                    // Removing through the iterator keeps the loop valid while it changes the map.
                    // A deleted file is dropped only after every watcher has been told, and it is
                    // still committed below.
                    iter.remove();
                }
                else
                if(file.isUpdated()) {
                    for(final ConfigurationWatcher watcher : watchers) {
                        watcher.definitionUpdated(file);
                    }
                }
                else {
                    continue;
                }
                file.commit();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Permanently removes any elements that have been marked for deletion.
     */
    private void permanentlyDeleteComponents() {
        // Folders are not swept here because deleteFolder has already removed them. Removing
        // through a values() iterator removes the whole map entry.
        lock.writeLock().lock();
        try {
            for(final Iterator<ManagedCommunicationPoint> iter = commPoints.values().iterator(); iter.hasNext();) {
                if(iter.next().isDeleted()) {
                    iter.remove();
                }
            }

            for(final Iterator<ManagedRoute> iter = routes.values().iterator(); iter.hasNext();) {
                if(iter.next().isDeleted()) {
                    iter.remove();
                }
            }

            for(final Iterator<ManagedFilter> iter = filters.values().iterator(); iter.hasNext();) {
                if(iter.next().isDeleted()) {
                    iter.remove();
                }
            }
         } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public SchemeConfigurationsMap getMessageTrackingSchemes() {
        return(trackingSchemeConfigurations);
    }

    @Override
    public NotificationService getNotificationService() {
        return(notificationService);
    }

    @Override
    public void addCollectorUse(final String collectorId, final int routeId) {
        // Creates the collector's list on first use. Repeated calls with the same route add it
        // again, so a route can appear more than once.
        synchronized (collectorUses) {
            if(collectorUses.get(collectorId) == null) {
                collectorUses.put(collectorId, new LinkedList<Integer>());
            }
            collectorUses.get(collectorId).add(routeId);
        }
    }

    @Override
    public List<Integer> getCollectorUses(final String collectorId) {
        synchronized (collectorUses) {
            // The live list is returned, not a copy, or null when nothing has been recorded. The
            // monitor covers only the lookup, not later use of the list.
            return collectorUses.get(collectorId);
        }
    }

    @Override
    public List<Integer> getFilterUses(final String filterTypeId) {
        synchronized (filterUses) {
            // Returns the live list of parent route IDs, or null for a filter type that has never
            // been used.
            return filterUses.get(filterTypeId);
        }
    }

    @Override
    public List<Integer> getCommunicationPointUses(final String commPointTypeId) {
        synchronized (communicationPointTypeUses) {
            // Returns the live list of point IDs, or null for a type that has never been used.
            return communicationPointTypeUses.get(commPointTypeId);
        }
    }

    @Override
    public CustomLibraryLoader getCustomLibraryLoader() {
        return(libraryLoader);
    }

    /**
     * Holds 27 strings built by the static block. Exception messages concatenate two of them
     * around an ID or a path.
     */
    private static final String[] messages;

    // Decodes the masked string constants.
    static
    {
      // SOURCE and TARGET are assigned before the message table, and all of them come from decode.
      SOURCE = decode("");
      TARGET = decode("");

      // Each of the 27 slots is filled through decode, in index order.
      final int messagesLength = 27;
      final String[] decodedMessages = new String[messagesLength];
      for (int messageIndex = 0; messageIndex < messagesLength; ++messageIndex)
      {
        decodedMessages[messageIndex] = decode("");
      }

      messages = decodedMessages;
    }

    /**
     * Reverses the character masking of a string constant.
     *
     * @param buffer The masked string.
     * @return The decoded, interned string.
     */
    private static String decode(final String buffer)
    {
      // Each character is XORed with a mask chosen by its position modulo 5, so the five masks
      // repeat; position 7, for example, uses the case-2 mask. Applying the same XOR twice
      // restores a character, so this routine both masks and unmasks.
      final char[] chars = buffer.toCharArray();
      for (int i = 0; i < chars.length; ++i)
      {
        final int mask;
        switch (i % 5) {
          case 0:
            mask = 61;
            break;
          case 1:
            mask = 98;
            break;
          case 2:
            mask = 41;
            break;
          case 3:
            mask = 27;
            break;
          default:
            mask = 79;
            break;
        }
        chars[i] ^= mask;
      }
      // intern returns the pooled instance, so equal decoded strings share one object.
      return new String(chars).intern();
    }
}
