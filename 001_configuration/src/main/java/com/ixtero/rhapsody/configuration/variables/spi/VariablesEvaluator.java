package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.variables.VariablesProvider;

/**
 * Expands the variable references in configuration property values.
 */
public interface VariablesEvaluator {

	/**
	 * What a string holds in the way of variable references.
	 */
	enum CheckResult {
		NO_VARIABLES,
		ONE_SINGLE_VARIABLE,
		MIXED_VARIABLES
	}

	/**
	 * Replaces each variable reference in the input with its value from the provider.
	 */
	String evaluate(String input, VariablesProvider provider);

	CheckResult checkForVariables(String input);
}
