/*
 * Variables provider whose variable map and a separate map of overrides can each be read and
 * replaced wholesale through setters.
 */
package com.ixtero.rhapsody.configuration.variables;

import java.util.Map;

public interface VariablesMap extends VariablesProvider
{
	public void setVariables(Map<String, String> newVariables);
	
	@Override
	public Map<String, String> getVariables();
	
	public void setVariableOverrides(Map<String, String> newOverrides);
	
	public Map<String, String> getVariableOverrides();

}
