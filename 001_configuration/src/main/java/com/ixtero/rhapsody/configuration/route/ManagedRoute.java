/*
 * Declares a route that is both a folder component and a Destination, exposing its runtime and
 * admin configurations along with delete, rebuild, rollback against a repository and commit.
 */
package com.ixtero.rhapsody.configuration.route;

import com.ixtero.rhapsody.configuration.ConfigureMode;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.repository.Repository;

public interface ManagedRoute extends ManagedFolderComponent, Destination {
    void delete();

    /**
     * May block, since it declares InterruptedException.
     */
    void reconfigure(ConfigureMode mode) throws InterruptedException;

    RuntimeRouteConfiguration getRuntimeConfiguration();

    AdminRouteConfiguration getAdminConfiguration();

    void rebuild(AdminRouteConfiguration configuration);

    void rollback(Repository repository);

    void commit();

    @Override
    boolean isDeleted();

    @Override
    boolean isNew();
}
