/*
 * Commits pending admin edits of folders, communication points, routes and filters into their
 * runtime configuration as a repository walk visits each one, and sorts the affected runtime
 * configurations into added, updated and deleted sets. Components that are both new and deleted
 * are skipped, and deleted ones are recorded without a commit. Filters are not reported on their
 * own: changed filters are collected and later turned into updates of their routes.
 * broadcastConfigurationChanges must run after all visits, because it reads the sets those visits
 * fill and this class never clears them.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.IncompleteDestination;
import com.ixtero.rhapsody.configuration.communicationpoint.AdminCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.filter.AdminFilterConfiguration;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.filter.RuntimeFilterConfiguration;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.folder.FolderVisitor;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.repository.CommunicationPointVisitor;
import com.ixtero.rhapsody.configuration.repository.FilterVisitor;
import com.ixtero.rhapsody.configuration.repository.RouteVisitor;
import com.ixtero.rhapsody.configuration.route.AdminRouteConfiguration;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration;

import java.util.HashSet;
import java.util.Set;

public class ActivateAdminConfigurationVisitor implements CommunicationPointVisitor, RouteVisitor, FolderVisitor, FilterVisitor {

    /**
     * Filled during visits and read in broadcastConfigurationChanges. Being sets, they report a
     * configuration only once even when it is added more than once, for example a route marked
     * updated both by visitRoute and by addChangedRoutesForFilters.
     */
    private final Set<RuntimeCommunicationPointConfiguration> addedCommunicationPoints = new HashSet<RuntimeCommunicationPointConfiguration> ();
    private final Set<RuntimeRouteConfiguration> addedRoutes = new HashSet<RuntimeRouteConfiguration> ();
    private final Set<RuntimeCommunicationPointConfiguration> updatedCommunicationPoints = new HashSet<RuntimeCommunicationPointConfiguration> ();
    private final Set<RuntimeRouteConfiguration> updatedRoutes = new HashSet<RuntimeRouteConfiguration> ();
    private final Set<RuntimeCommunicationPointConfiguration> deletedCommunicationPoints = new HashSet<RuntimeCommunicationPointConfiguration> ();
    private final Set<RuntimeRouteConfiguration> deletedRoutes = new HashSet<RuntimeRouteConfiguration> ();
    /**
     * Holds runtime configurations of filters that were deleted or had meta-information or
     * configuration changes. They are reported only as updates of the routes that own them.
     */
    private final Set<RuntimeFilterConfiguration> changedFilters = new HashSet<RuntimeFilterConfiguration> ();

    @Override
    public void visitFolder(final ManagedFolder managedFolder) {
        // Deleted folders are neither committed nor recorded, and no watcher event is ever raised
        // for folders.
        if (!managedFolder.isDeleted() && (managedFolder.isNew() || managedFolder.getAdminConfiguration().isChanged()))
            managedFolder.commit();
    }

    @Override
    public void visitCommunicationPoint(final ManagedCommunicationPoint communicationPoint) {
        if (communicationPoint.isDeleted()) {
            // A component that is new and deleted never reached the runtime, so there is nothing
            // to commit or report.
            if (communicationPoint.isNew())
                return;
            // A deletion is recorded without a commit, so the runtime configuration reported is
            // the one held before the delete.
            deletedCommunicationPoints.add(communicationPoint.getRuntimeConfiguration());
            return;
        }
        if (communicationPoint.isNew()) {
            // The commit runs before getRuntimeConfiguration so the set receives the configuration
            // the commit produced.
            communicationPoint.commit();
            addedCommunicationPoints.add(communicationPoint.getRuntimeConfiguration());
            return;
        }
        final AdminCommunicationPointConfiguration configuration = communicationPoint.getAdminConfiguration();
        if (configuration.isChanged()) {
            // Only meta-information or configuration changes count as updates for watchers. Any
            // other change falls through to the silent commit below.
            if (configuration.isMetaInformationChanged() || configuration.isConfigurationChanged()) {
                communicationPoint.commit();
                updatedCommunicationPoints.add(communicationPoint.getRuntimeConfiguration());
                return;
            }
        }
        // Reached when the configuration changed but neither flag above is set, so it is committed
        // without any notification.
        if (configuration.isChanged())
            communicationPoint.commit();
    }

    @Override
    public void visitRoute(final ManagedRoute route) {
        if (route.isDeleted()) {
            if (route.isNew())
                return;
            deletedRoutes.add(route.getRuntimeConfiguration());
            return;
        }
        if (route.isNew()) {
            route.commit();
            addedRoutes.add(route.getRuntimeConfiguration());
            return;
        }

        final AdminRouteConfiguration configuration = route.getAdminConfiguration();
        if (configuration.isChanged()) {
            // Unlike communication points, a route counts as updated only when its
            // meta-information changed; the configuration flag is not checked.
            if (configuration.isMetaInformationChanged()) {
                route.commit();
                updatedRoutes.add(route.getRuntimeConfiguration());
                return;
            }
        }
        // Other route changes are committed silently and then fall through to the destination
        // check.
        if (configuration.isChanged()) {
            route.commit();
        }

        // Also reached for unchanged routes. A route is marked updated if any of its filters has a
        // destination that is an IncompleteDestination with a non-null runtime configuration, even
        // when the route itself did not change.
        final RuntimeRouteConfiguration routeConfiguration = route.getRuntimeConfiguration();
        for (final ManagedFilter filter : routeConfiguration.getFilters()) {
            for (final ConditionalDestination conditionalDestination : filter.getRuntimeConfiguration().getDestinations()) {
                if (conditionalDestination.getDestination() instanceof IncompleteDestination) {
                    if (conditionalDestination.getDestination().getRuntimeConfiguration() != null)
                        updatedRoutes.add(routeConfiguration);
                }
            }
        }

    }

    @Override
    public void visitFilter(final ManagedFilter filter) {
        if (filter.isDeleted()) {
            if (filter.isNew())
                return;
            // A deleted filter is not committed; recording it makes its route appear as updated at
            // broadcast time.
            changedFilters.add(filter.getRuntimeConfiguration());
            return;
        }
        if (filter.isNew()) {
            // A new filter is committed but not recorded, so it alone does not make its route an
            // update.
            filter.commit();
            return;
        }

        AdminFilterConfiguration configuration = filter.getAdminConfiguration();
        if (configuration.isChanged()) {
            if (configuration.isMetaInformationChanged() || configuration.isConfigurationChanged()) {
                filter.commit();
                changedFilters.add(filter.getRuntimeConfiguration());
                return;
            }
        }

        // Unchanged filters end here, so the configured-state handling below applies only to
        // changed filters.
        if (!configuration.isChanged())
            return;
        final RuntimeFilterConfiguration runtimeConfiguration = filter.getRuntimeConfiguration();
        // With no earlier runtime configuration there is no state to carry over, so the freshly
        // committed configuration is set to UNKNOWN.
        if (runtimeConfiguration == null) {
            final RuntimeFilterConfiguration.FilterConfigurationState configurationState = RuntimeFilterConfiguration.FilterConfigurationState.UNKNOWN;
            filter.commit();
            filter.getRuntimeConfiguration().setConfigured(configurationState);
            return;
        }

        // Keep the configured state across the commit
        final RuntimeFilterConfiguration.FilterConfigurationState oldConfigurationState = runtimeConfiguration.getConfiguredState();
        filter.commit();
        filter.getRuntimeConfiguration().setConfigured(oldConfigurationState);
    }

    /**
     * Filter changes are folded into updatedRoutes first so they are included in the route-update
     * loop. Each watcher receives every event before the next watcher does, in this order: added
     * points, added routes, updated points, updated routes, deleted points, deleted routes. A
     * second call would send the same events again.
     */
    public void broadcastConfigurationChanges(final Set<ConfigurationWatcher> configurationWatchers) {
        addChangedRoutesForFilters();
        for (final ConfigurationWatcher watcher : configurationWatchers) {
            for (final RuntimeCommunicationPointConfiguration communicationPoint : addedCommunicationPoints)
                watcher.communicationPointAdded(communicationPoint);
            for (final RuntimeRouteConfiguration route : addedRoutes)
                watcher.routeAdded(route);
            for (final RuntimeCommunicationPointConfiguration communicationPoint : updatedCommunicationPoints)
                watcher.communicationPointUpdated(communicationPoint);
            for (final RuntimeRouteConfiguration route : updatedRoutes)
                watcher.routeUpdated(route);
            for (final RuntimeCommunicationPointConfiguration communicationPoint : deletedCommunicationPoints)
                watcher.communicationPointDeleted(communicationPoint);
            for (final RuntimeRouteConfiguration route : deletedRoutes)
                watcher.routeDeleted(route);
        }
    }

    /**
     * Each changed filter's route is marked updated unless that route is itself being deleted. For
     * example, a filter deleted together with its route causes only the route deletion to be
     * reported.
     */
    private void addChangedRoutesForFilters() {
        for (final RuntimeFilterConfiguration changedFilter : changedFilters)
            if (!deletedRoutes.contains(changedFilter.getRoute().getRuntimeConfiguration()))
                updatedRoutes.add(changedFilter.getRoute().getRuntimeConfiguration());
    }
}
