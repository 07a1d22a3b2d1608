/*
 * Holds a read-only runtime snapshot of a communication point, taken from its admin configuration
 * when it is constructed. The constructor copies the identity, mode, type and startup state, wraps
 * both configurations in new ConfigurationImpl objects, and copies the notification schemes,
 * routes and admin properties into new hash collections, so later edits to those collections on
 * the admin side are not seen here. The only live link is the repository.
 * getTrackingSchemeConfiguration and getFolderPath query it on each call, so their results follow
 * the repository's current state rather than the snapshot.
 */
package com.ixtero.rhapsody.configuration.communicationpoint;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.messagetracking.spi.OverrideSchemeConfigurationDeserializer;
import com.ixtero.rhapsody.configuration.repository.CommunicationPointNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.communicationpoint.ConfiguredMode;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RuntimeCommunicationPointConfigurationImpl implements RuntimeCommunicationPointConfiguration {

	/**
	 * Constructor.
	 * 
	 * @param configuration original configuration
	 */
	public RuntimeCommunicationPointConfigurationImpl(final Repository repository, AdminCommunicationPointConfiguration configuration) {
        this.repository = repository;
        this.id = configuration.getID();
        this.displayName = configuration.getDisplayName();
        this.kind = configuration.getKind();
        this.type = configuration.getType();
        // The stored configuration and the communication point configuration are kept apart; only
        // the second one feeds the tracking scheme lookup.
        this.config = new ConfigurationImpl(configuration.getStoredConfiguration());
        this.preparedConfig = new ConfigurationImpl(configuration.getCommunicationPointConfiguration());
        this.startupState = configuration.getStartupState();
        // The HashSet and HashMap copy constructors make shallow copies: the collections are new
        // but their elements are shared with the admin configuration.
        this.notificationSchemes = new HashSet<NotificationScheme>(configuration.getNotificationSchemes());
        this.routes = new HashSet<ManagedRoute>(configuration.getRoutes());
        this.adminProperties = new HashMap<String, Object>(configuration.getAdminProperties());
    }
	   
    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getID()
     */
    public int getID() {
        return this.id;
    }

    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getDisplayName()
     */
    public String getDisplayName() {
        return this.displayName;
    }
    
    /* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getStoredConfiguration()
	 */
	public ConfigurationImpl getStoredConfiguration() {
		// Hands out a fresh ConfigurationImpl built from the held one on every call, so callers
		// never receive the field object itself.
		return new ConfigurationImpl(this.config);
	}
	
    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getType()
     */
    public CommunicationPointType getType() {
        return this.type;
    }

    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getRoutes()
     */
    synchronized
    public Set<ManagedRoute> getRoutes() {
        // The lock covers only the creation of the view; the returned set is a live read-only view
        // over the final routes field.
        return Collections.unmodifiableSet(this.routes);
    }

    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getAdminProperties()
     */
    public Map<String, Object> getAdminProperties() {
        // Read-only view; writes through it throw UnsupportedOperationException.
        return Collections.unmodifiableMap(this.adminProperties);
    }
    
    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getKind()
     */
    public ConfiguredMode getKind()
    {
        return this.kind;
    }

    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration#getStartupState()
     */
    public StartupState getStartupState()
    {
        return this.startupState;
    }
    
    public Set<NotificationScheme> getNotificationSchemes() {
		return this.notificationSchemes;
    }
    
    public ConfigurationImpl getCommunicationPointConfiguration() {
		return new ConfigurationImpl(this.preparedConfig);
    }
    
    public SchemeConfiguration getTrackingSchemeConfiguration() {
    	// Builds a new deserializer on each call and resolves the prepared configuration against
    	// the repository's current tracking schemes and id converter.
    	try {
			return new OverrideSchemeConfigurationDeserializer().deserialize(this.preparedConfig, 
					this.repository.getMessageTrackingSchemes(), this.repository.getIdConverter());
		} catch (SchemeSerializationException e) {
			// Both failure kinds are reported as null, so callers must treat null as having no
			// usable tracking scheme.
			return null;
		} catch (IOException e) {
			return null;
		}
    }
    
    public String getFolderPath() {
    	try {
			// Looks the point up again by id instead of keeping its folder, so the path reflects
			// the folder it sits in at call time.
			return this.repository.getCommunicationPoint(this.id).getParentFolder().getPath();
		} catch (CommunicationPointNotFoundException e) {
			// With assertions enabled a missing point fails here; otherwise the method returns
			// null.
			assert false;
			return null;
		}
    }

    /**
     * Not part of the snapshot; kept only for the lookups in getTrackingSchemeConfiguration and
     * getFolderPath.
     */
    private final Repository repository;
    
    private final int id;
    private final String displayName;
    private final ConfiguredMode kind;
    private final CommunicationPointType type;
    private final ConfigurationImpl config;
    private final StartupState startupState;
    private final Set<NotificationScheme> notificationSchemes;
    private final Set<ManagedRoute> routes;
    private final Map<String, Object> adminProperties;
    private final ConfigurationImpl preparedConfig;
	
}
