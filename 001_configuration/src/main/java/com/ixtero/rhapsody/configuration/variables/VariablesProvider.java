package com.ixtero.rhapsody.configuration.variables;

import java.util.Map;

public interface VariablesProvider
{
	/**
	 * Gets the value of the given variable
	 * @param variableName Name of variable
	 * @return Value of resolved variable
	 */
	public String getValue(String variableName);

	/**
	 * Get the variables
	 * @return Map of variable names to values
	 */
	public Map<String, String> getVariables();
}
