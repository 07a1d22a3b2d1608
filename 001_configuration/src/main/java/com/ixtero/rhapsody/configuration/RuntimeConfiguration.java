/*
 * Read-only configuration view adding named admin properties to the inherited ID and display name.
 */
package com.ixtero.rhapsody.configuration;

import java.util.Map;

/**Immutable represenation of configuration state.
 */
public interface RuntimeConfiguration extends RuntimeFolderComponentConfiguration {

	@Override
	int getID();

	@Override
	String getDisplayName();

    Map<String, Object> getAdminProperties();

}
