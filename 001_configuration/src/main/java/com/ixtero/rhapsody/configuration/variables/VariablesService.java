package com.ixtero.rhapsody.configuration.variables;

public interface VariablesService extends VariablesProvider
{
	/**
	 * Replace all variables present in the target String
	 * @param target String to be substituted
	 * @return target String with the occurring variables replaced
	 */
	public String replaceVariables(String target);
}
