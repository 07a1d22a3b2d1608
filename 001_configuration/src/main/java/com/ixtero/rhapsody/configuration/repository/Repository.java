package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.EngineProperties;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.definition.DefinitionCreationException;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.definition.DefinitionFileNotFoundException;
import com.ixtero.rhapsody.configuration.definition.DefinitionVisitor;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.folder.FolderNotFoundException;
import com.ixtero.rhapsody.configuration.folder.FolderVisitor;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationsMap;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.files.AuxiliaryFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.ChangeableFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DefinitionFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.keystore.AbstractKeyStore;
import com.ixtero.rhapsody.configuration.temp.persistence.keystore.ChangeableKeyStore;
import com.ixtero.rhapsody.configuration.variables.VariablesMap;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.FilterType;
import com.ixtero.rhapsody.notification.NotificationService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A repository.
 */
public interface Repository extends DefinitionProvider {
    
    public interface ActionOnRepository {
        /**
         * Performs an operation on the repository. This method can be called while the repository is locked, which 
         * implementations must deal with as necessary, such as throwing {@link IllegalStateException} if the operation 
         * is not supported.
         * @throws IOException if there is a problem using I/O.
         */
        void actionOnRepository() throws IOException, InvocationTargetException;
    }

    /**
     * Get an existing Route.
     * @param id the ID of the Route.
     * @return the Route.
     * @exception com.ixtero.rhapsody.configuration.repository.RouteNotFoundException if the Route does not exist:
     *     a Route must exist before this method is called.
     * @see #createRoute(int)
     */
    ManagedRoute getRoute(int id) throws RouteNotFoundException;

    /**
     * Create a new Route at the repository root. Any Route nodes created must have either a
     * {@link com.ixtero.rhapsody.configuration.route.ManagedStartNode} or
     * {@link com.ixtero.rhapsody.configuration.route.ManagedReferenceNode} root.
     * @param id Route ID 
     * @return an object representing the new Route.
     * @throws InvalidRouteException if the Route already exists.
     * @see #getRoute(int)
     */
    ManagedRoute createRoute(int id) throws InvalidRouteException;

    /**
     * Visit a route.
     * @param visitor the route visitor.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitRoutes(RouteVisitor visitor) throws ConfigurationException;

    /**
     * Delete an existing Route with a root {@link com.ixtero.rhapsody.configuration.route.ManagedStartNode}. 
     * @param id the ID of the Route to delete.
     * @throws RouteNotFoundException if the Route does not exist.
     * @throws FilterNotFoundException if a Filter still exists.
     */
    void deleteRoute(int id) throws RouteNotFoundException, FilterNotFoundException;
    
    /**
     * Get an existing Communication Point.
     * @param id the ID of the Communication Point.
     * @return the Communication Point.
     * @throws CommunicationPointNotFoundException if the Communication Point does not exist: a Communication Point
     *     must exist before this method is called.
     */
    ManagedCommunicationPoint getCommunicationPoint(int id) throws CommunicationPointNotFoundException;
    
    /**
     * Get all communication points.
     * @return the communication points.
     */
    List<ManagedCommunicationPoint> getCommunicationPoints();

    /**
     * Get all Routes.
     * 
     * @return the Routes.
     */
    List<ManagedRoute> getRoutes();
    
    /**
     * Create a new Communication Point.
     * @param id communication point ID.
     * @param type the type of communication point.
     * @return Communication Point object.
     * @throws InvalidCommunicationPointException if the communication point already exists.
     */
    ManagedCommunicationPoint createCommunicationPoint(int id, CommunicationPointType type)
            throws InvalidCommunicationPointException;

    /**
     * Visit a Communication Point.
     * @param visitor the visitor.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitCommunicationPoints(CommunicationPointVisitor visitor) throws ConfigurationException;

    /**
     * Delete a Communication Point if no Destinations are using it.
     * @param id the ID of the Communication Point.
     * @throws CommunicationPointNotFoundException if the Communication Point does not exist.
     */
    void deleteCommunicationPoint(int id) throws CommunicationPointNotFoundException;

