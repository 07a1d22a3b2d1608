/*
 * Declares a tracked-message configuration that also carries an explicit list of tracked message
 * names.
 */
package com.ixtero.rhapsody.configuration.messagetracking;

import java.util.List;

public interface ExplicitTrackedMessageConfiguration
	extends TrackedMessageConfiguration
{
	public void setTrackedMessages(List<String> trackedMessages);
	
	public List<String> getTrackedMessages();
}
