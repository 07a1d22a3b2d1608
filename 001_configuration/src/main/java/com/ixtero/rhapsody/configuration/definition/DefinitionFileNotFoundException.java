/*
 * Configuration exception for a definition file that cannot be found, carrying a message and
 * optionally the underlying cause.
 */
package com.ixtero.rhapsody.configuration.definition;

import com.ixtero.rhapsody.configuration.ConfigurationException;

public class DefinitionFileNotFoundException extends ConfigurationException {
	
	/** serial uid */
	private static final long serialVersionUID = -7994060342192839960L;

	public DefinitionFileNotFoundException(final String message) {
		super(message);
	}

	public DefinitionFileNotFoundException(final String message, final Throwable throwable) {
		super(message, throwable);
	}
}
