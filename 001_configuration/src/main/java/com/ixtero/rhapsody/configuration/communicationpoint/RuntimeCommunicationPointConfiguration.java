package com.ixtero.rhapsody.configuration.communicationpoint;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.RuntimeConfiguration;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.communicationpoint.ConfiguredMode;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.util.Set;

/**
 * Contract used to read the configuration of a pre-existing Communication Point.
 */
public interface RuntimeCommunicationPointConfiguration extends RuntimeConfiguration {
    /**
     * Gets the Communication Point's Configuration.
     *
     * @return the Configuration
     */
    public ConfigurationImpl getStoredConfiguration();

    /**
     * Gets the type of Communication Point this component represents.
     *
     * @return the type
     */
    public CommunicationPointType getType();

    /**
     * Gets an unmodifiable set of this Communication Point's Route membership.
     *
     * @return an unmodifiable set of the memberships
     */
    public Set<ManagedRoute> getRoutes();

    /**
     * Gets the kind of Communication Point behavior.
     *
     * @return the kind
     */
    public ConfiguredMode getKind();

    /**
     * Gets the startup state of the Communication Point.
     *
     * @return the startup state
     */
    public StartupState getStartupState();

    /**
     * Gets the notification schemes of the Communication Point.
     *
     * @return the notification schemes
     */
    public Set<NotificationScheme> getNotificationSchemes();

    /**
     * Gets the Communication Point's prepared Configuration using the
     * {@link com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPreparer} to translate all applicable
     * variables.
     *
     * @return the Configuration
     */
    public ConfigurationImpl getCommunicationPointConfiguration();

    /**
     * Gets the message scheme configuration for this component.
     * @return the message scheme configuration
     */
    SchemeConfiguration getTrackingSchemeConfiguration();

    /**
     * Gets the folder path for this communication point.
     * @return the folder path
     */
    public String getFolderPath();
}
