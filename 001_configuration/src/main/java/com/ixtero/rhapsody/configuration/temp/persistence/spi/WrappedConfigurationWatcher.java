/*
 * Wraps a ConfigurationWatcher so that each notification passes through a synchronized method of
 * the wrapper before reaching the delegate unchanged. Calls made through one wrapper instance
 * therefore never run at the same time, whichever threads make them. Hash code and equality follow
 * the delegate: a wrapper equals its own delegate and any other wrapper whose delegate equals it.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration;

import java.util.Collection;

final class WrappedConfigurationWatcher implements ConfigurationWatcher {
    /**
     * Every forwarding method locks this wrapper, not the delegate, so two wrappers around one
     * delegate can still call it concurrently.
     */
    private final ConfigurationWatcher delegate;

    WrappedConfigurationWatcher(ConfigurationWatcher delegate) {
        this.delegate = delegate;
    }

    public synchronized void communicationPointAdded(RuntimeCommunicationPointConfiguration communicationPoint) {
        delegate.communicationPointAdded(communicationPoint);
    }

    public synchronized void communicationPointDeleted(RuntimeCommunicationPointConfiguration communicationPoint) {
        delegate.communicationPointDeleted(communicationPoint);
    }

    public synchronized void communicationPointTrackingSchemeUpdated(RuntimeCommunicationPointConfiguration communicationPoint) {
        delegate.communicationPointTrackingSchemeUpdated(communicationPoint);
    }

    public synchronized void communicationPointUpdated(RuntimeCommunicationPointConfiguration communicationPoint) {
        delegate.communicationPointUpdated(communicationPoint);
    }

    public synchronized void definitionAdded(DefinitionFile definitionFile) {
        delegate.definitionAdded(definitionFile);
    }

    public synchronized void definitionDeleted(DefinitionFile definitionFile) {
        delegate.definitionDeleted(definitionFile);
    }

    public synchronized void definitionUpdated(DefinitionFile definitionFile) {
        delegate.definitionUpdated(definitionFile);
    }

    /**
     * Runs under the same lock as the add, update and delete callbacks, so none of them can pass
     * through this wrapper while initialisation is in progress.
     */
    public synchronized void initialise(Collection<RuntimeCommunicationPointConfiguration> communicationPoints, Collection<RuntimeRouteConfiguration> routes, Collection<DefinitionFile> definitionFiles) {
        delegate.initialise(communicationPoints, routes, definitionFiles);
    }

    public synchronized void routeAdded(RuntimeRouteConfiguration runtimeRouteConfiguration) {
        delegate.routeAdded(runtimeRouteConfiguration);
    }

    public synchronized void routeDeleted(RuntimeRouteConfiguration runtimeRouteConfiguration) {
        delegate.routeDeleted(runtimeRouteConfiguration);
    }

    public synchronized void routeUpdated(RuntimeRouteConfiguration runtimeRouteConfiguration) {
        delegate.routeUpdated(runtimeRouteConfiguration);
    }

    /**
     * Matches the delegate's hash code, consistent with equals treating a wrapper and its delegate
     * alike.
     */
    public int hashCode() {
        return delegate.hashCode();
    }

    public boolean equals(Object obj) {
		// Another wrapper is compared by its delegate; anything else, including a bare watcher, is
		// compared directly with this delegate.
		if (obj instanceof WrappedConfigurationWatcher) {
			WrappedConfigurationWatcher compared = (WrappedConfigurationWatcher) obj;
			return compared.delegate.equals(delegate);
		}
		return delegate.equals(obj);
    }
}
