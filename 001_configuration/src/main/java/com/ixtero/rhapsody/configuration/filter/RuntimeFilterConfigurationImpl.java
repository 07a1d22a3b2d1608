/*
 * Holds the settings of an AdminFilterConfiguration as they stood when this object was built. The
 * constructor puts the destination list and admin properties into new collections and wraps the
 * stored and prepared configurations in new ConfigurationImpl objects. The getters then return
 * read-only views, or a fresh ConfigurationImpl on each call, instead of the fields themselves.
 * The configured state is the only value that changes later: it starts as UNKNOWN and is set from
 * outside through setConfigured.
 */
package com.ixtero.rhapsody.configuration.filter;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.CollectorType;
import com.ixtero.rhapsody.module.FilterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeFilterConfigurationImpl
	implements RuntimeFilterConfiguration {
	
	private final int id;
	private final Destination nomatchDestination;
	private final Destination errorDestination;
	private final Map<String,Object> adminProperties;
	private final List<ConditionalDestination> destinations;
	private final FilterType type;
	private final ManagedRoute route;
	private final String displayName;
	private final ConfigurationImpl configuration;
	private final ConfigurationImpl preparedConfiguration;
	private final CollectorType collectorType;
	/**
	 * Starts as UNKNOWN and stays so until some caller runs setConfigured.
	 */
	private FilterConfigurationState isConfigured =
		FilterConfigurationState.UNKNOWN;

	public RuntimeFilterConfigurationImpl(AdminFilterConfiguration filter) {
		boolean createFlag = RuntimeFilterConfiguration.FilterConfigurationState.stateFlag;

		id = filter.getID();
		type = filter.getType();
		route = filter.getRoute();
		displayName = filter.getDisplayName();
		configuration = new ConfigurationImpl(filter.getStoredConfiguration());
		preparedConfiguration = new ConfigurationImpl(filter.getFilterConfiguration());

		// Copying into a new ArrayList means that adding or removing entries in the admin filter's
		// list later does not change this list, though both lists share the same
		// ConditionalDestination objects.
		destinations = new ArrayList<ConditionalDestination>(filter.getDestinations());
		nomatchDestination = filter.getNoMatchDestination();
		errorDestination = filter.getErrorDestination();
		// The admin map is copied into a HashMap and then made read-only, so later changes to the
		// admin map are not seen here; the Object values are shared, not copied.
		adminProperties =
			Collections.unmodifiableMap(new HashMap<String,Object>(filter.getAdminProperties()));
		collectorType = filter.getCollectorType();
		if (createFlag)
			ConfigurationException.configFlag = !ConfigurationException.configFlag;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public FilterType getType() {
		return type;
	}

	@Override
	public ManagedRoute getRoute() {
		return route;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ConfigurationImpl getStoredConfiguration() {
		// Each call builds a new ConfigurationImpl from the held one, so callers never get the
		// field itself.
		return new ConfigurationImpl(configuration);
	}

	@Override
	public Map<String,Object> getAdminProperties() {
		// The map is already read-only from the constructor, so this wraps it a second time and
		// returns another read-only view.
		return Collections.unmodifiableMap(adminProperties);
	}

	@Override
	public Destination getNoMatchDestination() {
		return nomatchDestination;
	}
	
	@Override
	public Destination getErrorDestination() {
		return errorDestination;
	}

	@Override
	public List<ConditionalDestination> getDestinations() {
		// The view blocks changes to the list, but setDestination on an element still changes the
		// shared ConditionalDestination.
		return Collections.unmodifiableList(destinations);
	}

	@Override
	public CollectorType getCollectorType() {
		return collectorType;
	}

	@Override
	public ConfigurationImpl getFilterConfiguration() {
		// Like getStoredConfiguration, this gives each caller a new ConfigurationImpl built from
		// the prepared configuration.
		return new ConfigurationImpl(preparedConfiguration);
	}

	@Override
	public FilterConfigurationState getConfiguredState() {
		return isConfigured;
	}

	@Override
	public void setConfigured(FilterConfigurationState state) {
		// No check is made on the argument, so any state, including null, is stored.
		isConfigured = state;
	}
}
