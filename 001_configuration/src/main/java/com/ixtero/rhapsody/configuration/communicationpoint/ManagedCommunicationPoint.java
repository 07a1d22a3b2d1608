package com.ixtero.rhapsody.configuration.communicationpoint;

import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointException;

/**
 * A managed Communication Point, giving access to its admin and runtime configurations.
 */
public interface ManagedCommunicationPoint extends ManagedFolderComponent, Destination {
    /**
     * Removes the given Route from this Communication Point's receiving Routes.
     *
     * @param route the route
     */
    void removeReceivingRoute(ManagedRoute route);

    /**
     * Gets an AdminCommunicationPointConfiguration representing this ManagedCommunicationPoint.
     *
     * @return the AdminCommunicationPointConfiguration
     */
    AdminCommunicationPointConfiguration getAdminConfiguration();

    /**
     * Gets a RuntimeCommunicationPointConfiguration representing this ManagedCommunicationPoint.
     *
     * @return the RuntimeCommunicationPointConfiguration
     */
    RuntimeCommunicationPointConfiguration getRuntimeConfiguration();

    /**
     * Restores all premodification properties of the managed Communication Point.
     */
    void rollback();

    /**
     * Rebuilds the internal configuration stores from the given admin configuration.
     *
     * @param adminConfiguration the admin configuration
     */
    void rebuild(AdminCommunicationPointConfiguration adminConfiguration) throws CommunicationPointException;

    /**
     * Commits all pending properties of the managed Communication Point.
     */
    void commit();

    /**
     * Called to mark the Communication Point as deleted.
     */
    public void delete();

    @Override
    boolean isDeleted();

    @Override
    boolean isNew();
}
