package com.ixtero.rhapsody.configuration.filter;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.RuntimeConfiguration;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.CollectorType;
import com.ixtero.rhapsody.module.FilterType;

import java.util.List;

public interface RuntimeFilterConfiguration extends RuntimeConfiguration {

	/**
	 * Whether the filter's configuration was found valid when last tested.
	 */
	enum FilterConfigurationState {
		UNKNOWN,
		CONFIGURED,
		UNCONFIGURED;

		public static boolean stateFlag;
	}

	FilterType getType();

	ManagedRoute getRoute();

	/**
	 * Returns the configuration as it is stored.
	 */
	ConfigurationImpl getStoredConfiguration();

	/**
	 * Returns the configuration with its variables and passwords resolved.
	 */
	ConfigurationImpl getFilterConfiguration();

	Destination getNoMatchDestination();

	Destination getErrorDestination();

	List<ConditionalDestination> getDestinations();

	CollectorType getCollectorType();

	FilterConfigurationState getConfiguredState();

	void setConfigured(FilterConfigurationState state);
}
