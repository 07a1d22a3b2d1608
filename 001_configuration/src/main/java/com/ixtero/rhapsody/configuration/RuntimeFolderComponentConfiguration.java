package com.ixtero.rhapsody.configuration;

/**Immutable represenation of configuration state.
 */
public interface RuntimeFolderComponentConfiguration {

	int getID();

	String getDisplayName();
}