    /**
     * Get an existing Filter.
     * @param id the ID of the Filter.
     * @return the Filter.
     * @exception com.ixtero.rhapsody.configuration.repository.FilterNotFoundException if the Filter does not
     *     exist: a Filter must exist before this method is called.
     * @see #createFilter(int, FilterType, ManagedRoute)
     */
    ManagedFilter getFilter(int id) throws FilterNotFoundException;

    /**
     * Visit a Filter.
     * @param visitor the visitor.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitFilters(FilterVisitor visitor) throws ConfigurationException;
    
    /**
     * Delete an existing Filter.
     * @param id the ID of the Filter to delete.
     * @throws FilterNotFoundException if the Filter does not exist.
     */
    void deleteFilter(int id) throws FilterNotFoundException;
    
    /**
     * Create a new Filter.
     * @param id Filter ID.
     * @param type the type of filter.
     * @param route the parent route of the new filter.
     * @return an object representing the new Filter.
     * @throws InvalidFilterException if the Filter already exists, or references are not defined.
     * @see #getFilter(int) 
     */
    ManagedFilter createFilter(int id, FilterType type, ManagedRoute route) throws InvalidFilterException;

    /**
     * Get a destination.
     * @param id the destination ID.
     * @return the destination.
     * @throws ComponentNotFoundException if the destination doesn't exist.
     */
    Destination getDestination(int id) throws ComponentNotFoundException;

    /**
     * Delete a destination within a communication point.
     * @param id the destination ID.
     * @throws ComponentNotFoundException if the destination doesn't exist.
     */
    void deleteDestination(int id) throws ComponentNotFoundException;

    /**
     * Delete the whole contents of the repository.
     * @throws KeyStoreException if the key store cannot be cleared.
     */
    void deleteAll() throws KeyStoreException;

    /**
     * Get the set of all Definitions.
     * @return the set of all definitions, which may be empty.
     */
    Set<DefinitionFile> getDefinitions();
    
    /**
     * Delete an existing definition.
     * @param name the name of the definition.
     * @throws DefinitionFileNotFoundException if the definitions file does not exist.
     */
    void deleteDefinition(String name) throws DefinitionFileNotFoundException;

    /**
     * Create a definition and add it to the repository.
     * @param id the definition ID.
     * @param name the name of the definition (which is the definition file name).
     * @param version the definition version.
     * @param definitionFilename the file holding the definition.
     * @param secondaryFilenames the definition's secondary files.
     * @param adminProperties the definition's admin properties.
     * @return a {@link DefinitionFile} representing the new definition in the repository.
     * @throws DefinitionCreationException if the definition cannot be added (to prevent this from being thrown, ensure
     *     that either the parent object does not exist, or it is a collector).
     */
    DefinitionFile createDefinition(int id, String name, int version, String definitionFilename,
            Collection<String> secondaryFilenames, Map<String, Object> adminProperties) throws DefinitionCreationException;

    /**
     * Replace an existing definition in the repository.
     * @param name the name of the definition (which is the definition file name).
     * @param definitionFilename the file holding the definition.
     * @param secondaryFilenames the definition's secondary files.
     * @param adminProperties the definition's admin properties.
     * @throws DefinitionCreationException if the definition cannot be added (to prevent this from being thrown, ensure
     *     that either the parent object does not exist, or it is a collector).
     */
    void replaceDefinition(String name, String definitionFilename, Collection<String> secondaryFilenames, Map<String, Object> adminProperties)
            throws DefinitionCreationException, DefinitionFileNotFoundException;


    /**
     * Visit a definition.
     * @param visitor the visitor.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitDefinitions(DefinitionVisitor visitor) throws ConfigurationException;

    /**
     * Remove all definitions.
     */
    void clearDefinitions();

    /**
     * Create a new Folder.
     * @param id folder ID.
     * @param displayName the folder's display name.
     * @return the new folder.
     * @throws InvalidFolderException if the Folder already exists, or references are not defined. 
     */
    ManagedFolder createFolder(int id, String displayName) throws InvalidFolderException;

    /**
     * Get an existing Folder.
     * @param id the ID of the Folder.
     * @return the Folder.
     * @exception FolderNotFoundException if the Folder does not
     *     exist: a Folder must exist before this method is called.
     * @see #createFolder(int, String)
     */
    ManagedFolder getFolder(int id) throws FolderNotFoundException;

