package com.ixtero.rhapsody.configuration.persistence;

/**
 * Thrown when the persisted configuration cannot be loaded or activated.
 */
public class ConfigurationPersistenceException extends Exception {
    private static final long serialVersionUID = 4410253188326417702L;

    public ConfigurationPersistenceException(final String message) {
        super(message);
    }

    public ConfigurationPersistenceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
