package com.ixtero.rhapsody.configuration.messagetracking;

import java.util.EventListener;

public interface SchemeConfigurationListener
	extends EventListener
{
	/**
	 * Method called when a scheme configuration has been added or modified via the map
	 *  
	 * @param configuration
	 */
	void onSchemeConfigurationUpdated(final SchemeConfiguration configuration);

	/**
	 * Method called when a scheme configuration has been removed from the map
	 *  
	 * @param configuration
	 */
	void onSchemeConfigurationDeleted(final SchemeConfiguration configuration);
}
