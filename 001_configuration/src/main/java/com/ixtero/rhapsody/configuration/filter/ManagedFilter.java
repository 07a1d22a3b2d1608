/*
 * Declares a filter that is also a Destination. It exposes its collector and its admin and runtime
 * configurations, and it can be rebuilt from an admin configuration, rolled back against a
 * repository, committed and deleted, with deleted and new flags.
 */
package com.ixtero.rhapsody.configuration.filter;

import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.repository.Repository;

public interface ManagedFilter
        extends Destination
{
    public void delete();

    public Collector getCollector();

    public AdminFilterConfiguration getAdminConfiguration();

    public RuntimeFilterConfiguration getRuntimeConfiguration();

    public void rebuild(AdminFilterConfiguration filterConfiguration);

    public void rollback(Repository repository);

    public void commit();

    public boolean isDeleted();

    public boolean isNew();
}