    /**
     * Get an existing Folder by its name (destination path).
     * @param name the destination path of the folder.
     * @return the Folder.
     * @exception FolderNotFoundException if the Folder does not
     *     exist: a Folder must exist before this method is called.
     * @exception InvalidFolderException if no folder with that path exists in the configuration.
     * @see #createFolder(int, String)
     */
    ManagedFolder getFolder(String name) throws InvalidFolderException, FolderNotFoundException;

    /**
     * Visit each folder, except the default one.
     * @param visitor the visitor.
     * @throws ConfigurationException if a problem occurred accessing either the configuration or repository.
     */
    void visitFolders(FolderVisitor visitor) throws ConfigurationException;

    /**
     * Delete a folder.
     * @param id the ID of the folder to delete.
     * @throws ComponentNotFoundException if the folder does not exist.
     */
    void deleteFolder(int id) throws ComponentNotFoundException;

    /**
     * Get the engine properties.
     * <p>
     * Note: the engine properties are included so the repository can be cleanly shut down. The engine should access
     * it via this method.
     * @return the engine properties.
     */
    EngineProperties getEngineProperties();

    /**
     * Perform an action without the repository being write locked. <p/>
     * Reasons for needing this method:
     * <ul>
     * <li>optimisation - to minimise system contention.
     * <li>the engine uses the Repository to control one thread while the Watcher uses another to update the
     * configuration.
     * </ul>
     * Notes:
     * <ul>
     * <li>Only access that MUST be thread safe should be performed in this method. In particular, reading ID's is
     * thread safe.
     * <li>The action then has to acquire a read lock if it requires thread-safe access.
     * </ul>
     * @param action a class access thread unsafe data.
     * @throws IOException if there is a problem using I/O (thrown by the action).
     */
    void performWithReadLock(ActionOnRepository action) throws IOException, InvocationTargetException;

    ChangeableFileStore getFileStore();
    void setFileStore(AuxiliaryFileStore fileStoreToSet);

    ChangeableFileStore getDefinitionStore();
    void setDefinitionStore(DefinitionFileStore definitionStoreToSet);

    ChangeableKeyStore getKeyStore();
    void setKeyStore(AbstractKeyStore keyStoreToSet) throws GeneralSecurityException;

    VariablesMap getVariablesMap();
    void setVariablesMap(VariablesMap variablesMapToSet);

    SchemeConfigurationsMap getMessageTrackingSchemes();

    NotificationService getNotificationService();

    /**
     * Reload the configurations.
     * @param watchers the watchers to reload.
     * @throws ConfigurationException if a configuration is invalid.
     */
    void activateNewConfiguration(Set<ConfigurationWatcher> watchers) throws ConfigurationException;

    /**
     * Generate an ID for use when creating a component.
     *
     * @return a unique ID number.
     */
    int generateID();

    /**
     * Reserve an ID, ensuring further calls to generateId do not return that number.
     *
     * @param id id to be reserved.
     */
    void reserveID(int id);

    /**
     * Get an ID converter.
     *
     * @return ID converter.
     */
    IdConverter getIdConverter();
    
    /**
     * Add an entry to the collector usage map.
     * @param collectorName the collector name.
     * @param usingComponentId the using component ID.
     */
    void addCollectorUse(String collectorName, int usingComponentId);

    /**
     * Get IDs of components using a collector.
     * @param collectorName the collector name.
     * @return the list of using components, which may be empty.
     */
    List<Integer> getCollectorUses(String collectorName);

    /**
     * Get IDs of components using a filter.
     * @param filterTypeId the ID of the filter type.
     * @return the list of using components, which may be empty.
     */
    List<Integer> getFilterUses(String filterTypeId);

    /**
     * Get IDs of components using a communication point.
     * @param commPointTypeId the ID of the communication point type.
     * @return the list of using components, which may be empty.
     */
    List<Integer> getCommunicationPointUses(String commPointTypeId);

    CustomLibraryLoader getCustomLibraryLoader();
}
